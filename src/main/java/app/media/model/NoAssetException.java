/*
 * IOException for an item with no asset at all; the message names only the item id.
 */
package app.media.model;

import androidx.annotation.NonNull;

import java.io.IOException;

public final class NoAssetException extends IOException {
  public NoAssetException(@NonNull DownloadableItem item) {
    super("No asset found for item id: " + item.getId());
  }
}
