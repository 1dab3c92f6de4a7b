/*
 * Parcelable view of a media item: non-null id, file path, title, artist, artwork, duration,
 * explicit and streaming flags, and integer kind codes.
 */
package app.media.model;

import android.os.Parcelable;

import androidx.annotation.NonNull;

public interface DownloadableItem extends Parcelable {
  boolean isExplicit();

  String getArtworkUrl();

  String getFilePath();

  String getTitle();

  long getDuration();

  String getArtistName();

  @NonNull String getId();

  boolean isStreamable();

  int getSourceType();

  int getTrackType();

  int getKind();

  boolean isCloudItem();
}
