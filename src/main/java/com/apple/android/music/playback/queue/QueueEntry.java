package com.apple.android.music.playback.queue;

import androidx.annotation.NonNull;

import app.media.model.DownloadableItem;

/**
 * Immutable pairing of an item with a long value.
 */
final class QueueEntry implements app.media.model.PlaybackQueue {

  private final long position;
  private final DownloadableItem item;

  QueueEntry(@NonNull DownloadableItem item, long position) {
    this.item = item;
    this.position = position;
  }

  @Override
  public long getQueueVersion() { return position; }

  @NonNull
  @Override
  public DownloadableItem getItem() { return item; }
}
