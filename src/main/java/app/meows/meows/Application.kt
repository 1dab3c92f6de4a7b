/*
 * Holds one playback callback, built lazily on first access from a no-op builder with a service
 * listener bound to this application.
 */
package app.meows.meows

import base.BaseApplication
import app.playback.setup.NoOpPlaybackCallback
import app.playback.setup.PlaybackCallback
import app.playback.setup.ServiceListener

class Application : BaseApplication() {

    val component: PlaybackCallback by lazy {
        NoOpPlaybackCallback.builder()
            .addListener(ServiceListener(this))
            .build()
    }

    override fun onCreate() {
        super.onCreate()
    }

}
