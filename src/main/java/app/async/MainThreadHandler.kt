/*
 * Holds one Handler on the main looper, which uiThread uses for posting work.
 */
package app.async

import android.os.Handler
import android.os.Looper

internal object MainThreadHandler {
    val mainHandler = Handler(Looper.getMainLooper())
}
