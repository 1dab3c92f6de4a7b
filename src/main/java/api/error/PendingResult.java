package api.error;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.Status;

/**
 * Base type for a pending {@link Result}.
 */
public abstract class PendingResult<R extends Result> {

    /**
     * Listens for the {@link Status} of a {@link PendingResult}.
     */
    public interface StatusCallback {
        /**
         * Called with the status of the PendingResult.
         *
         * @param status the status of the PendingResult.
         */
        void onStatus(@NonNull Status status);
    }


}
