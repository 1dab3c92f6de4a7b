// Stand-in for the native OpenSL ES audio renderer (device-side, it decodes and plays by itself),
// which can't run here. It takes the codec config and the samples, decrypts nothing, and "plays"
// each sample for its length in time on this thread's looper (1024 frames at the config's sample
// rate), reporting the position, free room and end of stream as the native renderer does.
package nativeaudio;

import android.os.Handler;
import android.os.Looper;

import audio.render.AudioRenderer;
import audio.render.RendererListener;

import com.apple.android.music.renderer.javanative.SVError;
import com.apple.android.music.renderer.javanative.SVOpenSLESEngine$SVOpenSLESEnginePtr;
import com.google.android.exoplayer2.audio.AacUtil;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;

public class NativeRenderer implements AudioRenderer {
    private static final int QUEUE_SIZE = 8;
    private static final long IDLE_POLL_MS = 10;

    private final Handler clock = new Handler(Looper.myLooper());
    private final ArrayDeque<long[]> samples = new ArrayDeque<>();
    private final Runnable playNext = this::playNext;
    private RendererListener listener;
    private long packetDurationUs;
    private boolean playing;

    public NativeRenderer(SVOpenSLESEngine$SVOpenSLESEnginePtr engine) {
    }

    @Override
    public void setListener(RendererListener listener) {
        this.listener = listener;
    }

    @Override
    public SVError configure(ByteBuffer codecData) {
        AacUtil.Config aac = BufferUtils.aacConfig(BufferUtils.bytesOf(codecData));
        if (aac == null) {
            return BufferUtils.INVALID_CONFIG;
        }
        packetDurationUs = AacUtil.AAC_LC_AUDIO_SAMPLE_COUNT * 1_000_000L / aac.sampleRateHz;
        return SVError.NONE;
    }

    @Override
    public int queueSample(long timeUs, ByteBuffer data, boolean endOfStream) {
        if (samples.size() >= QUEUE_SIZE) {
            return 0;
        }
        samples.add(new long[] {timeUs, endOfStream ? 1 : 0});
        return 1;
    }

    /** Ends the sample that was playing and starts the next one, or waits for one. */
    private void playNext() {
        long[] sample = samples.poll();
        if (sample == null) {
            clock.postDelayed(playNext, IDLE_POLL_MS);
        } else if (sample[1] == 1) {
            listener.onEndOfStream();
        } else {
            clock.postDelayed(playNext, packetDurationUs / 1000);
            listener.onPlaybackPosition(sample[0]);
            listener.onBufferToBeFilled(QUEUE_SIZE - samples.size());
        }
    }

    @Override
    public void play() {
        if (!playing) {
            playing = true;
            clock.post(playNext);
        }
    }

    @Override
    public void pause() {
        playing = false;
        clock.removeCallbacks(playNext);
    }

    @Override
    public void flush() {
        samples.clear();
    }

    @Override
    public void release() {
        pause();
        flush();
    }
}
