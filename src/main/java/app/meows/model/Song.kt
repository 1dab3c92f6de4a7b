/*
 * Carries one queue song from the front end and builds its MediaMetadataCompat once, at
 * construction. As a Parcelable it writes the six strings and then the duration, and CREATOR reads
 * them back in that order through the primary constructor.
 */
package app.meows.model

import android.os.Parcel
import android.os.Parcelable
import android.support.v4.media.MediaMetadataCompat

/**
 * A song of the queue as the front end describes it; its metadata is what the session and the
 * browse tree show.
 */
class Song(
    val id: String,
    val title: String,
    val artist: String,
    val album: String,
    val artworkUrlSmall: String,
    val artworkUrl: String,
    val duration: Int
) : Parcelable {
    /**
     * This is built in the initializer from val properties, so it never needs rebuilding. The Int
     * duration is widened to Long for the duration key.
     */
    val metadata: MediaMetadataCompat = MediaMetadataCompat.Builder()
        .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, id)
        .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
        .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
        .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, album)
        .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, artworkUrlSmall)
        .putString(MediaMetadataCompat.METADATA_KEY_ART_URI, artworkUrl)
        .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration.toLong())
        .build()

    fun toMediaMetadata() = metadata

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        listOf(id, title, artist, album, artworkUrlSmall, artworkUrl).forEach { dest.writeString(it) }
        dest.writeInt(duration)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Song> {
            // Kotlin evaluates arguments left to right, so the reads follow the write order. Each
            // !! throws NullPointerException if a string came back null.
            override fun createFromParcel(source: Parcel) = Song(source.readString()!!, source.readString()!!,
                source.readString()!!, source.readString()!!, source.readString()!!, source.readString()!!, source.readInt())

            override fun newArray(size: Int) = arrayOfNulls<Song>(size)
        }
    }
}
