package app.metadata;

import x0.h_2;

/**
 * Input buffer for metadata samples, with the extra {@code subsampleOffsetUs} field.
 */
public final class MetadataInputBuffer extends h_2 {

	/**
	 * Subsample offset taken from the format of the sample.
	 */
	public long subsampleOffsetUs;

	public MetadataInputBuffer() {
		super(1);
	}
}
