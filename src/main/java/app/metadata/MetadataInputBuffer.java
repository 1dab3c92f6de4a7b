package app.metadata;

import com.google.android.exoplayer2.decoder.DecoderInputBuffer;

/**
 * Input buffer for metadata samples, with the extra {@code subsampleOffsetUs} field.
 */
public final class MetadataInputBuffer extends DecoderInputBuffer {

	/**
	 * Subsample offset taken from the format of the sample.
	 */
	public long subsampleOffsetUs;

	public MetadataInputBuffer() {
		super(BUFFER_REPLACEMENT_MODE_NORMAL);
	}
}
