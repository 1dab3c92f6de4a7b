package app.media.model;

import android.util.Log;

/**
 * A failure reported by the native decoder, with its error code and the component's own code.
 */
public final class PlaybackException extends Exception {
  public PlaybackException(String message, int errorCode, int extendedErrorCode) {
    super(message + " (" + errorCode + ", " + extendedErrorCode + ")");
  }

  /** Logs the failure; the player calls it when this error ends an item. */
  public void reportError() {
    Log.e("PlaybackException", getMessage());
  }
}
