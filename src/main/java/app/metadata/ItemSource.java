/*
 * Receives metadata from the player's metadata renderer, keeps only the ID3 PRIV frames and passes
 * them to the registered listener as ItemData.
 */
package app.metadata;

import androidx.annotation.NonNull;

import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.id3.PrivFrame;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands the playing item's metadata frames to its listener: the metadata renderer's output.
 */
public final class ItemSource implements MetadataOutput {
	public interface ItemSourceListener {
		void requestLoad(@NonNull List<ItemData> items);
	}

	private ItemSourceListener listener;

	public void setListener(ItemSourceListener listener) {
		this.listener = listener;
	}

	@Override
	public void onMetadata(Metadata metadata) {
		// The listener gets a list even when no PRIV frame was found, and then the list is empty.
		// With no listener set, the frames are dropped.
		final List<ItemData> items = new ArrayList<>();
		for (int i = 0; i < metadata.length(); i++) {
			if (metadata.get(i) instanceof PrivFrame) {
				final PrivFrame frame = (PrivFrame) metadata.get(i);
				// The frame's id becomes the type and its owner becomes the key.
				items.add(new ItemData(frame.id, frame.owner, frame.privateData));
			}
		}
		if (listener != null) {
			listener.requestLoad(items);
		}
	}
}
