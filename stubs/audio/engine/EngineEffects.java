// Stand-in for the native OpenSL ES engine's effects (equalizer, bass boost); the device's engine
// can't run here. It keeps the effect settings it is given (nothing reads them back), and no audio
// passes through them.
package audio.engine;

import com.apple.android.music.renderer.javanative.SVOpenSLESEngine$SVOpenSLESEnginePtr;

import java.util.HashMap;
import java.util.Map;

public class EngineEffects {
    private boolean equalizerEnabled = true;
    int preset = -1;
    final Map<Short, Short> bandLevels = new HashMap<>();
    short bassBoostStrength;

    public EngineEffects(SVOpenSLESEngine$SVOpenSLESEnginePtr engine) {
    }

    public boolean isEqualizerEnabled() {
        return equalizerEnabled;
    }

    public void setEqualizerEnabled(boolean enabled) {
        equalizerEnabled = enabled;
    }

    public void usePreset(int preset) {
        this.preset = preset;
        bandLevels.clear();
    }

    public void setBandLevel(short band, short level) {
        bandLevels.put(band, level);
    }

    public boolean isBassBoostSupported() {
        return true;
    }

    public void setBassBoostStrength(short strength) {
        bassBoostStrength = strength;
    }
}
