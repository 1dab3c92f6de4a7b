package api.error;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.Status;

/**
 * A {@link StatusException} for an unexpected status.
 */
public class UnexpectedStatusException extends StatusException {
    /**
     * @param status the status
     */
    public UnexpectedStatusException(@NonNull Status status) {
        // Message and status handling come entirely from StatusException.
        super(status);
    }
}
