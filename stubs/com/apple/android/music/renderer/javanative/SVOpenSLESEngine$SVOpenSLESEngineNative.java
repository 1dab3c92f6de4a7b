// Stand-in for the native library's OpenSL ES engine factory; the device's engine can't run here.
package com.apple.android.music.renderer.javanative;

public class SVOpenSLESEngine$SVOpenSLESEngineNative {
    public static SVOpenSLESEngine$SVOpenSLESEnginePtr create() {
        return new SVOpenSLESEngine$SVOpenSLESEnginePtr();
    }
}
