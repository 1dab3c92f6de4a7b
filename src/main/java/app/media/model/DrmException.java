/*
 * Checked exception carrying a DRM type and error code; only the error code appears in its
 * message.
 */
package app.media.model;

public final class DrmException extends Exception {
  private final int drmType;
  private final int errorCode;

  public DrmException(int drmType, int errorCode) {
    super("DRM Error: " + errorCode);
    this.drmType = drmType;
    this.errorCode = errorCode;
  }
}
