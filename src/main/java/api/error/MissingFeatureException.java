package api.error;

import androidx.annotation.NonNull;

/**
 * Thrown when a feature is missing.
 */
public final class MissingFeatureException extends UnsupportedOperationException {
    private final com.google.android.gms.common.Feature feature;

    /**
     * Constructs a exception.
     *
     * @param feature the missing feature
     */
    public MissingFeatureException(@NonNull com.google.android.gms.common.Feature feature) {
        this.feature = feature;
    }

    /**
     * Returns a message naming the missing feature.
     */
    @Override
    @NonNull
    public String getMessage() {
        // The message is "Missing " followed by the feature's string form.
        return "Missing " + feature;
    }
}
