package app.metadata;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.Arrays;

import com.google.android.exoplayer2.BaseRenderer;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.FormatHolder;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataDecoder;
import com.google.android.exoplayer2.metadata.MetadataDecoderFactory;
import com.google.android.exoplayer2.metadata.MetadataInputBuffer;
import com.google.android.exoplayer2.util.Assertions;

/**
 * A renderer for metadata.
 */
public final class MetadataRenderer extends BaseRenderer implements Handler.Callback {

	private static final int MSG_INVOKE_RENDERER = 0;

	/**
	 * This is the capacity of the ring buffer of decoded metadata. While this many are waiting, no
	 * new sample is read.
	 */
	private static final int MAX_PENDING_METADATA_COUNT = 5;

	private final MetadataOutput output;
	private final Handler handler;
	private final MetadataDecoderFactory decoderFactory;
	private final FormatHolder formatHolder;
	private final MetadataInputBuffer buffer;
	private final Metadata[] pendingMetadata;
	private final long[] pendingTimestamps;

	private int pendingIndex;
	private int pendingCount;

	private MetadataDecoder decoder;
	private boolean inputStreamEnded;

	/**
	 * @param output The output.
	 * @param outputLooper The looper on whose thread the output is called, or null to call the
	 *     output directly.
	 */
	public MetadataRenderer(MetadataOutput output, Looper outputLooper) {
		this(output, outputLooper, MetadataDecoderFactory.DEFAULT);
	}

	/**
	 * @param output The output.
	 * @param outputLooper The looper on whose thread the output is called, or null to call the
	 *     output directly.
	 * @param decoderFactory A factory from which to obtain {@link MetadataDecoder} instances.
	 */
	public MetadataRenderer(MetadataOutput output, Looper outputLooper, MetadataDecoderFactory decoderFactory) {
		super(C.TRACK_TYPE_METADATA);
		this.output = (Assertions.checkNotNull(output));
		// With no looper, dispatchMetadata calls the output directly on the thread that calls render.
		handler = outputLooper == null ? null : new Handler(outputLooper, this);
		this.decoderFactory = (Assertions.checkNotNull(decoderFactory));
		formatHolder = new FormatHolder();
		buffer = new MetadataInputBuffer();
		pendingMetadata = new Metadata[MAX_PENDING_METADATA_COUNT];
		pendingTimestamps = new long[MAX_PENDING_METADATA_COUNT];
	}

	// Drops pending metadata and the end-of-stream flag.
	@Override
	protected void onPositionReset(long positionUs, boolean joining) {
		clearPending();
		inputStreamEnded = false;
	}

	// Creates a decoder for the first of the new formats.
	@Override
	protected void onStreamChanged(Format[] formats, long startPositionUs, long offsetUs) {
		decoder = decoderFactory.createDecoder(formats[0]);
	}

	// Drops pending metadata and the decoder.
	@Override
	protected void onDisabled() {
		clearPending();
		decoder = null;
	}

	@Override
	public String getName() {
		return "MetadataRenderer";
	}

	// Support level of the format, from the factory and the format's DRM data.
	@Override
	public int supportsFormat(Format format) {
		if (decoderFactory.supportsFormat(format)) {
			return format.drmInitData == null ? C.FORMAT_HANDLED : C.FORMAT_UNSUPPORTED_DRM;
		}
		return C.FORMAT_UNSUPPORTED_TYPE;
	}

	@Override
	public boolean isReady() {
		return true;
	}

	@Override
	public boolean isEnded() {
		return inputStreamEnded;
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			case MSG_INVOKE_RENDERER:
				emitMetadata((Metadata) msg.obj);
				return true;
			default:
				// Only MSG_INVOKE_RENDERER is ever posted to this handler.
				throw new IllegalStateException();
		}
	}

	// Reads and decodes samples into the pending queue, then emits the first one that is due.
	@Override
	public void render(long positionUs, long elapsedRealtimeUs) {
		// At most one sample is read per call, and only while a slot is free, so a queued entry is
		// never overwritten before it is emitted.
		if (!inputStreamEnded && pendingCount < MAX_PENDING_METADATA_COUNT) {
			buffer.clear();
			int result = readSource(formatHolder, buffer, 0);
			if (result == C.RESULT_BUFFER_READ) {
				if (buffer.isEndOfStream()) {
					inputStreamEnded = true;
				}
				else if (!buffer.isDecodeOnly()) {
					// The offset is set on the buffer before decode so the decoder can use it for
					// this sample.
					buffer.subsampleOffsetUs = formatHolder.format.subsampleOffsetUs;
					buffer.flip();
					// This is the slot after the last queued entry, wrapping around. For example,
					// pendingIndex 3 and pendingCount 3 give (3 + 3) % 5 = 1.
					int index = (pendingIndex + pendingCount) % MAX_PENDING_METADATA_COUNT;
					pendingMetadata[index] = decoder.decode(buffer);
					pendingTimestamps[index] = buffer.timeUs;
					pendingCount++;
				}
			}
		}

		// Only the head is checked, so entries are emitted in queue order, at most one per call,
		// once their timestamp is at or before positionUs.
		if (pendingCount > 0) {
			long timeUs = pendingTimestamps[pendingIndex];
			if (timeUs <= positionUs) {
				dispatchMetadata(pendingMetadata[pendingIndex]);
				// Clearing the slot stops the queue from holding on to emitted metadata.
				pendingMetadata[pendingIndex] = null;
				pendingIndex = (pendingIndex + 1) % MAX_PENDING_METADATA_COUNT;
				pendingCount--;
			}
		}
	}

	private void dispatchMetadata(Metadata metadata) {
		if (handler != null) {
			handler.obtainMessage(MSG_INVOKE_RENDERER, metadata).sendToTarget();
		}
		else {
			emitMetadata(metadata);
		}
	}

	private void emitMetadata(Metadata metadata) {
		output.onMetadata(metadata);
	}

	private void clearPending() {
		Arrays.fill(pendingMetadata, null);
		// With the count at 0, every slot is free, so restarting the ring at slot 0 is consistent.
		pendingIndex = 0;
		pendingCount = 0;
	}
}
