/*
 * Queue entry pairing a non-null downloadable item with its numeric entry id.
 */
package app.media.model;

import androidx.annotation.NonNull;

public interface PlaybackQueue {
  @NonNull DownloadableItem getItem();

  long getEntryId();
}
