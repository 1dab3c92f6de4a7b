/*
 * Reads session settings from the app's manifest metadata. Each setting is nullable and is null
 * when its key is absent, so callers can tell "not set" apart from false or zero.
 */
package sessionconfig

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

@Suppress("DEPRECATION")
internal class MetadataSessionConfig(context: Context) : SessionConfig {
    /**
     * The metadata is read once at construction. If the bundle is missing, an empty one is used
     * instead, so every getter returns null.
     */
    private val metaData: Bundle = context.packageManager.getApplicationInfo(
        context.packageName, PackageManager.GET_META_DATA
    ).metaData ?: Bundle.EMPTY

    override val sessionsEnabled: Boolean?
        get() = if (metaData.containsKey(FIREBASE_SESSIONS_ENABLED)) {
            metaData.getBoolean(FIREBASE_SESSIONS_ENABLED)
        } else {
            null
        }

    override val restartTimeout: Duration?
        get() = if (metaData.containsKey(FIREBASE_SESSIONS_SESSION_RESTART_TIMEOUT)) {
            // The stored integer is taken as seconds, so a value of 1800 gives a thirty-minute
            // duration.
            metaData.getInt(FIREBASE_SESSIONS_SESSION_RESTART_TIMEOUT).toDuration(DurationUnit.SECONDS)
        } else {
            null
        }

    override val samplingRate: Double?
        get() =
            if (metaData.containsKey(FIREBASE_SESSIONS_SAMPLING_RATE)) {
                metaData.getDouble(FIREBASE_SESSIONS_SAMPLING_RATE)
            } else {
                null
            }

    private companion object {
        private const val FIREBASE_SESSIONS_ENABLED = "firebase_sessions_enabled"

        private const val FIREBASE_SESSIONS_SAMPLING_RATE = "firebase_sessions_sampling_rate"

        private const val FIREBASE_SESSIONS_SESSION_RESTART_TIMEOUT =
            "firebase_sessions_sessions_restart_timeout"
    }
}
