/*
 * IOException for a missing downloaded asset; the message gives the item's id and file path and
 * the protection type.
 */
package app.media.model;

import androidx.annotation.NonNull;

import java.io.IOException;

public class NoDownloadedAssetException extends IOException {
  public NoDownloadedAssetException(@NonNull DownloadableItem item, int protectionType) {
    super("No downloaded asset found for item id: " + item.getId()
        + " protectionType: " + protectionType
        + " filePath: " + item.getFilePath());
  }
}
