/*
 * Builds the media-style notification for a playback service. It shows the song's title and
 * artist, previous, play-or-pause and next actions, stop on dismiss or cancel, and a tap that
 * opens MainActivity. build delegates to buildNotification, which creates the channel on Oreo and
 * later, then starts a background artwork load. When the bitmap arrives on the main thread, the
 * notification is reposted under id 412, but only if its builder is still latestBuilder and a
 * notification with that id is shown. latestBuilder is shared between successive build calls and
 * those artwork callbacks.
 */
package app.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.support.v4.media.session.PlaybackStateCompat.ACTION_PAUSE
import android.support.v4.media.session.PlaybackStateCompat.ACTION_PLAY
import android.support.v4.media.session.PlaybackStateCompat.ACTION_SKIP_TO_NEXT
import android.support.v4.media.session.PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
import android.support.v4.media.session.PlaybackStateCompat.ACTION_STOP
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.media.session.MediaButtonReceiver.buildMediaButtonPendingIntent
import app.async.doAsync
import app.async.uiThread
import app.meows.media.MediaPlaybackService
import app.meows.model.Song
import app.meows.meows.MainActivity
import app.meows.meows.R
import com.squareup.picasso.Picasso

class MediaNotificationBuilder(private val mediaPlaybackService: MediaPlaybackService) {
    companion object {
        private val SIMPLE_NAME = MediaNotificationBuilder::class.java.simpleName
        private val LOG_TAG = MediaNotificationBuilder::class.java.simpleName
        /**
         * Channel id derived from the class's simple name; createChannel and every builder use it.
         */
        private val CHANNEL_ID = "$LOG_TAG.channel"
    }

    /** The builder of the notification posted last; an older one's artwork comes too late to post. */
    private var latestBuilder: NotificationCompat.Builder? = null

    val notificationManager = mediaPlaybackService.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Creating an instance cancels every notification this app has posted, so a new builder starts
     * with none shown.
     */
    init {
        notificationManager.cancelAll()
    }

    /**
     * The four actions are built once per instance and reused by every notification; each sends
     * its media-button action to the service.
     */
    private val playAction = NotificationCompat.Action(
        R.drawable.baseline_play_arrow_24,
        mediaPlaybackService.getString(R.string.play),
        buildMediaButtonPendingIntent(mediaPlaybackService, ACTION_PLAY)
    )
    private val pauseAction = NotificationCompat.Action(
        R.drawable.baseline_pause_24,
        mediaPlaybackService.getString(R.string.pause),
        buildMediaButtonPendingIntent(mediaPlaybackService, ACTION_PAUSE)
    )
    private val previousAction = NotificationCompat.Action(
        R.drawable.baseline_fast_rewind_24,
        mediaPlaybackService.getString(R.string.previous_track),
        buildMediaButtonPendingIntent(mediaPlaybackService, ACTION_SKIP_TO_PREVIOUS)
    )
    private val nextAction = NotificationCompat.Action(
        R.drawable.baseline_fast_forward_24,
        mediaPlaybackService.getString(R.string.next_track),
        buildMediaButtonPendingIntent(mediaPlaybackService, ACTION_SKIP_TO_NEXT)
    )

