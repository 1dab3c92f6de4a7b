package store

import app.meows.model.Song
import io.flutter.plugin.common.EventChannel

/**
 * What the activity and the playback service share: the songs of the current queue, the song
 * playing and the front end's event sink.
 */
object PlaybackStore {
    @Volatile
    var queue: List<Song>? = null

    @Volatile
    var current: Song? = null

    @Volatile
    var eventSink: EventChannel.EventSink? = null
}
