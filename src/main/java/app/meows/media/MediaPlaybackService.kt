package app.meows.media

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.media.MediaBrowserServiceCompat
import app.media.model.ExtendedException
import app.media.model.PlaybackQueue
import app.meows.meows.Application
import app.notification.MediaNotificationBuilder
import app.notification.MediaQueueCallback
import app.playback.Player
import app.playback.PlayerFactory
import app.prefs.AuthPreferences
import store.PlaybackStore

/**
 * The playback service: its session drives the player, and on each of the player's events the
 * player's current song and state are copied to the session, PlaybackStore, the notification and
 * the front end's event channel.
 */
class MediaPlaybackService : MediaBrowserServiceCompat(), Player.Listener {
    private lateinit var player: Player
    private lateinit var mediaLibrary: MediaLibrary
    private lateinit var mediaQueueCallback: MediaQueueCallback
    private lateinit var notificationBuilder: MediaNotificationBuilder
    private var buffering = false
    /** A stop asked of the player, not the end of its songs; it holds until a song is current again. */
    private var stopRequested = false
    private val handler = Handler(Looper.getMainLooper())
    /** While playing, the session's position is brought up to date each second. */
    private val positionUpdate: Runnable = Runnable {
        mediaQueueCallback.updatePlaybackState(sessionState())
        handler.postDelayed(positionUpdate, 1000)
    }

    override fun onCreate() {
        super.onCreate()
        player = PlayerFactory.createOnMainLooper(this, AuthPreferences.getInstance(this))
        player.addListener(this)
        mediaLibrary = MediaLibrary()
        mediaQueueCallback = MediaQueueCallback(this, object : Player by player {
            override fun stop() {
                stopRequested = true
                player.stop()
            }
        }, mediaLibrary)
        sessionToken = mediaQueueCallback.sessionToken
        notificationBuilder = MediaNotificationBuilder(this)
        (application as Application).component.onAttach(this)
    }

    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?) =
        BrowserRoot(MediaLibrary.rootId, null)

    override fun onLoadChildren(parentId: String, result: Result<MutableList<MediaBrowserCompat.MediaItem>>) {
        mediaLibrary.lastParentId = parentId
        mediaLibrary.loadChildren(parentId, result)
    }

    override fun onDestroy() {
        handler.removeCallbacks(positionUpdate)
        stopRequested = true
        player.stop()
        mediaQueueCallback.release()
        super.onDestroy()
    }

    /** The session's state for the player's: 0 stopped, 1 playing, 2 paused. */
    private fun sessionState() = when (player.playbackState) {
        1 -> if (buffering) PlaybackStateCompat.STATE_BUFFERING else PlaybackStateCompat.STATE_PLAYING
        2 -> PlaybackStateCompat.STATE_PAUSED
        else -> PlaybackStateCompat.STATE_STOPPED
    }

    private fun publishState() {
        val song = player.currentItemId?.let { mediaLibrary.getSongById(it) }
        if (song !== PlaybackStore.current) {
            PlaybackStore.current = song
            mediaQueueCallback.selectTrack(song)
            mediaQueueCallback.onPrepare()
        }
        val state = sessionState()
        mediaQueueCallback.updatePlaybackState(state)
        handler.removeCallbacks(positionUpdate)
        if (state == PlaybackStateCompat.STATE_PLAYING) {
            handler.postDelayed(positionUpdate, 1000)
        }
        if (song != null && state != PlaybackStateCompat.STATE_STOPPED) {
            val notification = notificationBuilder.build(song, mediaQueueCallback.sessionToken, state, player.position)
            if (state == PlaybackStateCompat.STATE_PAUSED) {
                stopForeground(false)
                notificationBuilder.notificationManager.notify(412, notification)
            } else {
                startForeground(412, notification)
            }
        } else {
            stopForeground(true)
        }
        PlaybackStore.eventSink?.success(hashMapOf("state" to state, "id" to song?.id))
    }

    override fun onPlaybackStateChanged(player: Player, oldState: Int, newState: Int) = publishState()

    override fun onBufferingChanged(player: Player, buffering: Boolean) {
        this.buffering = buffering
        publishState()
    }

    override fun onMediaItemChanged(player: Player, item: PlaybackQueue) = publishState()

    override fun onStopped(player: Player) = publishState()

    override fun onEnded(player: Player) = publishState()

    override fun onError(player: Player, error: ExtendedException) {
        PlaybackStore.eventSink?.error("playback", error.message, null)
    }

    override fun onRepeatModeChanged(player: Player, repeatMode: Int) {}

    override fun onSeekDiscontinuity(player: Player, item: PlaybackQueue, position: Long) = publishState()

    override fun onQueueChanged(player: Player, items: MutableList<PlaybackQueue>) {}

    override fun onShuffleModeChanged(player: Player, shuffleMode: Int) {}

    override fun onPlaybackPropertiesChanged(player: Player, value: Int, first: Int, second: Int) {}

    /**
     * The player holds the songs the session had queued when it was prepared; when it runs out
     * (not stopped) while the session has songs queued after them, playback goes on with the next one.
     */
    override fun onItemTransition(player: Player, previousItem: PlaybackQueue?, currentItem: PlaybackQueue?) {
        publishState()
        stopRequested = stopRequested && currentItem == null
        val endedId = previousItem?.item?.id ?: return
        if (currentItem == null && !stopRequested && mediaQueueCallback.hasItemAfter(endedId)) {
            mediaQueueCallback.selectTrack(mediaLibrary.getSongById(endedId))
            mediaQueueCallback.onSkipToNext()
        }
    }
}
