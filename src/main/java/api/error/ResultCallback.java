package api.error;

import androidx.annotation.NonNull;

/**
 * Callback that receives a {@link Result}.
 */
public interface ResultCallback<R extends Result> {
    /**
     * Called when a result is available.
     *
     * @param result the result.
     */
    void onResult(@NonNull R result);
}
