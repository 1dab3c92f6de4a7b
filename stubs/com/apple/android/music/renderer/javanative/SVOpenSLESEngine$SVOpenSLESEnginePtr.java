// Stand-in for the native library's handle to an OpenSL ES engine; the device's engine can't run
// here. It only identifies the engine that EngineEffects and NativeRenderer work on.
package com.apple.android.music.renderer.javanative;

public class SVOpenSLESEngine$SVOpenSLESEnginePtr {
}
