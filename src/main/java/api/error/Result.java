package api.error;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.Status;

/**
 * Common result parent type.
 */
public interface Result {
    /**
     * Returns a {@link Status} instance for this result.
     */
    @NonNull
    Status getStatus();
}
