package app.metadata;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * Hands the playing item's metadata frames to its listener.
 */
public final class ItemSource {
  public interface ItemSourceListener {
    void requestLoad(@NonNull List<ItemData> items);
  }
}
