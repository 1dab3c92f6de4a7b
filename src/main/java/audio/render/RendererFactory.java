package audio.render;

import com.apple.android.music.renderer.javanative.SVOpenSLESEngine$SVOpenSLESEnginePtr;

import nativeaudio.NativeRenderer;

public class RendererFactory {
    public static AudioRenderer create(SVOpenSLESEngine$SVOpenSLESEnginePtr handle) {
        // Each call wraps the engine handle in a new NativeRenderer.
        return new NativeRenderer(handle);
    }
}
