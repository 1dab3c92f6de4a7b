package app.media.model;

/**
 * Reported when the queue holds no playable entry.
 */
public final class EmptyQueueException extends Exception {
  public EmptyQueueException() {
    super("The playback queue has no playable item");
  }
}
