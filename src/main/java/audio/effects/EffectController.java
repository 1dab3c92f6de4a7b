/*
 * Wraps an EngineEffects instance and forwards each equalizer and bass-boost setting to it in a
 * single call, keeping no state of its own.
 */
package audio.effects;

import audio.engine.EngineEffects;

/**
 * The session's audio effects (equalizer and bass boost), applied on the native engine.
 */
public class EffectController {
    private final EngineEffects effects;

    public EffectController(EngineEffects effects) {
        this.effects = effects;
    }

    public boolean isEnabled() {
        return effects.isEqualizerEnabled();
    }

    public void setEnabled(boolean enabled) {
        effects.setEqualizerEnabled(enabled);
    }

    public void setPreset(int preset) {
        effects.usePreset(preset);
    }

    public void setCustomLevels(short[] levels) {
        // Bands are numbered 0 to levels.length - 1 and set in array order; an empty array sets
        // nothing, and a null array throws NullPointerException.
        for (short band = 0; band < levels.length; band++) {
            effects.setBandLevel(band, levels[band]);
        }
    }

    public boolean supportsBoost() {
        return effects.isBassBoostSupported();
    }

    public void setBoost(short strength) {
        effects.setBassBoostStrength(strength);
    }
}
