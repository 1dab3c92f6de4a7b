package app.meows.media

import android.support.v4.media.MediaBrowserCompat
import android.util.Log
import androidx.media.MediaBrowserServiceCompat
import app.meows.model.Song
import java.util.TreeMap
import app.async.doAsync
import app.async.uiThread
import store.PlaybackStore

class MediaLibrary {
    @Volatile private var songsById = TreeMap<String, Song>()
    var lastParentId: String = "0"

    /** A song the map doesn't hold yet (the queue was just replaced) is looked up in a map rebuilt from the queue. */
    fun getSongById(mediaId: String) = songsById[mediaId] ?: buildSongMap().let { songsById[mediaId] }

    fun loadChildren(
        parentId: String, result: MediaBrowserServiceCompat.Result<MutableList<MediaBrowserCompat.MediaItem>>
    ) {
        Log.w(TAG, "loadMediaItems")
        // The items are built in the background and sent later from the UI thread.
        result.detach()
        // The map is rebuilt off the main thread on every request, and the results are sent back
        // on the UI thread.
        doAsync {
            buildSongMap()
            // Every song is flagged playable and none browsable. The parentId is not used, so
            // every parent gets the same list, ordered by song id.
            val collection = songsById.values.map { it.metadata }.map { MediaBrowserCompat.MediaItem(it.description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE) }
            uiThread {
                result.sendResult(collection.toMutableList())
            }
        }
    }

    private fun buildSongMap() {
        val songMap = TreeMap<String, Song>()
        // If the queue is null the new map is empty, which clears the library.
        PlaybackStore.queue?.forEach {
            val song = it as Song
            // Songs with the same id overwrite each other, so the last one wins.
            songMap[song.id] = song
        }
        // The whole map is swapped in at once, so readers see either the old map or the new one.
        songsById = songMap
    }

    companion object {
        private val TAG = MediaLibrary::class.java.simpleName
        private val className = MediaLibrary::class.java.canonicalName
        val rootId = "$className.root"
        private val topSongsRootId = "$className.top_songs_root"
        private val mediaRequestErrorId = "$className.media_request_error"
    }
}
