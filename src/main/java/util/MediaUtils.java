/*
 * Writes a debug log line, under tag MediaUtils, reporting a sample read before a format along
 * with its end-of-stream flag.
 */
package util;

import android.util.Log;

public final class MediaUtils {
    private static final String TAG = "MediaUtils";

    public static void logEndOfStream(boolean endOfStream) {
        Log.d(TAG, "Sample read before a format, end of stream: " + endOfStream);
    }
}
