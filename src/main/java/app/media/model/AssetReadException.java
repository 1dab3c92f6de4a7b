/*
 * An IOException for a downloaded asset that can't be read; its message carries the item id,
 * protection type and file path.
 */
package app.media.model;

import androidx.annotation.NonNull;

import java.io.IOException;

public class AssetReadException extends IOException {
  public AssetReadException(@NonNull DownloadableItem item, int protectionType) {
    super("Can't read downloaded asset with item id: " + item.getId()
        + " protectionType: " + protectionType
        + " filePath: " + item.getFilePath());
  }
}
