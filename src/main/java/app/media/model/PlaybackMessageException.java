package app.media.model;

/**
 * A native decoder failure described by its message alone.
 */
public final class PlaybackMessageException extends Exception {
  public PlaybackMessageException(String message) {
    super(message);
  }
}
