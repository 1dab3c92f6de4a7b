package api.error;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.Status;

/**
 * Exception carrying a {@link Status}.
 */
public class StatusException extends Exception {

    /**
     * @deprecated Use {@link #getStatus()} instead.
     */
    @NonNull
    @Deprecated
    protected final Status status;

    /**
     * @param status the status to include in the exception.
     */
    public StatusException(@NonNull Status status) {
        // The message is the status code, then ": ", then the status message, with nothing after the colon when it is null.
        super(status.getStatusCode() + ": " + (status.getStatusMessage() != null ? status.getStatusMessage() : ""));

        this.status = status;
    }

    /**
     * Returns the status.
     *
     * @return the status.
     */
    @NonNull
    public Status getStatus() {
        return status;
    }
}
