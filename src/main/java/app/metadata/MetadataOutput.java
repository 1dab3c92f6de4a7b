package app.metadata;

import com.google.android.exoplayer2.metadata.Metadata;

/**
 * A receiver of metadata.
 * <p>
 * Interested parties may register a MetadataOutput to receive {@link Metadata} emitted from a
 * {@link MetadataRenderer}.
 */
public interface MetadataOutput {

	/**
	 * Called each time there is a metadata associated with current position to emit.
	 *
	 * @param metadata The metadata.
	 */
	void onMetadata(Metadata metadata);

}
