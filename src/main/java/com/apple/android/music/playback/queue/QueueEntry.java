/*
 * Pairs a DownloadableItem with its long queue entry id as the model's queue entry type; both
 * fields are fixed at construction.
 */
package com.apple.android.music.playback.queue;

import androidx.annotation.NonNull;

import app.media.model.DownloadableItem;

final class QueueEntry implements app.media.model.PlaybackQueue {

  private final long id;
  private final DownloadableItem item;

  QueueEntry(@NonNull DownloadableItem item, long id) {
    this.item = item;
    this.id = id;
  }

  @Override
  public long getEntryId() { return id; }

  @NonNull
  @Override
  public DownloadableItem getItem() { return item; }
}
