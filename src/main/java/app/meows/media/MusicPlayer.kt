package app.meows.media

import android.content.ComponentName
import android.content.Context
import android.os.Looper
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaControllerCompat
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The activity's media-browser client of MediaPlaybackService. A stamp names one queue: the
 * client subscribes to it while the queue is the current one.
 */
class MusicPlayer(private val context: Context) {
    private var controller: MediaControllerCompat? = null
    private val connected = CountDownLatch(1)
    private var connecting = false
    private val subscription = object : MediaBrowserCompat.SubscriptionCallback() {}

    private val mediaBrowser: MediaBrowserCompat = MediaBrowserCompat(context,
        ComponentName(context, MediaPlaybackService::class.java),
        object : MediaBrowserCompat.ConnectionCallback() {
            override fun onConnected() {
                controller = MediaControllerCompat(context, mediaBrowser.sessionToken)
                connected.countDown()
            }
        }, null)

    fun initialize() {
        if (!connecting) {
            connecting = true
            mediaBrowser.connect()
        }
    }

    fun updateStamp(stamp: String) = mediaBrowser.subscribe(stamp, subscription)

    fun releaseStamp(stamp: String) = mediaBrowser.unsubscribe(stamp)

    /**
     * Off the main thread this waits for the connection, which the main thread completes.
     */
    fun mediaController(): MediaControllerCompat? {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            connected.await(10, TimeUnit.SECONDS)
        }
        return controller
    }

    fun transportControls() = controller?.transportControls
}
