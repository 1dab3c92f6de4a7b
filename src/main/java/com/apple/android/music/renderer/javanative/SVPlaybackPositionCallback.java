/*
 * A JavaCPP function pointer whose native side is created in the constructor; call passes each
 * reported playback position to a weakly held RendererListener, locking on this object just as
 * setObserverJNI does.
 */
package com.apple.android.music.renderer.javanative;

import java.lang.ref.WeakReference;

import audio.render.RendererListener;

import org.bytedeco.javacpp.FunctionPointer;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Platform;

@Platform(include={"SVAudioRenderer.h", "SVAudioRendererImpl.h", "SVMediaRendererObserver.h", "SVAudioRendererObserver.h", "SVBuffer.h", "SVAudioSample.h"},link = "androidappmusic")
public class SVPlaybackPositionCallback extends FunctionPointer {
    public SVPlaybackPositionCallback() {
        this.allocate();
    }

    private native void allocate();

    // The native uint64_t lands in a signed long, so values above Long.MAX_VALUE would appear
    // negative; positions are dropped while no listener is reachable.
    public void call(@Cast({"uint64_t"}) long position) {
        synchronized(this) {
            if (this.observerJNI != null) {
                RendererListener observer = this.observerJNI.get();
                if (observer != null) {
                    observer.onPlaybackPosition(position);
                }
            }

        }
    }

    public void setObserverJNI(RendererListener observer) {
        synchronized(this) {
            this.observerJNI = new WeakReference(observer);
        }
    }

    private WeakReference<RendererListener> observerJNI = null;
}
