// Stand-in for the native library's SVError (an error code, its text and the failing component's
// own code); the device's native renderer can't run here.
package com.apple.android.music.renderer.javanative;

public class SVError {
    public static final SVError NONE = new SVError(0, "", 0);

    private final int errorCode;
    private final String errorDescription;
    private final int componentErrorCode;

    public SVError(int errorCode, String errorDescription, int componentErrorCode) {
        this.errorCode = errorCode;
        this.errorDescription = errorDescription;
        this.componentErrorCode = componentErrorCode;
    }

    public int errorCode() {
        return errorCode;
    }

    public String errorDescription() {
        return errorDescription;
    }

    public int componentErrorCode() {
        return componentErrorCode;
    }
}
