package app.media.model;

import com.apple.android.music.playback.queue.PlaybackQueueItem;

public final class QueueItemException extends RuntimeException {
  private final PlaybackQueueItem queueItem;
  private final int index;

  /**
   * Unchecked and without a message, so the queue item and index are its only detail.
   */
  public QueueItemException(PlaybackQueueItem queueItem, int index) {
    this.queueItem = queueItem;
    this.index = index;
  }
}
