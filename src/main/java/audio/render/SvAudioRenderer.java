package audio.render;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.apple.android.music.renderer.javanative.SVBuffer;
import com.apple.android.music.renderer.javanative.SVError;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;

import app.media.model.DrmException;
import app.media.model.PlaybackException;
import app.media.model.PlaybackMessageException;
import app.media.util.FormatComparator;

import lombok.SneakyThrows;

import nativeaudio.BufferUtils;

import com.google.android.exoplayer2.BaseRenderer;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.FormatHolder;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;

import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.audio.AudioSink;
import com.google.android.exoplayer2.audio.DefaultAudioSink;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.audio.AudioCapabilities;
import com.google.android.exoplayer2.source.SampleStream;

import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.MediaClock;
import util.MediaUtils;

import decoder.DrmInitData;
import com.google.android.exoplayer2.decoder.DecoderInputBuffer;
import decoder.TimingState;


/**
 * Decodes and renders audio using native java api
 */

public class SvAudioRenderer extends BaseRenderer implements Handler.Callback,
        AudioSink.Listener, MediaClock, RendererListener {

    private static final String DEFAULT_MIME_TYPE = MimeTypes.AUDIO_AAC;

    private static final int MAX_OUTPUT_BUFFERS = 5;

    private static final int MSG_FRAME_COMPLETE = 1;
    private static final int MSG_POST_ERROR = 3;

    // results of readSource
    private static final int RESULT_NOTHING_READ = -3;
    private static final int RESULT_BUFFER_READ = -4;
    private static final int RESULT_FORMAT_READ = -5;

    private static final int PROTECTION_TYPE_PURCHASE_DP_INFO = 2;
    private static final int PROTECTION_TYPE_SUBSCRIPTION = 3;
    private static final int PROTECTION_TYPE_PASTIS_TS = 5;
    private static final int PROTECTION_TYPE_PURCHASE_SINF = 6;
    private static final int PROTECTION_TYPE_PASTIS_FMP4 = 7;

    private final DecoderInputBuffer sampleBuffer;

    private final ArrayList<OutputBuffer> outputBuffers;
    private final FormatHolder formatHolder;

    private int outputIndex;
    private long positionUs;
    private boolean pendingPositionReset;

    private Format inputFormat;

    private Handler handler;
    private AudioSink audioSink;
    private AudioCapabilities audioCapabilities;

    private boolean reconfigPending;
    private boolean drainPending;

    private int sessionId;
    private ExoPlaybackException pendingError;
    private boolean errorRaised;

    private int inputBufferIndex;
    private long inputTimestamp;
    private TimingState sampleCounter;

    private boolean streamEnded;
    private boolean inputEnded;

    private ArrayList<ByteBuffer> inputBuffers;
    private NativeDecoderApi nativeDecoder;
    private ByteBuffer codecData;

    //output params
    private int sampleRate;
    private int channelCount;
    private int encoding;
    private int framesPerPacket;

    private AudioRendererEventListener.EventDispatcher eventDispatcher;
    private DrmInitData drmInitData;

    public SvAudioRenderer(AudioCapabilities audioCapabilities, int sessionId, Handler handler,
                           AudioRendererEventListener eventListener) {
        super(C.TRACK_TYPE_AUDIO);

        eventDispatcher = new AudioRendererEventListener.EventDispatcher(handler, eventListener);
        positionUs = 0;
        formatHolder = new FormatHolder();


        codecData = ByteBuffer.allocateDirect(64);
        outputBuffers = new ArrayList<>(MAX_OUTPUT_BUFFERS);
        // Five sample slots used as a ring through outputIndex.
        for (int i = 0; i < MAX_OUTPUT_BUFFERS; i++)
            outputBuffers.add(i, new OutputBuffer(5760));

        outputIndex = 0;
        sampleBuffer = new DecoderInputBuffer(DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_DISABLED);
        sampleCounter = new TimingState();

        inputEnded = false;
        streamEnded = false;
        reconfigPending = false;
        drainPending = false;
        nativeDecoder = new BufferUtils();
        nativeDecoder.setListener(this);
        drmInitData = null;


        this.sessionId = sessionId;

        audioSink = new DefaultAudioSink(audioCapabilities, new AudioProcessor[0]);
        audioSink.setListener(this);
        audioSink.setAudioSessionId(sessionId);
        this.audioCapabilities = audioCapabilities;

        pendingError = null;
        errorRaised = false;

        inputBuffers = new ArrayList<>(8);

        // -1 means no decoder buffer is held.
        inputBufferIndex = -1;
        inputTimestamp = 0;

        pendingPositionReset = false;
        sampleRate = 0;
        channelCount = 0;
        encoding = 0;
        framesPerPacket = 0;


    }

    private void feedInput() {
        // While a reconfiguration waits for the sink to drain, nothing more is fed; render
        // rebuilds the decoder and clears both flags once the sink is empty.
        if (reconfigPending && drainPending) {
            return;
        }

        ByteBuffer readyBuffer = null;

        // The index is still set here only if a sink exception skipped the reset at the end of the
        // try block; the same buffer is then retried while it has bytes left.
        if ((inputBufferIndex != -1) && inputBuffers.get(inputBufferIndex).hasRemaining()) {
            readyBuffer = inputBuffers.get(inputBufferIndex);
        } else {
            //dequeue
            SVBuffer buffer = nativeDecoder.dequeueBuffer();
            if (buffer != null) {

                inputBufferIndex = buffer.id();
                inputTimestamp = buffer.ts();
                streamEnded = buffer.isEOS();

                // Buffer ids index into inputBuffers, so they must lie within the eight buffers
                // from allocateOutputBuffers.
                readyBuffer = inputBuffers.get(inputBufferIndex);
                if (readyBuffer != null) {
                    // The limit marks the bytes the decoder actually filled.
                    readyBuffer.limit(buffer.occupancy());
                }
            }
        }

        if (readyBuffer == null) {
            return;
        }

        try {

            boolean consumed = false;

            if (readyBuffer.limit() > 0) {

                if (audioSink.handleBuffer(readyBuffer, inputTimestamp, 1)) {
                    consumed = true;
                    readyBuffer.position();
                    nativeDecoder.releaseBuffer(inputBufferIndex);
                    readyBuffer.clear();

                } else {
                    readyBuffer.position();
                }

            } else if (streamEnded) {
                // An empty buffer flagged as end of stream is released without writing to the
                // sink, so the end-of-stream handling below still runs.
                consumed = true;
                readyBuffer.position();
                nativeDecoder.releaseBuffer(inputBufferIndex);
                readyBuffer.clear();

            }


            // The sink is drained once both the source and the decoder have ended, or when the
            // decoder ends during a pending reconfiguration; drainPending then lets render rebuild
            // after the sink empties.
            boolean endOfStream = inputEnded && streamEnded;

            boolean needDrain = reconfigPending && streamEnded;

            if (consumed && (endOfStream || needDrain)) {
                audioSink.playToEndOfStream();
                if (needDrain) {
                    drainPending = true;
                }
            }

            //invalidate index here regardless we used it or not
            inputBufferIndex = -1;

        } catch (AudioSink.WriteException e) {
            e.printStackTrace();
            pendingError = createRendererException(e, null);
        } catch (AudioSink.InitializationException ex) {
            ex.printStackTrace();
            pendingError = createRendererException(ex, null);
        }
    }

    /**
     * Key data is reported only by length and array hashCode; arrays use identity hash codes, so
     * equal bytes in different arrays give different values.
     */
    private String buildDebugInfo() {
        String debugInfo = "inputFormat: ";

        if (inputFormat != null)
            debugInfo += inputFormat.toString();

        debugInfo += " outputFormat: ";
        debugInfo += "sampleRate[ " + sampleRate + " ] ";
        debugInfo += "numOfChannels[ " + channelCount + " ] ";
        debugInfo += "framesPerPacket[ " + framesPerPacket + " ] ";
        debugInfo += "outputFormat[ " + encoding;

        debugInfo += " encryption: ";

        if (drmInitData != null) {

            if (drmInitData.protectionType == PROTECTION_TYPE_SUBSCRIPTION) {
                byte[] sinf1 = drmInitData.primaryData;
                byte[] sinf2 = drmInitData.secondaryData;
                debugInfo += "PROTECTION_TYPE_SUBSCRIPTION " +
                        "sinf1 len: " + (sinf1 != null ? sinf1.length : 0) + " hash: " + (sinf1 != null ? sinf1.hashCode() : 0) +
                        " sinf2 len: " + (sinf2 != null ? sinf2.length : 0) + " hash: " + (sinf2 != null ? sinf2.hashCode() : 0);
            } else if (drmInitData.protectionType == PROTECTION_TYPE_PURCHASE_DP_INFO) {
                byte[] dpInfo = drmInitData.primaryData;
                debugInfo += "PROTECTION_TYPE_PURCHASE_DP_INFO " +
                        "dpInfo len: " + (dpInfo != null ? dpInfo.length : 0) + " hash: " + (dpInfo != null ? dpInfo.hashCode() : 0);
            } else if (drmInitData.protectionType == PROTECTION_TYPE_PURCHASE_SINF) {
                byte[] sinf = drmInitData.primaryData;
                debugInfo += "PROTECTION_TYPE_PURCHASE_SINF " +
                        "dpInfo len: " + (sinf != null ? sinf.length : 0) + " hash: " + (sinf != null ? sinf.hashCode() : 0);
            } else if (drmInitData.protectionType == PROTECTION_TYPE_PASTIS_TS) {
                byte[] key = drmInitData.primaryData;
                debugInfo += "PROTECTION_TYPE_PASTIS_TS " +
                        "keyLen: " + (key != null ? key.length : 0) + " keyHash: " + (key != null ? key.hashCode() : 0);
            } else if (drmInitData.protectionType == PROTECTION_TYPE_PASTIS_FMP4) {
                byte[] key = drmInitData.primaryData;
                debugInfo += "PROTECTION_TYPE_PASTIS_FMP4 " +
                        "keyLen: " + (key != null ? key.length : 0) + " keyHash: " + (key != null ? key.hashCode() : 0);
            }

        } else
            debugInfo += "NONE";

        return debugInfo;
    }

    /**
     * Codes -40 and -41 get the format and encryption summary appended; -20 to -28 become
     * DrmException with the extended code first; any other code becomes a PlaybackException. The
     * result is tagged with this renderer's index.
     */
    private ExoPlaybackException makeError(String error, int errorCode, int extendedErrorCode) {
        Exception ex;
        switch (errorCode) {
            case -41:
            case -40:
                error += buildDebugInfo();
                ex = new PlaybackMessageException(error);
                break;
            case -28:
            case -27:
            case -26:
            case -25:
            case -24:
            case -23:
            case -22:
            case -21:
            case -20:
                ex = new DrmException(extendedErrorCode, errorCode);
                break;
            default:
                ex = new PlaybackException(error, errorCode, extendedErrorCode);
                break;
        }

        return createRendererException(ex, null);
    }

    /**
     * Codes 0 and -2 are not failures. Only the first error is raised; later ones are dropped
     * while an error is stored or already raised. SneakyThrows lets the checked ExoPlaybackException
     * escape undeclared.
     */
    @SneakyThrows
    private void checkError(SVError error) {

        if (error != null) {
            if (error.errorCode() != 0
                    && error.errorCode() != -2
                    && !errorRaised
                    && pendingError == null) {

                ExoPlaybackException se = createRendererException(new RuntimeException(error.errorDescription()), null);

                errorRaised = true;
                pendingError = se;
                throw pendingError;
            }
        }
    }

    private void queueInput(OutputBuffer outputBuffer) {
        if (outputBuffer.getSampleBuffer().isEndOfStream()) {
            inputEnded = true;
        } else if (outputBuffer.getSampleBuffer().isDecodeOnly()) {
            outputBuffer.setInUse(false);
            outputBuffer.getSampleBuffer().clear();
            return;
        }

        // Encryption is pushed to the decoder only when the DRM data of the samples' format differs
        // from the last one seen.
        if (drmInitData == null || !drmInitData.equals(inputFormat.drmInitData)) {
            //create copy of drmInitData
            //we should keep old drmInitData so that we can compare it when next sample buffer will arrive.
            drmInitData = new DrmInitData(inputFormat.drmInitData);
            // Subscription passes both key blobs, the purchase types an empty secondary array, the
            // two Pastis types a null secondary, and any other type no key data.
            if (drmInitData.protectionType == PROTECTION_TYPE_SUBSCRIPTION) {
                nativeDecoder.setEncryption(drmInitData.protectionType, drmInitData.primaryData, drmInitData.secondaryData);
            } else if (drmInitData.protectionType == PROTECTION_TYPE_PURCHASE_DP_INFO ||
                    drmInitData.protectionType == PROTECTION_TYPE_PURCHASE_SINF) {
                nativeDecoder.setEncryption(drmInitData.protectionType, drmInitData.primaryData, new byte[0]);
            } else if (drmInitData.protectionType == PROTECTION_TYPE_PASTIS_TS ||
                    drmInitData.protectionType == PROTECTION_TYPE_PASTIS_FMP4) {
                int keyLength = 0;
                if (drmInitData.primaryData != null)
                    keyLength = drmInitData.primaryData.length;
                nativeDecoder.setEncryption(drmInitData.protectionType, drmInitData.primaryData, null);
            } else {
                nativeDecoder.setEncryption(drmInitData.protectionType, null, null);
            }
        }

        // The counter is bumped first, so the first sample after onDisabled is queued with
        // sequence number 1.
        sampleCounter.count++;
        outputBuffer.setInUse(true);
        if (nativeDecoder.queueSample(outputIndex, outputBuffer.getSampleBuffer().timeUs, sampleCounter.count, outputBuffer.getSampleBuffer().data, inputEnded) != 0) {
            outputBuffer.getSampleBuffer().data.position();
            // The ring index advances whatever queueSample returns, so slot 4 is always followed
            // by slot 0.
            outputIndex = (outputIndex + 1) % MAX_OUTPUT_BUFFERS;
        } else {
            outputIndex = (outputIndex + 1) % MAX_OUTPUT_BUFFERS;
        }

    }

    private void submitBuffers(ByteBuffer... outputBuffers) {
        if (null != outputBuffers && outputBuffers.length > 0) {
            nativeDecoder.setOutputBuffers(outputBuffers);
        }
    }

    /**
     * The combined initData must fit in the 64-byte buffer, or put throws BufferOverflowException;
     * afterwards position holds the total length.
     */
    private void fillCodecData(Format format) {

        codecData.clear();

        for (byte[] data : format.initializationData) {
            codecData.put(data);
        }
    }

    /**
     * Configure native decoder
     *
     * @param format an instance of the {@link Format} to pass into the decoder
     */
    private void configureDecoder(Format format) {
        // With status 0 the decoder is configured from codecData, so fillCodecData must run first;
        // otherwise a changed format is only queued as a format bundle and the rebuild is left to
        // render.
        if (nativeDecoder.getStatus() == 0) {
            SVError error = nativeDecoder.configure(codecData);

            if (error != null && error.errorCode() != 0) {
                ExoPlaybackException se = createRendererException(new RuntimeException(error.errorDescription()), null);
                pendingError = se;
                throwPendingError();
            }

            // The same eight buffers serve as decoder output and as inputBuffers for feeding the
            // sink, indexed by SVBuffer ids.
            if (needsReconfigure()) {
                ByteBuffer[] outBuffers = allocateOutputBuffers();
                submitBuffers(outBuffers);
                inputBuffers.clear();
                inputBuffers.addAll(Arrays.asList(outBuffers));
            }
        } else {
            if (!FormatComparator.areEqual(inputFormat, format)) {
                eventDispatcher.inputFormatChanged(format, null);
                reconfigPending = true;
                // Enqueue a format bundle following a format change.
                nativeDecoder.queueInputBuffer(1, codecData);
            }
        }
    }

    private void configureTrack(Format format) {
        try {
            int encoderDelay = format.encoderDelay > 0 ? format.encoderDelay : 0;
            int encoderPadding = format.encoderPadding > 0 ? format.encoderPadding : 0;
            // Non-positive encoder delay and padding are passed as 0. Channel count and rate come from the last
            // allocateOutputBuffers call, so the decoder must be configured before the sink.
            audioSink.configure(new Format.Builder().setSampleMimeType(MimeTypes.AUDIO_RAW).setChannelCount(channelCount).setSampleRate(sampleRate)
                    .setPcmEncoding(C.ENCODING_PCM_16BIT).setEncoderDelay(encoderDelay).setEncoderPadding(encoderPadding).build(), 0, null);

        } catch (AudioSink.ConfigurationException e) {
            e.printStackTrace();
            pendingError = createRendererException(new RuntimeException(e.getMessage()), null);
            throwPendingError();
        }

    }

    private void updateInputFormat(Format format) {
        inputFormat = format;

        fillCodecData(inputFormat);

        formatHolder.format = inputFormat;
    }

    private boolean needsReconfigure() {
        int sampleRate = nativeDecoder.getSampleRate();
        int channelCount = nativeDecoder.getChannelCount();
        int encoding = nativeDecoder.getEncoding();
        boolean formatChanged = nativeDecoder.hasFormatChanged();

        return formatChanged ||
                sampleRate != this.sampleRate ||
                channelCount != this.channelCount ||
                encoding != this.encoding;
    }

    private ByteBuffer[] allocateOutputBuffers() {

        // Caches the decoder's output parameters; needsReconfigure compares against these and
        // configureTrack opens the sink with them.
        framesPerPacket = nativeDecoder.getFramesPerPacket();
        sampleRate = nativeDecoder.getSampleRate();
        channelCount = nativeDecoder.getChannelCount();
        encoding = nativeDecoder.getEncoding();

        int framesPerBuffer = framesPerPacket;
        // The sample rate must be nonzero and 1000 * framesPerPacket at least the sample rate, or
        // an integer division here or below throws ArithmeticException.
        int framesDurationMs = 1000 * framesPerBuffer / sampleRate;

        int MAX_AUDIOTRACK_BUFFER_DURATION_MS = 50;

        // Example: 1024 frames per packet at 44100 Hz gives 23 ms per packet by integer division,
        // so 50 / 23 + 50 % 23 = 2 + 4 = 6, and with 2 channels each buffer is 6 * 2 * 1024 * 2 =
        // 24576 bytes.
        int audioTrackBufferDurationInSamples = (MAX_AUDIOTRACK_BUFFER_DURATION_MS / framesDurationMs + MAX_AUDIOTRACK_BUFFER_DURATION_MS % framesDurationMs);
        int minBufferSize = audioTrackBufferDurationInSamples * channelCount * framesPerBuffer * 2;

        int bufferCount = 8;

        ByteBuffer[] outputBuffers = new ByteBuffer[bufferCount];
        for (int i = 0; i < bufferCount; i++) {
            outputBuffers[i] = ByteBuffer.allocateDirect(minBufferSize).order(ByteOrder.nativeOrder());
        }

        return outputBuffers;
    }

    /**
     * Raises a stored error at most once; onDisabled clears both the flag and the error.
     */
    @SneakyThrows
    private void throwPendingError() {
        if (!errorRaised && (pendingError != null)) {
            errorRaised = true;
            throw pendingError;
        }
    }

    @Override
    public void handleMessage(int type, Object data) {
        // volume
        if (type == MSG_SET_VOLUME) {
            // data must be a Float, or the cast throws ClassCastException.
            audioSink.setVolume((Float) data);
        }

        throwPendingError();
    }

    @Override
    protected void onDisabled() {
        // Slots, sink and native decoder are all reset, so no sample or error from the old stream
        // survives.
        sampleCounter.count = 0;

        drmInitData = null;
        pendingError = null;
        errorRaised = false;

        nativeDecoder.release();
        audioSink.reset();

        for (int i = 0; i < outputBuffers.size(); i++) {
            outputBuffers.get(i).reset();
        }
        for (int i = 0; i < inputBuffers.size(); i++) {
            inputBuffers.get(i).clear();
        }

        reconfigPending = false;
        drainPending = false;
        inputEnded = false;
        streamEnded = false;
        outputIndex = 0;

        if (handler != null) {
            // Drops any queued frame-complete or error messages from the old stream.
            handler.removeCallbacksAndMessages(null);
        }
        handler = null;

        positionUs = 0;
        pendingPositionReset = false;

        inputBufferIndex = -1;
        inputTimestamp = 0;

        inputFormat = null;

        sampleRate = 0;
        channelCount = 0;
        encoding = 0;
        framesPerPacket = 0;
    }

    @Override
    protected void onPositionReset(long positionUs, boolean joining) {
        throwPendingError();
        this.positionUs = positionUs;
        // Makes the next getPositionUs accept the sink position even if it is behind the
        // stored one.
        pendingPositionReset = true;
        inputBufferIndex = -1;
        inputTimestamp = 0;

        // Samples and PCM from before the seek are dropped, their slots given back.
        nativeDecoder.flush();
        audioSink.flush();
        // The sink is flushed before the decoder error is checked, so the flush happens even when
        // that check throws.
        checkError(nativeDecoder.getError());
    }

    @Override
    protected void onEnabled(boolean joining, boolean mayRenderStartOfStream) {
        throwPendingError();
        if (handler == null) {
            handler = new Handler(Looper.myLooper(), this);
        }

        // A missing decoder or sink is rebuilt with the same listener wiring as in the
        // constructor.
        if (nativeDecoder == null) {
            nativeDecoder = new BufferUtils();
            nativeDecoder.setListener(this);
        }

        if (null == audioSink) {
            audioSink = new DefaultAudioSink(audioCapabilities, new AudioProcessor[0]);
            audioSink.setListener(this);
        }

        audioSink.setAudioSessionId(getSessionId());
    }

    @Override
    protected void onStreamChanged(Format[] formats, long positionUs, long offsetUs) {
        throwPendingError();
        inputEnded = false;
        streamEnded = false;
        drmInitData = null;

        // Only the first format is used, so formats must be non-empty; codecData is filled before
        // configureDecoder reads it.
        fillCodecData(formats[0]);
        if (null != nativeDecoder) {
            configureDecoder(formats[0]);
        }
        if (null != audioSink) {
            configureTrack(formats[0]);
            audioSink.setAudioSessionId(getSessionId());
        }

        updateInputFormat(formats[0]);
    }

    public int getSessionId() {
        return sessionId;
    }

    @Override
    public void onEndOfStream() {
    }

    @Override
    protected void onStarted() {
        throwPendingError();
        inputEnded = false;
        streamEnded = false;

        SVError error = nativeDecoder.startDecoder();
        audioSink.play();
        // The error is checked after the sink is started, so the sink starts even if the decoder
        // reported a failure.
        checkError(error);
    }

    @Override
    protected void onStopped() {
        throwPendingError();
        SVError error = nativeDecoder.pauseDecoder();
        audioSink.pause();
        checkError(error);
    }

    @Override
    public void onError(int errorCode, String description, int componentErrorCode) {
        // Posts to the handler created in onEnabled, so the error is recorded on that looper's
        // thread.
        Message message = handler.obtainMessage(MSG_POST_ERROR, errorCode, componentErrorCode, description);
        handler.sendMessage(message);

    }

    @Override
    public void onUnderrun(int bufferSize, final long bufferSizeMs, long elapsedSinceLastFeedMs) {
        // Marks the drain as pending, which stops feedInput and lets render rebuild once the sink
        // is empty.
        if (reconfigPending) {
            drainPending = true;
        }
    }

    @Override
    public boolean isReady() {
        boolean output = nativeDecoder.hasPendingOutput();
        boolean audio = audioSink.hasPendingData();
        boolean hasInputFormat = (inputFormat != null);
        boolean isSourceReady = isSourceReady();

        return (output || audio || (hasInputFormat && isSourceReady));
    }

    @Override
    public boolean isEnded() {
        // Ended only when the source and the decoder have both signalled end of stream and the
        // sink holds no data.
        return inputEnded && streamEnded && !audioSink.hasPendingData();
    }

    @Override
    public MediaClock getMediaClock() {
        return this;
    }

    @Override
    public boolean handleMessage(android.os.Message msg) {
        switch (msg.what) {
            case MSG_FRAME_COMPLETE: {
                // arg1 carries the slot index given to onBufferToBeFilled, so it must lie within
                // 0..4.
                int index = msg.arg1;
                OutputBuffer buffer = outputBuffers.get(index);
                buffer.setInUse(false);
                buffer.getSampleBuffer().clear();
                return true;
            }
            case MSG_POST_ERROR: {
                String description = (String) msg.obj;
                int errorCode = msg.arg1;
                int componentErrorCode = msg.arg2;
                // Stored, not thrown: it surfaces at the next throwPendingError call, such as each
                // pass of the render loop.
                pendingError = makeError(description, errorCode, componentErrorCode);

                return true;
            }
        }

        return false;
    }

    @Override
    public PlaybackParameters getPlaybackParameters() {
        return audioSink.getPlaybackParameters();
    }

    @Override
    public void setPlaybackParameters(PlaybackParameters playbackParameters) {
        audioSink.setPlaybackParameters(playbackParameters);
    }

    @Override
    public void render(long positionUs, long elapsedRealtimeUs) {

        // Until a format is known, reads ask for one; a buffer read here is treated as end of
        // input.
        if (inputFormat == null) {
            sampleBuffer.clear();
            int result = readSource(formatHolder, sampleBuffer, SampleStream.FLAG_REQUIRE_FORMAT);
            if (result != RESULT_FORMAT_READ) {
                if (result == RESULT_BUFFER_READ) {
                    MediaUtils.logEndOfStream(sampleBuffer.isEndOfStream());
                    inputEnded = true;
                }
                return;
            }
        }


        // process the new format.
        if (reconfigPending && drainPending && !audioSink.hasPendingData()) {
            nativeDecoder.flush();
            nativeDecoder.start();
            audioSink.flush();
            configureDecoder(inputFormat);
            if (needsReconfigure()) {
                ByteBuffer[] outBuffers = allocateOutputBuffers();
                submitBuffers(outBuffers);
                inputBuffers.clear();
                inputBuffers.addAll(Arrays.asList(outBuffers));
            }
            configureTrack(inputFormat);

            checkError(nativeDecoder.startDecoder());
            audioSink.play();
            reconfigPending = false;
            drainPending = false;
        }

        feedInput();

        boolean continueReading;

        do {
            throwPendingError();

            // Nothing is queued after end of input or during a pending reconfiguration, so no
            // sample reaches the decoder under the old configuration.
            if (inputEnded || reconfigPending)
                return;

            OutputBuffer outputBuffer = outputBuffers.get(outputIndex);

            // A slot stays in use until its frame-complete message is handled, so reading stops
            // when the ring has wrapped onto a busy slot.
            if (outputBuffer.isInUse())
                return;

            int result = readSource(formatHolder, outputBuffer.getSampleBuffer(), 0);
            continueReading = true;

            if (result == RESULT_BUFFER_READ) {
                queueInput(outputBuffer);
            } else if (result == RESULT_FORMAT_READ) {
                if (!FormatComparator.areEqual(inputFormat, formatHolder.format)) {
                    // updateInputFormat refills codecData before it is queued as the format
                    // bundle.
                    updateInputFormat(formatHolder.format);
                    eventDispatcher.inputFormatChanged(inputFormat, null);
                    nativeDecoder.queueInputBuffer(1, codecData);
                    reconfigPending = true;
                }
            } else if (result == RESULT_NOTHING_READ) {
                continueReading = false;
            }
        } while (continueReading);
    }

    @Override
    public long getPositionUs() {

        long newPositionUs = audioSink.getCurrentPositionUs(isEnded());

        long currentPositionUs = positionUs;

        // Long.MIN_VALUE means the sink has no position yet; the stored value is returned
        // unchanged and a pending reset stays pending.
        if (newPositionUs != Long.MIN_VALUE) {
            // After a seek the sink position is taken as is, even if lower; otherwise the larger
            // value wins, so the clock never moves back between seeks.
            positionUs = pendingPositionReset ? newPositionUs : Math.max(currentPositionUs, newPositionUs);
            pendingPositionReset = false;
        }

        return positionUs;
    }

    @Override
    public void onPositionDiscontinuity() {
    }

    public void setAudioSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public void onPlaybackPosition(long playbackPositionUs) {

    }

    @Override
    public String getName() {
        return "SvAudioRenderer";
    }

    @Override
    public void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {
    }

    @Override
    public int supportsFormat(Format format) {
        String mimeType = format.sampleMimeType;
        int result = C.FORMAT_UNSUPPORTED_TYPE;
        throwPendingError();
        // Only audio/mp4a-latm is accepted.
        if (MimeTypes.isAudio(mimeType) && DEFAULT_MIME_TYPE.equals(format.sampleMimeType)) {
            // format handled
            result = C.FORMAT_HANDLED;
        }
        return result;
    }

    @Override
    public void onBufferToBeFilled(int index) {
        // Slot release goes through the handler so the in-use flag changes on the looper thread
        // that created it in onEnabled.
        Message message = handler.obtainMessage(MSG_FRAME_COMPLETE, index, 0);
        handler.sendMessage(message);
    }

}
