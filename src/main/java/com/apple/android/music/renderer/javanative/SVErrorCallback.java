/*
 * A JavaCPP function pointer for renderer errors whose native side is created in the constructor;
 * call turns the native error into plain values for a weakly held RendererListener, under the same
 * lock as setObserverJNI.
 */
package com.apple.android.music.renderer.javanative;

import java.lang.ref.WeakReference;

import audio.render.RendererListener;

import org.bytedeco.javacpp.FunctionPointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Platform;

@Platform(include={"SVMediaRendererObserver.h",  "SVAudioRendererObserver.h"} ,link = "androidappmusic")
public class SVErrorCallback extends FunctionPointer {
    private native void allocate();

    public SVErrorCallback() {
        this.allocate();
    }

    // The code, description and component code are read from the native error during the callback;
    // nothing happens if no listener is set or it has been collected.
    public void call(@ByRef @Const SVError error) {
        synchronized(this) {
            if (this.observerJNI != null) {
                RendererListener observer = this.observerJNI.get();
                if (observer != null) {
                    observer.onError(error.errorCode(), error.errorDescription(), error.componentErrorCode());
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
