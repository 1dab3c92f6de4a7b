package audio.render;

import com.apple.android.music.renderer.javanative.SVBuffer;
import com.apple.android.music.renderer.javanative.SVError;

import java.nio.ByteBuffer;

/**
 * The native decoder as SvAudioRenderer drives it: encoded samples go in by input slot index,
 * PCM comes back in the output buffers handed over by setOutputBuffers.
 */
public interface NativeDecoderApi {
    void setListener(RendererListener listener);

    /** 0 until configure succeeds, and again after release. */
    int getStatus();

    SVError configure(ByteBuffer codecData);

    void setOutputBuffers(ByteBuffer[] buffers);

    /** Queues an in-band format bundle (type 1): samples queued after it use the new config. */
    void queueInputBuffer(int type, ByteBuffer data);

    void setEncryption(int protectionType, byte[] primaryData, byte[] secondaryData);

    int queueSample(int index, long timeUs, int sequence, ByteBuffer data, boolean endOfStream);

    /** The oldest decoded buffer, handed out again until it is released; null if none. */
    SVBuffer dequeueBuffer();

    void releaseBuffer(int id);

    boolean hasPendingOutput();

    int getSampleRate();

    int getChannelCount();

    int getEncoding();

    int getFramesPerPacket();

    boolean hasFormatChanged();

    SVError getError();

    /** Starts decoding. */
    SVError startDecoder();

    SVError pauseDecoder();

    void start();

    void flush();

    void release();
}
