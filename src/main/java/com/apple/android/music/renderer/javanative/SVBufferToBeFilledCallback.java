/*
 * A JavaCPP function pointer that native renderer code can invoke. The constructor's allocate
 * creates the native side, and call forwards the buffer-to-be-filled signal to a weakly held
 * RendererListener. Both methods lock on this object, so replacing the observer never interleaves
 * with a delivery.
 */
package com.apple.android.music.renderer.javanative;

import java.lang.ref.WeakReference;

import audio.render.RendererListener;

import org.bytedeco.javacpp.FunctionPointer;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Platform;

@Platform(include={"SVAudioRenderer.h", "SVAudioRendererImpl.h", "SVMediaRendererObserver.h", "SVAudioRendererObserver.h", "SVBuffer.h", "SVAudioSample.h"},link = "androidappmusic")
public class SVBufferToBeFilledCallback extends FunctionPointer {
    public SVBufferToBeFilledCallback() {
        this.allocate();
    }

    private native void allocate();

    // The native int8_t arrives sign-extended, so value lies in -128 to 127; nothing is delivered
    // before setObserverJNI or after the listener is collected.
    public void call(@Cast({"int8_t"}) int value) {
        synchronized(this) {
            if (this.observerJNI != null) {
                RendererListener observer = this.observerJNI.get();
                if (observer != null) {
                    observer.onBufferToBeFilled(value);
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
