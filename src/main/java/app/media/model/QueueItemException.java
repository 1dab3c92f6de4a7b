package app.media.model;

import com.apple.android.music.playback.queue.PlaybackQueueItem;

public final class QueueItemException extends RuntimeException {
  private final PlaybackQueueItem queueItem;
  private final int upcomingCount;

  /**
   * Unchecked and without a message, so the queue item and its count of upcoming entries are its
   * only detail.
   */
  public QueueItemException(PlaybackQueueItem queueItem, int upcomingCount) {
    this.queueItem = queueItem;
    this.upcomingCount = upcomingCount;
  }
}
