package api.error;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.internal.ApiKey;
import com.google.android.gms.common.internal.Preconditions;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * An exception that includes a map with all the availabilities.
 */
public class AvailabilityException extends Exception {

    private final androidx.collection.ArrayMap availabilityMap;

    /**
     * @param availabilityMap the availabilities.
     */
    public AvailabilityException(@NonNull androidx.collection.ArrayMap availabilityMap) {
        this.availabilityMap = availabilityMap;
    }

    /**
     * Returns a concatenation of information about the availabilities returned.
     */
    @Override
    @NonNull
    public String getMessage() {
        List<String> infos = new ArrayList<>();
        boolean existsInstalledApi = false;

        // Each entry becomes "name: availability". If any availability reports isSuccess(), the "Some"
        // prefix is used. An empty map gives the "None" prefix with nothing after it.
        for (ApiKey<?> api : (Set<ApiKey<?>>) availabilityMap.keySet()) {
            ConnectionResult availability = Preconditions.checkNotNull((ConnectionResult) availabilityMap.get(api));
            existsInstalledApi |= availability.isSuccess();
            infos.add(api.zaa() + ": " + availability);
        }

        StringBuilder stringBuilder = new StringBuilder();

        if (existsInstalledApi) {
            stringBuilder.append("Some of the queried APIs are unavailable. ");
        } else {
            stringBuilder.append("None of the queried APIs are available. ");
        }

        // Two entries give "prefix a: x; b: y".
        return stringBuilder.append(TextUtils.join("; ", infos)).toString();
    }
}
