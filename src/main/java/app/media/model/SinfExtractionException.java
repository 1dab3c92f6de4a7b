/*
 * IOException for a failed Sinf extraction, giving the item id, file path and the caller's
 * message.
 */
package app.media.model;

import androidx.annotation.NonNull;

import java.io.IOException;

public class SinfExtractionException extends IOException {
  public SinfExtractionException(@NonNull DownloadableItem item, String msg) {
    super("Sinf Extraction Error for item id: " + item.getId()
        + " filePath: " + item.getFilePath()
        + " msg: "+ msg);
  }
}
