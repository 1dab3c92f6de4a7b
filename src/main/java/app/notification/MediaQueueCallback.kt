/*
 * Acts as the media session callback: it keeps an ordered queue with a selected index, turns
 * transport controls into Player calls and answers custom commands through ResultReceiver codes.
 * It owns the MediaSessionCompat and registers itself as that session's callback, so controller
 * calls land in the overrides. The shared state is queue, queueIndex, currentTrack, shuffle and
 * queueIdentifier. A null currentTrack means the next onPlay must prepare the player from the
 * queue, which is why skips clear it first. After each queue change, updateSessionQueue publishes
 * only a window around the selection.
 */
package app.notification

import android.content.Context
import android.os.Bundle
import android.os.ResultReceiver
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.MediaSessionCompat.Callback
import android.support.v4.media.session.MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
import android.support.v4.media.session.MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS
import android.support.v4.media.session.MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS
import android.support.v4.media.session.MediaSessionCompat.QueueItem
import android.support.v4.media.session.PlaybackStateCompat
import android.support.v4.media.session.PlaybackStateCompat.STATE_NONE
import app.meows.media.MediaLibrary
import app.meows.model.Song
import app.playback.Player
import com.apple.android.music.playback.queue.CatalogPlaybackQueueItemProvider

class MediaQueueCallback(context: Context, private val player: Player,
    private val mediaLibrary: MediaLibrary) : Callback() {
    companion object {
        private val TAG = MediaQueueCallback::class.java.simpleName
        private val CLASS_NAME = MediaQueueCallback::class.java.canonicalName

        /**
         * These two names are public so controllers can send the queue reset; the other commands
         * and extras are matched only by their string value.
         */
        val COMMAND_SWAP_QUEUE = "$CLASS_NAME.command_swap_queue"
        private val COMMAND_GET_TRACK = "$CLASS_NAME.command_get_track"
        private val COMMAND_CURRENT_TRACK = "$CLASS_NAME.command_current_track"
        private val COMMAND_CURRENT_TRACK_ELAPSED_TIME = "$CLASS_NAME.command_current_track_elapsed_time"
        private val COMMAND_FAVORITES_PLAYLIST_ID = "$CLASS_NAME.command_favorites_playlist_id"
        private val COMMAND_STOP = "$CLASS_NAME.command_stop"

        val EXTRA_QUEUE_IDENTIFIER = "$CLASS_NAME.extra_queue_identifier"
        private val EXTRA_CURRENT_TRACK_ELAPSED_TIME = "$CLASS_NAME.extra_current_track_elapsed_time"
        private val EXTRA_CURRENT_TRACK = "$CLASS_NAME.extra_current_track"
        private val EXTRA_TRACK_ID = "$CLASS_NAME.extra_track_id"
        private val EXTRA_CURRENT_PLAYLIST_ID = "$CLASS_NAME.extra_current_playlist_id"

        private val EXTRA_TRACK = "$CLASS_NAME.extra_track"
        private val EXTRA_TRACK_ALIAS = "$CLASS_NAME.extra_track"

        // Bitmask of the playback actions available in each player state
        private fun computeActionsFor(player: Player): Long {
            // Any state other than 0, 1 or 2 gets the fallback mask.
            return when (player.playbackState) {
                0 -> 52L
                1 -> 50L
                2 -> 53L
                else -> 48L
            }
        }
    }

    /**
     * The full queue; the session is only given a window of it.
     */
    private val queue = mutableListOf<QueueItem>()
    /**
     * Selected position in queue, or -1 when nothing is selected or the queue is empty.
     */
    private var queueIndex = -1
    /**
     * Declared before mediaSession because that initializer reads this builder; property
     * initializers run in declaration order, so moving it below would hand the session a null
     * builder.
     */
    private val playbackStateBuilder = PlaybackStateCompat.Builder().apply {
        setActions(PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PLAY_PAUSE)
    }
    /**
     * Identifier from the last COMMAND_SWAP_QUEUE; sending the same one again keeps the queue.
     */
    private var queueIdentifier = ""
    /**
     * Null means the next onPlay prepares the player from the queue rather than resuming.
     */
    private var currentTrack: Song? = null
    private var shuffle = false
    /**
     * Registering this object as the callback routes controllers' transport and queue commands
     * into the overrides below.
     */
    private val mediaSession = MediaSessionCompat(context, TAG).apply {
        setFlags(FLAG_HANDLES_MEDIA_BUTTONS or FLAG_HANDLES_TRANSPORT_CONTROLS or FLAG_HANDLES_QUEUE_COMMANDS)
        setPlaybackState(playbackStateBuilder.build())
        setCallback(this@MediaQueueCallback)
    }

    private val isQueueEmpty get() = !hasQueueItems
    private val hasQueueItems get() = queue.isNotEmpty()
    /** Whether the session's queue holds a song after the one with this id. */
    fun hasItemAfter(id: String) = queue.indexOfFirst { it.description.mediaId == id } in 0 until queue.size - 1

    /**
     * Prefers the player's current item id and falls back to the song last looked up from the
     * library.
     */
    val currentTrackId get() = player.currentItemId ?: currentTrack?.id
    val sessionToken: MediaSessionCompat.Token get() = mediaSession.sessionToken

    /**
     * Nothing else in this class releases the session, so the owner must call this when done.
     */
    fun release() {
        mediaSession.release()
    }

    /**
     * Reports the player's position and speed, uses its duration as the buffered position, and
     * keeps the session active for any state but STATE_NONE.
     */
    fun updatePlaybackState(state: Int) {
        playbackStateBuilder.setState(state, player.position, player.playbackSpeed)
        playbackStateBuilder.setBufferedPosition(player.duration)
        playbackStateBuilder.setActions(computeActionsFor(player))
        mediaSession.setPlaybackState(playbackStateBuilder.build())
        mediaSession.isActive = state != STATE_NONE
    }

    /**
     * A null song or id changes nothing; a song missing from the queue sets queueIndex to -1 but
     * still becomes currentTrack.
     */
    fun selectTrack(song: Song?) {
        song ?: return
        val trackId = song.id ?: return

        queueIndex = queue.indexOfFirst { it.description.mediaId == trackId }
        currentTrack = mediaLibrary.getSongById(trackId)

        updateSessionQueue()
    }

    override fun onAddQueueItem(description: MediaDescriptionCompat?) {
        description ?: return

        // The item id is taken from the description's hash code. The first added item becomes
        // selected, and later additions keep the current selection.
        queue.add(QueueItem(description, description.hashCode().toLong()))
        queueIndex = if (queueIndex == -1) 0 else queueIndex

        updateSessionQueue()
    }

    override fun onCommand(command: String?, extras: Bundle?, cb: ResultReceiver?) {
        // An empty or changed identifier clears queue, selection and current track and replies 1;
        // the same identifier keeps the queue and replies 6. Both paths turn shuffle off and store
        // the identifier.
        if (command == COMMAND_SWAP_QUEUE) {
            val identifier = extras?.getString(EXTRA_QUEUE_IDENTIFIER, "").orEmpty()

            if (identifier.isEmpty() or (identifier != queueIdentifier)) {
                queue.clear()
                mediaSession.setQueue(queue)
                queueIndex = -1
                currentTrack = null
                cb?.send(1, null)
            } else {
                cb?.send(6, null)
            }

            shuffle = false
            queueIdentifier = identifier
        } else if (command == COMMAND_CURRENT_TRACK_ELAPSED_TIME) {
            val bundle = Bundle()
            bundle.putLong(EXTRA_CURRENT_TRACK_ELAPSED_TIME, player.position)
            cb?.send(2, bundle)
        } else if (command == COMMAND_CURRENT_TRACK) {
            val bundle = Bundle()
            bundle.putParcelable(EXTRA_CURRENT_TRACK, currentTrack)
            bundle.putString(EXTRA_CURRENT_PLAYLIST_ID, queueIdentifier)
            cb?.send(3, bundle)
        } else if (command == COMMAND_GET_TRACK) {
            // Without extras no reply is sent; without a track id the reply is 0 with no data.
            if (extras != null) {
                val trackId = extras.getString(EXTRA_TRACK_ID, null)

                if (trackId != null) {
                    val bundle = Bundle()
                    val track = mediaLibrary.getSongById(trackId)
                    bundle.putParcelable(EXTRA_TRACK, track)
                    cb?.send(4, bundle)
                } else {
                    cb?.send(0, null)
                }
            }

        } else if (command == COMMAND_STOP) {
            onStop()
            cb?.send(6, null)
        }
    }

    override fun onPause() {
        player.pause()
    }

    override fun onPlay() {
        // With an empty queue, play does nothing.
        if (isQueueEmpty) return

        // onPrepare loads the selected song into currentTrack and the session metadata; if the
        // song has metadata, the player is prepared with every queued media id, starting at
        // queueIndex.
        if (currentTrack == null) {
            onPrepare()

            currentTrack?.metadata?.let {
                player.prepare(CatalogPlaybackQueueItemProvider.Builder().apply {
                    setSubscriptionIds(1, *queue.map { it.description.mediaId }.toTypedArray())
                    setStartIndex(queueIndex)
                }.build(), true)
            }
        } else {
            player.play()
        }
    }

    override fun onPlayFromMediaId(mediaId: String?, extras: Bundle?) {
        // An id not in the queue gives -1, so onPrepare returns early and onPlay starts nothing.
        queueIndex = queue.indexOfFirst { it.description.mediaId == mediaId }
        currentTrack = null
        onPlay()
    }

    override fun onRemoveQueueItem(description: MediaDescriptionCompat?) {
        description ?: return

        val index = queue.indexOfFirst { it.description.mediaId == description.mediaId }
        if (index < 0) return

        // Example: queue a, b, c with index 2; removing a gives 1 (still c); removing c leaves
        // size 2, so 1 (b); with index 1, removing b keeps 1, now c.
        queue.removeAt(index)
        // The selection stays on its item, or moves to the new last item when it was the last.
        queueIndex = if (queue.isEmpty()) -1 else if (index < queueIndex || queueIndex == queue.size) queueIndex - 1 else queueIndex

        updateSessionQueue()
    }

    override fun onSeekTo(pos: Long) {
        player.seekTo(pos)
    }

    /**
     * Set on both player and session so controllers read back the same mode.
     */
    override fun onSetRepeatMode(repeatMode: Int) {
        player.setRepeatMode(repeatMode)
        mediaSession.setRepeatMode(repeatMode)
    }

    override fun onSetShuffleMode(shuffleMode: Int) {
        // Any nonzero mode turns shuffle on; the session's shuffle mode is not updated.
        shuffle = shuffleMode != 0
    }

    override fun onSkipToNext() {
        // Shuffle picks any index at random, possibly the current one. Otherwise the index moves
        // forward but stops at the last item: with 4 items and index 3, ++ gives 4, which is not
        // below 4, so it stays 3. An empty queue ends at -1.
        queueIndex = when {
            shuffle && hasQueueItems -> (0 until queue.size).random()
            ++queueIndex < queue.size -> queueIndex
            else -> queue.size - 1
        }
        currentTrack = null
        onPlay()
    }

    override fun onSkipToPrevious() {
        // Only a position under 5000 moves back; later, the index stays and the same item restarts
        // through the re-prepare. Example: 3 becomes 2, while 1 and 0 both become 0.
        if (player.position < 5000) {
            queueIndex = when {
                shuffle && hasQueueItems -> (0 until queue.size).random()
                --queueIndex > 0 -> queueIndex
                else -> 0
            }
        }
        currentTrack = null
        onPlay()
    }

    /**
     * Stops playback and deactivates the session, but keeps the queue and selection.
     */
    override fun onStop() {
        player.stop()
        mediaSession.isActive = false
    }

    override fun onPrepare() {
        // No selection or an empty queue leaves currentTrack unchanged; otherwise the session is
        // activated only if it is not already active.
        if ((queueIndex < 0) or isQueueEmpty) return
        queue[queueIndex].description.mediaId?.let {
            currentTrack = mediaLibrary.getSongById(it)
            mediaSession.setMetadata(currentTrack?.metadata)
            if (!mediaSession.isActive) {
                mediaSession.isActive = true
            }
        }
    }

    /**
     * Shuffle publishes just the selected item, or nothing when index is -1. Otherwise it
     * publishes up to five items before the selection and four after: index 7 of 20 gives items 2
     * through 11, and index -1 gives the first four.
     */
    private fun updateSessionQueue() = if (shuffle) {
        mediaSession.setQueue(queue.subList(maxOf(0, queueIndex), queueIndex + 1))
    } else {
        val startIndex = maxOf(0, queueIndex - 5)
        val endIndex = minOf(queue.size, queueIndex + 5)
        mediaSession.setQueue(queue.subList(startIndex, endIndex))
    }
}
