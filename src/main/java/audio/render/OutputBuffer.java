package audio.render;

import com.google.android.exoplayer2.decoder.DecoderInputBuffer;

import java.nio.ByteBuffer;

/**
 * One sample slot of SvAudioRenderer: a direct sample buffer that stays in use while the native
 * decoder holds its data.
 */
public class OutputBuffer {
    private final DecoderInputBuffer sampleBuffer;
    private boolean inUse;

    public OutputBuffer(int capacity) {
        sampleBuffer = new DecoderInputBuffer(DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_DIRECT);
        sampleBuffer.data = ByteBuffer.allocateDirect(capacity);
    }

    public DecoderInputBuffer getSampleBuffer() {
        return sampleBuffer;
    }

    public boolean isInUse() {
        return inUse;
    }

    public void setInUse(boolean inUse) {
        this.inUse = inUse;
    }

    public void reset() {
        inUse = false;
        sampleBuffer.clear();
    }
}
