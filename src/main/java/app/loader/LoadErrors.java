/*
 * Decides whether a load failure should exclude a track from an ExoTrackSelection for a time. Only
 * HTTP 404 and 410 responses qualify. Any other exception leaves the selection untouched and
 * yields false.
 */
package app.loader;

import java.util.Objects;

import android.os.SystemClock;

import com.google.android.exoplayer2.trackselection.ExoTrackSelection;

import com.google.android.exoplayer2.upstream.HttpDataSource.InvalidResponseCodeException;

public final class LoadErrors
{
    /**
     * A null or non-HTTP exception fails the instanceof test and returns false. For example, a
     * response code of 410 returns true and 500 returns false.
     */
    public static boolean isNotFoundOrGone( Exception exception)
    {
        int statusCode;
        return (exception instanceof InvalidResponseCodeException) && ((statusCode = ((InvalidResponseCodeException ) exception).responseCode) == 404 || statusCode == 410);
    }

    /**
     * Uses a fixed exclusion time of 60000 ms, that is one minute.
     */
    public static boolean blacklistOnError(ExoTrackSelection selection, int trackIndex,  Exception exception)
    {
        return blacklistForDuration(selection, trackIndex, exception, 60000L);
    }

    /**
     * Returns true only when the error is a 404 or 410 and selection.blacklist accepted the track
     * for durationMs.
     */
    public static boolean blacklistForDuration(ExoTrackSelection selection, int trackIndex,  Exception exception, long durationMs)
    {
        if (isNotFoundOrGone(exception))
        {
            boolean blacklisted = selection.blacklist(trackIndex, durationMs);
            if (blacklisted)
            {

                Objects.toString(selection.isBlacklisted(trackIndex, SystemClock.elapsedRealtime()));
                return true;
            }


            Objects.toString(selection.isBlacklisted(trackIndex, SystemClock.elapsedRealtime()));
            return false;
        }
        // Other errors fall through here without calling the selection.
        return false;
    }
}
