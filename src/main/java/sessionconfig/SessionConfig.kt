package sessionconfig

import kotlin.time.Duration

/**
 * Session settings; null means not set.
 */
internal interface SessionConfig {
    val sessionsEnabled: Boolean?
    val restartTimeout: Duration?
    val samplingRate: Double?
}
