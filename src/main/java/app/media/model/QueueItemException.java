package app.media.model;

import com.apple.android.music.playback.queue.a_2;

public final class QueueItemException extends RuntimeException {
  private final a_2 queueItem;
  private final int index;

  /**
   * Unchecked and without a message, so the queue item and index are its only detail.
   */
  public QueueItemException(a_2 queueItem, int index) {
    this.queueItem = queueItem;
    this.index = index;
  }
}
