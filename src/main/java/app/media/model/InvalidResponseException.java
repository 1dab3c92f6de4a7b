/*
 * IOException for an unusable response, carrying the caller's message as given.
 */
package app.media.model;

import java.io.IOException;

public final class InvalidResponseException extends IOException {
  public InvalidResponseException(String message) {
    super(message);
  }
}
