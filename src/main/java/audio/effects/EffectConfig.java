package audio.effects;

import lombok.Value;

/**
 * The saved audio effect settings a session starts with: equalizer on or off, its preset, the
 * user's own band levels (null when none) and the bass boost strength.
 */
@Value
public class EffectConfig {
    boolean enabled;
    int preset;
    short[] customLevels;
    short boost;

    public boolean hasCustomLevels() {
        return customLevels != null;
    }
}
