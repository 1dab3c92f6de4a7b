/*
 * An ExoPlayer audio renderer that also serves as the player's media clock. render pulls samples
 * from the source and pushes them to a native AudioRenderer created in onEnabled, while the native
 * callbacks update the position and end flags that getPositionUs and isEnded read. A sample the
 * native queue refuses stays in the shared input buffer and is offered again on the next render
 * call. Format changes, from a new stream or read in-band, pass through configure. The native
 * renderer exists only between onEnabled and onDisabled, and the other lifecycle calls rely on it
 * being set.
 */
package audio.render;

import android.os.Handler;

import app.media.model.PlaybackException;

import com.apple.android.music.renderer.javanative.SVError;
import com.apple.android.music.renderer.javanative.SVOpenSLESEngine$SVOpenSLESEnginePtr;
import com.google.android.exoplayer2.BaseRenderer;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.FormatHolder;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.decoder.DecoderInputBuffer;
import com.google.android.exoplayer2.util.MediaClock;
import com.google.android.exoplayer2.util.MimeTypes;

import java.nio.ByteBuffer;

/**
 * The older audio path: samples go to a native OpenSL ES renderer on the session's engine, which
 * decodes and plays them itself and reports its position, free room, end and errors back.
 */
public class OpenSlesAudioRenderer extends BaseRenderer implements MediaClock, RendererListener {
    private final AudioRendererEventListener.EventDispatcher eventDispatcher;
    private final SVOpenSLESEngine$SVOpenSLESEnginePtr engine;
    private final FormatHolder formatHolder = new FormatHolder();
    /**
     * A single reused input buffer that also holds a refused sample, so it must not be cleared
     * while sampleHeld is true.
     */
    private final DecoderInputBuffer buffer = new DecoderInputBuffer(DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_DIRECT);
    private AudioRenderer renderer;
    private Format format;
    // A read sample the native renderer had no room for yet.
    private boolean sampleHeld;
    private boolean inputEnded;
    // Written by the native renderer's callbacks.
    private volatile long positionUs;
    private volatile boolean ended;
    /**
     * Stored here and thrown from the next render call, because onError cannot throw
     * ExoPlaybackException itself.
     */
    private volatile Exception error;

    public OpenSlesAudioRenderer(Handler handler, AudioRendererEventListener eventListener, SVOpenSLESEngine$SVOpenSLESEnginePtr engine) {
        super(C.TRACK_TYPE_AUDIO);
        this.eventDispatcher = new AudioRendererEventListener.EventDispatcher(handler, eventListener);
        this.engine = engine;
    }

    @Override
    public String getName() {
        return "OpenSlesAudioRenderer";
    }

    @Override
    public int supportsFormat(Format format) {
        return MimeTypes.AUDIO_AAC.equals(format.sampleMimeType) ? C.FORMAT_HANDLED : C.FORMAT_UNSUPPORTED_TYPE;
    }

    @Override
    public MediaClock getMediaClock() {
        return this;
    }

    @Override
    protected void onEnabled(boolean joining, boolean mayRenderStartOfStream) {
        renderer = RendererFactory.create(engine);
        renderer.setListener(this);
    }

    @Override
    protected void onStreamChanged(Format[] formats, long startPositionUs, long offsetUs) throws ExoPlaybackException {
        configure(formats[0]);
    }

    @Override
    protected void onPositionReset(long positionUs, boolean joining) {
        // Flushing drops the samples the native side still holds, and the flags are reset so that
        // render reads from the new position instead of re-offering a stale held sample or staying
        // ended.
        renderer.flush();
        this.positionUs = positionUs;
        sampleHeld = false;
        inputEnded = false;
        ended = false;
    }

    @Override
    protected void onStarted() {
        renderer.play();
    }

    @Override
    protected void onStopped() {
        renderer.pause();
    }

    @Override
    protected void onDisabled() {
        renderer.release();
        renderer = null;
        format = null;
    }

    @Override
    public void render(long positionUs, long elapsedRealtimeUs) throws ExoPlaybackException {
        if (error != null) {
            throw createRendererException(error, format);
        }
        while (!inputEnded) {
            if (!sampleHeld) {
                buffer.clear();
                int result = readSource(formatHolder, buffer, 0);
                if (result == C.RESULT_FORMAT_READ) {
                    configure(formatHolder.format);
                    // A format read delivers no sample, so the loop reads again after
                    // reconfiguring.
                    continue;
                } else if (result != C.RESULT_BUFFER_READ) {
                    return;
                }
                buffer.flip();
            }
            // A return of 0 means the native queue was full: render returns with the buffer
            // untouched, and the next call skips the read and offers the same sample again.
            sampleHeld = renderer.queueSample(buffer.timeUs, buffer.data, buffer.isEndOfStream()) == 0;
            if (sampleHeld) {
                return;
            }
            // Input counts as finished only once the end-of-stream buffer itself is accepted;
            // after that, isEnded waits for onEndOfStream.
            inputEnded = buffer.isEndOfStream();
        }
    }

    private void configure(Format newFormat) throws ExoPlaybackException {
        // On the first call format is null, so equals is false; a repeat of the identical format
        // does not reconfigure the native renderer.
        if (newFormat.equals(format)) {
            return;
        }
        // All initialization blobs are concatenated into one 64-byte direct buffer; if together
        // they exceed 64 bytes, put throws BufferOverflowException.
        ByteBuffer codecData = ByteBuffer.allocateDirect(64);
        for (byte[] data : newFormat.initializationData) {
            codecData.put(data);
        }
        SVError result = renderer.configure(codecData);
        // A null result or error code 0 counts as success; otherwise format keeps its old value
        // and no format event is sent.
        if (result != null && result.errorCode() != 0) {
            throw createRendererException(new PlaybackException(result.errorDescription(), result.errorCode(), result.componentErrorCode()), newFormat);
        }
        format = newFormat;
        eventDispatcher.inputFormatChanged(newFormat, null);
    }

    @Override
    public boolean isReady() {
        return inputEnded || sampleHeld || isSourceReady();
    }

    @Override
    public boolean isEnded() {
        return ended;
    }

    @Override
    public long getPositionUs() {
        return positionUs;
    }

    /**
     * Speed changes are not applied: the parameters are dropped, and getPlaybackParameters always
     * reports the default.
     */
    @Override
    public void setPlaybackParameters(PlaybackParameters playbackParameters) {
    }

    @Override
    public PlaybackParameters getPlaybackParameters() {
        return PlaybackParameters.DEFAULT;
    }

    @Override
    public void onBufferToBeFilled(int index) {
    }

    @Override
    public void onEndOfStream() {
        ended = true;
    }

    @Override
    public void onError(int errorCode, String description, int componentErrorCode) {
        error = new PlaybackException(description, errorCode, componentErrorCode);
    }

    @Override
    public void onPlaybackPosition(long positionUs) {
        this.positionUs = positionUs;
    }
}
