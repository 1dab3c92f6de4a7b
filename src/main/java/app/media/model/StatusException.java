/*
 * IOException with a message and an integer error code kept alongside it.
 */
package app.media.model;

import java.io.IOException;

public class StatusException extends IOException {
    private int errorCode;

    public StatusException(String errorString, int errorCode) {
        super(errorString);
        this.errorCode = errorCode;
    }
}
