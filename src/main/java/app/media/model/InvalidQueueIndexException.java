/*
 * IOException for a playback queue index whose item is invalid; the message names the index.
 */
package app.media.model;

import java.io.IOException;

public final class InvalidQueueIndexException extends IOException {
  public InvalidQueueIndexException(int index) {
    super("The playback queue item at index " + index + " is invalid");
  }
}
