/*
 * A JavaCPP function pointer whose native side is created by allocate in the constructor; call
 * relays end of stream to a weakly held RendererListener, locking on this object just as
 * setObserverJNI does.
 */
package com.apple.android.music.renderer.javanative;

import java.lang.ref.WeakReference;

import audio.render.RendererListener;

import org.bytedeco.javacpp.FunctionPointer;
import org.bytedeco.javacpp.annotation.Platform;

@Platform(include={"SVAudioRenderer.h", "SVAudioRendererImpl.h", "SVMediaRendererObserver.h", "SVAudioRendererObserver.h", "SVBuffer.h", "SVAudioSample.h"},link = "androidappmusic")
public class SVEndOfStreamCallback extends FunctionPointer {
    private native void allocate();

    public SVEndOfStreamCallback() {
        this.allocate();
    }

    public void call() {
        synchronized(this) {
            if (this.observerJNI != null) {
                RendererListener observer = this.observerJNI.get();
                if (observer != null) {
                    observer.onEndOfStream();
                }
            }

        }
    }

    // Holding the listener weakly lets it be collected; passing null stores an empty reference,
    // which silences later calls.
    public void setObserverJNI(RendererListener observer) {
        synchronized(this) {
            this.observerJNI = new WeakReference(observer);
        }
    }

    private WeakReference<RendererListener> observerJNI = null;
}
