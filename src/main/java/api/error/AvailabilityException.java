package api.error;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * An exception that includes a map with all the availabilities.
 */
public class AvailabilityException extends Exception {

    private final l.a_2 availabilityMap;

    /**
     * @param availabilityMap the availabilities.
     */
    public AvailabilityException(@NonNull l.a_2 availabilityMap) {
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

        // Each entry becomes "name: availability". If any availability reports Q(), the "Some"
        // prefix is used. An empty map gives the "None" prefix with nothing after it.
        for (u3.b_2 api : (Set<u3.b_2>) availabilityMap.keySet()) {
            s3.b_2 availability = v3.n_2.i((s3.b_2) availabilityMap.get(api));
            existsInstalledApi |= availability.Q();
            infos.add(api.b() + ": " + availability);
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
