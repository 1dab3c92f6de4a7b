package app.drm;

import android.content.Context;

import com.google.android.exoplayer2.C;

import java.util.UUID;

/**
 * The protection schemes the player knows. Streams are protected with the service's own scheme,
 * so no platform DRM scheme is asked for.
 */
public final class DrmSchemes {
    private DrmSchemes() {
    }

    public static UUID defaultUuid(Context context) {
        return C.UUID_NIL;
    }
}
