// Stand-in for the native AAC decoder (the device-side library behind the javanative bindings),
// which can't run here. It takes the renderer's codec config and samples, decrypts nothing, and
// gives back for each sample a buffer of silence of the sample's PCM length (1024 frames of
// 16-bit PCM at the config's channel count), with the sample's timestamp.
package nativeaudio;

import audio.render.NativeDecoderApi;
import audio.render.RendererListener;

import com.apple.android.music.renderer.javanative.SVBuffer;
import com.apple.android.music.renderer.javanative.SVError;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.audio.AacUtil;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;

public class BufferUtils implements NativeDecoderApi {
    private static final int FRAMES_PER_PACKET = AacUtil.AAC_LC_AUDIO_SAMPLE_COUNT;
    static final SVError INVALID_CONFIG = new SVError(-1, "Invalid codec config", 0);

    /** A queued sample (its input slot, time, PCM size, end flag) or a format bundle (config). */
    private static final class Input {
        int slot;
        long timeUs;
        int pcmBytes;
        boolean endOfStream;
        byte[] config;
    }

    private RendererListener listener;
    private int status;
    private int sampleRate;
    private int channelCount;
    private SVError error = SVError.NONE;
    private ByteBuffer[] outputs = new ByteBuffer[0];
    private final ArrayDeque<Integer> freeOutputs = new ArrayDeque<>();
    private final ArrayDeque<Input> inputs = new ArrayDeque<>();
    private final ArrayDeque<SVBuffer> decoded = new ArrayDeque<>();

    @Override
    public void setListener(RendererListener listener) {
        this.listener = listener;
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public SVError configure(ByteBuffer codecData) {
        error = applyConfig(bytesOf(codecData));
        if (error.errorCode() == 0) {
            status = 1;
        }
        return error;
    }

    /** The bytes the renderer wrote, from the start to the buffer's position. */
    static byte[] bytesOf(ByteBuffer data) {
        byte[] bytes = new byte[data.position()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = data.get(i);
        }
        return bytes;
    }

    /** The AAC config's values, or null for a config the decoder can't read. */
    static AacUtil.Config aacConfig(byte[] config) {
        try {
            return AacUtil.parseAudioSpecificConfig(config);
        } catch (ParserException | RuntimeException e) {
            return null;
        }
    }

    private SVError applyConfig(byte[] config) {
        AacUtil.Config aac = aacConfig(config);
        if (aac == null) {
            return INVALID_CONFIG;
        }
        sampleRate = aac.sampleRateHz;
        channelCount = aac.channelCount;
        return SVError.NONE;
    }

    @Override
    public void setOutputBuffers(ByteBuffer[] buffers) {
        outputs = buffers;
        freeOutputs.clear();
        decoded.clear();
        for (int i = 0; i < buffers.length; i++) {
            freeOutputs.add(i);
        }
        decode();
    }

    @Override
    public void queueInputBuffer(int type, ByteBuffer data) {
        Input bundle = new Input();
        bundle.config = bytesOf(data);
        inputs.add(bundle);
        decode();
    }

    @Override
    public void setEncryption(int protectionType, byte[] primaryData, byte[] secondaryData) {
    }

    @Override
    public int queueSample(int index, long timeUs, int sequence, ByteBuffer data, boolean endOfStream) {
        Input sample = new Input();
        sample.slot = index;
        sample.timeUs = timeUs;
        sample.pcmBytes = data.position() > 0 ? FRAMES_PER_PACKET * channelCount * 2 : 0;
        sample.endOfStream = endOfStream;
        inputs.add(sample);
        decode();
        return 1;
    }

    /** Decodes queued input into free output buffers; a format bundle ends the old stream. */
    private void decode() {
        while (!inputs.isEmpty() && !freeOutputs.isEmpty()) {
            Input input = inputs.poll();
            int id = freeOutputs.poll();
            ByteBuffer output = outputs[id];
            output.clear();
            if (input.config != null) {
                error = applyConfig(input.config);
                output.limit(0);
                decoded.add(new SVBuffer(id, input.timeUs, true, 0));
                continue;
            }
            output.put(new byte[input.pcmBytes]).flip();
            decoded.add(new SVBuffer(id, input.timeUs, input.endOfStream, input.pcmBytes));
            listener.onBufferToBeFilled(input.slot);
        }
    }

    @Override
    public SVBuffer dequeueBuffer() {
        return decoded.peek();
    }

    @Override
    public void releaseBuffer(int id) {
        if (!decoded.isEmpty() && decoded.peek().id() == id) {
            decoded.poll();
            freeOutputs.add(id);
            decode();
        }
    }

    @Override
    public boolean hasPendingOutput() {
        return !decoded.isEmpty() || !inputs.isEmpty();
    }

    @Override
    public int getSampleRate() {
        return sampleRate;
    }

    @Override
    public int getChannelCount() {
        return channelCount;
    }

    @Override
    public int getEncoding() {
        return C.ENCODING_PCM_16BIT;
    }

    @Override
    public int getFramesPerPacket() {
        return FRAMES_PER_PACKET;
    }

    @Override
    public boolean hasFormatChanged() {
        return false;
    }

    @Override
    public SVError getError() {
        return error;
    }

    @Override
    public SVError startDecoder() {
        return SVError.NONE;
    }

    @Override
    public SVError pauseDecoder() {
        return SVError.NONE;
    }

    @Override
    public void start() {
    }

    @Override
    public void flush() {
        for (Input input : inputs) {
            if (input.config == null) {
                listener.onBufferToBeFilled(input.slot);
            }
        }
        inputs.clear();
        setOutputBuffers(outputs);
    }

    @Override
    public void release() {
        flush();
        status = 0;
    }
}
