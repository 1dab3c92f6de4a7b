// Stand-in for the native OpenSL ES engine's effects (equalizer, bass boost); the device's engine
// can't run here. It keeps the equalizer's on/off state and applies the rest to nothing.
package audio.engine;

import com.apple.android.music.renderer.javanative.SVOpenSLESEngine$SVOpenSLESEnginePtr;

public class EngineEffects {
    private boolean equalizerEnabled = true;

    public EngineEffects(SVOpenSLESEngine$SVOpenSLESEnginePtr engine) {
    }

    public boolean isEqualizerEnabled() {
        return equalizerEnabled;
    }

    public void setEqualizerEnabled(boolean enabled) {
        equalizerEnabled = enabled;
    }

    public void usePreset(int preset) {
    }

    public void setBandLevel(short band, short level) {
    }

    public boolean isBassBoostSupported() {
        return true;
    }

    public void setBassBoostStrength(short strength) {
    }
}
