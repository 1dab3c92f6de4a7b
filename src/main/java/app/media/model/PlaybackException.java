package app.media.model;

/**
 * A failure reported by the native decoder, with its error code and the component's own code.
 */
public final class PlaybackException extends Exception {
  public PlaybackException(String message, int errorCode, int extendedErrorCode) {
    super(message + " (" + errorCode + ", " + extendedErrorCode + ")");
  }
}
