// Stand-in for the native library's SVBuffer (a decoded PCM buffer handed to Java); the device's
// native decoder can't run here. See nativeaudio.BufferUtils.
package com.apple.android.music.renderer.javanative;

public class SVBuffer {
    private final int id;
    private final long ts;
    private final boolean eos;
    private final int occupancy;

    public SVBuffer(int id, long ts, boolean eos, int occupancy) {
        this.id = id;
        this.ts = ts;
        this.eos = eos;
        this.occupancy = occupancy;
    }

    public int id() {
        return id;
    }

    public long ts() {
        return ts;
    }

    public boolean isEOS() {
        return eos;
    }

    public int occupancy() {
        return occupancy;
    }
}