    private fun buildNotification(song: Song, token: MediaSessionCompat.Token, state: Int, startTime: Long) : NotificationCompat.Builder {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel()
        }
        // Buffering counts as playing here, so the pause action shows while loading, but the
        // chronometer below is kept for STATE_PLAYING only.
        val isPlaying = (state == PlaybackStateCompat.STATE_PLAYING) or
                (state == PlaybackStateCompat.STATE_BUFFERING)
        // Compact view indices 0, 1 and 2 refer to the order of the addAction calls below:
        // previous, play or pause, next. The large icon starts empty until the artwork load fills
        // it.
        val builder = NotificationCompat.Builder(mediaPlaybackService, CHANNEL_ID)
            .setStyle(androidx.media.app.NotificationCompat.MediaStyle()
                .setMediaSession(token)
                .setShowActionsInCompactView(0, 1, 2)
                .setShowCancelButton(true)
                .setCancelButtonIntent(buildMediaButtonPendingIntent(mediaPlaybackService, ACTION_STOP))
            )
            .setColor(ContextCompat.getColor(mediaPlaybackService, R.color.colorAccent))
            .setSmallIcon(R.drawable.baseline_music_note_24)
            .setContentIntent(createContentIntent())
            .setContentTitle(song.title)
            .setContentText(song.artist)
            .setLargeIcon(null)
            .setDeleteIntent(buildMediaButtonPendingIntent(mediaPlaybackService, ACTION_STOP))
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)

        // startTime is subtracted from the current time in milliseconds, so it acts as elapsed
        // playback time; for example, 30000 puts when 30 s back and the chronometer starts at
        // 0:30. A value of -1 means no known start.
        if ((state == PlaybackStateCompat.STATE_PLAYING) and (startTime != -1L)) {
            builder.setWhen(System.currentTimeMillis() - startTime)
            builder.setOngoing(true)
            builder.setUsesChronometer(true)
        } else {
            // Paused, buffering or no start time: no timestamp or chronometer, and not ongoing, so
            // the user can swipe it away, which fires the stop delete intent.
            builder.setWhen(0)
            builder.setOngoing(false)
            builder.setUsesChronometer(false)
        }

        // These three addAction calls must stay in this order to match the compact view indices
        // set above.
        builder.addAction(previousAction)

        if (isPlaying) {
            builder.addAction(pauseAction)
        } else {
            builder.addAction(playAction)
        }

        builder.addAction(nextAction)

        // Loads the artwork in the background and re-posts the notification with it
        latestBuilder = builder
        // doAsync holds this object only weakly, and uiThread skips the update once it is
        // collected. Picasso's get() blocks, so it runs on the background pool; a failed load
        // throws into doAsync's default handler, which prints the stack trace and leaves the
        // notification without artwork.
        doAsync {
            Picasso.get().load(song.artworkUrl).get().let { bitmap ->
                uiThread {
                    // The bitmap is stored on the builder even when the check below skips the
                    // repost.
                    builder.setLargeIcon(bitmap)
                    // Reposting under fixed id 412 replaces the notification shown under that id,
                    // so only the newest notification, while it is still shown, gets its artwork.
                    if (builder === latestBuilder && notificationManager.activeNotifications.any { it.id == 412 }) {
                        notificationManager.notify(412, builder.build())
                    }
                }
            }
        }
        // Returned before the artwork arrives, so the first posted notification has no large icon.
        return builder
    }

    private fun createChannel() {
        // Only creates a missing channel; once it exists, Android keeps its settings, so editing
        // these values does not change an existing channel.
        if (notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
            val notificationChannel = NotificationChannel(CHANNEL_ID, "MediaSession", NotificationManager.IMPORTANCE_LOW).apply {
                description = "MediaSession and MediaPlayer"
                enableLights(true)
                lightColor = Color.RED
                enableVibration(true)
                vibrationPattern = longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)
            }

            notificationManager.createNotificationChannel(notificationChannel)
        }
    }

    private fun createContentIntent(): PendingIntent {
        val openUI = Intent(mediaPlaybackService, MainActivity::class.java)
        // SINGLE_TOP reuses MainActivity when it is already on top instead of stacking another
        // copy.
        openUI.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        // CANCEL_CURRENT drops any earlier matching pending intent, so each notification gets a
        // fresh one.
        return PendingIntent.getActivity(mediaPlaybackService, 501, openUI, PendingIntent.FLAG_CANCEL_CURRENT)
    }

    /**
     * Each call also ensures the channel, replaces latestBuilder and starts another artwork load.
     */
    fun build(song: Song, token: MediaSessionCompat.Token, state: Int, startTime: Long): Notification {
        return buildNotification(song, token, state, startTime).build()
    }
}
