package app.drm;

import android.content.Context;

import app.prefs.PlaybackPreferences;
import audio.effects.EffectConfig;

/**
 * What the player's audio session starts with: the saved equalizer and bass boost settings.
 */
public final class SavedEffects {
    private SavedEffects() {
    }

    public static EffectConfig effectConfig(Context context) {
        final PlaybackPreferences preferences = PlaybackPreferences.getInstance(context);
        return new EffectConfig(preferences.isEqEnabled(), preferences.getEqPresetIndex(), null, (short) preferences.getEqBassBoost());
    }
}
