/*
 * Connects a Flutter front end to native playback and sign-in. Dart calls arrive on the
 * "meows.app/music" method channel, and a stream listener on "meows.app/player" hands its sink to
 * PlaybackStore so events can be pushed to Dart. Token requests start an authorization activity
 * whose reply lands in onActivityResult, which keeps the token and saves it with the developer
 * token in AuthPreferences. A "play" call turns Dart song maps into Song objects, resets the
 * player session stamp, then empties and refills the media session queue once the controller
 * answers. Transport calls go straight to MusicPlayer's controls, while position, state and
 * duration read the controller that the first "play" stores.
 */
package app.meows.meows

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.ResultReceiver
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import app.meows.media.MusicPlayer
import app.prefs.AuthPreferences
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import java.util.Calendar
import app.meows.model.Song
import app.async.doAsync
import app.notification.MediaQueueCallback
import store.PlaybackStore
import v2.b_2
import v2.c_2

/**
 * The activity holds all channel state in its own fields, and every handler below reads and writes
 * them, so they persist only as long as this activity instance does.
 */
class MainActivity: FlutterActivity() {
    /**
     * Set in configureFlutterEngine. launchAuthorization and onActivityResult dereference it with
     * !!, so both depend on the engine having been configured first.
     */
    private var authService: c_2? = null
    /**
     * Stays null until onActivityResult reads a successful response. "fetchUserToken" launches
     * sign-in only while it is null.
     */
    private var userToken: String? = null
    private var developerToken:String? = null
    /**
     * Gets "error" and "code" entries only on a failed sign-in. "getLoginRes" sends it to Dart as
     * is, so an empty map means no error has been recorded since the last launch.
     */
    private var loginResult: MutableMap<String, String> = HashMap()

    private var player: MusicPlayer? = null
    /**
     * Identifies the current player session. initPlayer sets it from the clock, and "play"
     * releases the previous stamp and sends the new one as the queue identifier.
     */
    private var playStamp: String? = null
    private var playerReady = false
    /**
     * Assigned only inside the asynchronous part of "play", so seekTo, position, state and
     * duration calls see null until a play has reached the controller.
     */
    private var mediaController: MediaControllerCompat? = null

    private fun launchAuthorization() {

        // A fresh map on each launch clears any error left by an earlier attempt.
        loginResult = HashMap()
        val suppliedExtras = HashMap<String, String>()

        suppliedExtras["ct"] = "android"
        suppliedExtras["at"] = "AFFILIATE_TOKEN"
        suppliedExtras["referrer"] = "utm_source=https%3A%2F%2Fitunes.apple.com%2Fsubscribe%3Fapp%3Dmusic%26at%3DAFFILIATE_TOKEN"
        suppliedExtras["utm_source"] = "https%3A%2F%2Fitunes.apple.com%2Fsubscribe%3Fapp%3Dmusic%26at%3DAFFILIATE_TOKEN"

        Log.v("Info", "developer = " + developerToken)
        // Assigning intent replaces the activity's own getIntent() value with the built request,
        // which is then started below.
        intent = authService!!.a(developerToken)
            .d(false)
            .e("To play the full song, connect Tunelet.example to Apple Music.")
            .c(suppliedExtras)
            .b("007")
            .a()
        Log.e("MainActivity", intent.toString())
        // onActivityResult matches request code 3456 to recognise this reply. Changing one without
        // the other sends the result to the superclass instead.
        startActivityForResult(intent, 3456)
    }

    private fun initPlayer() {

        // Reuses the player made in configureFlutterEngine when one exists, so initialize() runs
        // again on that same instance.
        if (player == null) {
            player = MusicPlayer(this)
        }

        player?.initialize()

        // Marked ready before the stamp is written, so once this method returns, playerReady and
        // playStamp are set together.
        playerReady = true

        // Blocks the calling thread for 200 ms before the stamp is taken.
        Thread.sleep(200)
        // The stamp is the current time as text, so two calls that fall within the same second of
        // that text form yield equal stamps.
        playStamp = Calendar.getInstance().time.toString()

        // playStamp was assigned on the line above, so the !! cannot fail here.
        player?.updateStamp(playStamp!!)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    {
        Log.e("MainActivity", "onActivityResult my code: $requestCode, data = $data")

        // Only request code 3456 is handled here. Any other code goes to FlutterActivity's own
        // handling.
        when (requestCode) {
            3456 -> {

                val loginResponse = authService!!.b(data)
                // When c() on the response is false, the value of b() is kept as userToken. Both
                // tokens are then written to AuthPreferences so they outlive this activity.
                if (!loginResponse.c())
                {
                    userToken = loginResponse.b();

                    AuthPreferences.getInstance(applicationContext).setUserToken(userToken);
                    AuthPreferences.getInstance(applicationContext).setDeveloperToken(developerToken);

                }
                else
                {
                    // On this branch a() yields the object whose s() code is checked. Code 4
                    // records nothing, so getLoginRes then returns an empty map.
                    val throwable =
                        loginResponse.a()
                    if (throwable.s() != 4)
                    {
                        loginResult["error"] = "Error getting token: $throwable"
                        loginResult["code"] = throwable.s().toString()

                    }
                }
            }
            else -> super.onActivityResult(requestCode, resultCode, data)


        }
    }


    /**
     * Registers plugins, creates the auth service and a fresh MusicPlayer, then installs both
     * channel handlers. Every Dart call depends on this having run.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    GeneratedPluginRegistrant.registerWith(flutterEngine)

        authService = b_2.a(applicationContext)

        player = MusicPlayer(this)

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "meows.app/music"
        ).let {
            // Every branch answers through result. An exception thrown while a branch runs, such
            // as a failed cast on the arguments, is caught below and sent to Dart as an error
            // reply.
            it.setMethodCallHandler { call, result ->
                try {
                    Log.v("Info", call.method)

                    when (call.method) {
                        "fetchUserToken" -> {
                            // A token kept from an earlier sign-in is returned without showing the
                            // sign-in screen again.
                            val token = userToken
                            if (token != null) {
                                result.success(token)
                            }
                            else {
                                // Expects a map with a "developer" entry. A missing entry becomes
                                // the text "null" through toString().
                                val args = call.arguments as HashMap<*, *>
                                developerToken = args["developer"].toString()
                                launchAuthorization()

                                // launchAuthorization only starts the activity, so this reply
                                // carries whatever userToken held before sign-in finished.
                                // tryGetUserToken and getLoginRes let Dart read the outcome later.
                                result.success(userToken)
                            }
                        }
                        "tryGetUserToken" -> {
                            result.success(userToken)
                        }
                        "getLoginRes" -> {
                            result.success(loginResult)

                        }
                        "init_player" -> {
                            // Guarded so repeated calls do not rerun initPlayer once a session
                            // exists. "play" restarts the session on its own, whatever this flag
                            // says.
                            if (!playerReady) {
                                initPlayer()
                            }
                            result.success("init_player")
                        }
                        "play" -> {
                            // Without an "ids" list, the call is answered and nothing is queued.
                            val ids = (call.arguments as HashMap<*,*>)["ids"] as List<*>?
                            if (ids == null) {
                                result.success("play")
                                return@setMethodCallHandler;
                            }
                            // "songs" is read with the same index as "ids", so it must hold at
                            // least as many entries. A shorter list throws, and the call ends in
                            // the error reply.
                            val songs = (call.arguments as HashMap<*,*>)["songs"] as List<HashMap<*,*>>
                            val shouldPlay = (call.arguments as HashMap<*,*>)["play"] == true

                            val mediaItemList = ArrayList<Song>()
                            for (i in ids.indices) {
                                val id = ids[i] as String
                                val attributes = songs[i].get("attributes") as HashMap<*, *>
                                val artwork = attributes["artwork"] as HashMap<*, *>
                                // The URL template's {w} and {h} are filled with pixel sizes for
                                // 48 and 128 density units. At density 2.0 these give 96 and 256,
                                // and toInt() truncates, so 48 at density 1.5 gives 72.
                                val artworkUrlSmall = artwork["url"].toString() // use smallest artwork first
                                    .replace("{w}", (48 * context.resources.displayMetrics.density).toInt().toString())
                                    .replace("{h}", (48 * context.resources.displayMetrics.density).toInt().toString())
                                val artworkUrl = artwork["url"].toString()
                                    .replace("{w}", (128 * context.resources.displayMetrics.density).toInt().toString())
                                    .replace("{h}", (128 * context.resources.displayMetrics.density).toInt().toString())

                                // "durationInMillis" must arrive as an Int. The standard message
                                // codec delivers values too large for 32 bits as Long, and the
                                // cast would then throw.
                                val mediaItem = Song(
                                    id,
                                    attributes["name"].toString(),
                                    attributes["artistName"].toString(),
                                    attributes["albumName"].toString(),

                                    artworkUrlSmall,
                                    artworkUrl,
                                    attributes["durationInMillis"] as Int
                                )

                                mediaItemList.add(mediaItem)
                            }

                            val maxPlayItems = 200
                            val minQueueItems = 2

                            // Caps the stored queue at 200 songs. With 250 songs
                            // PlaybackStore.queue holds the first 200; with 5 songs it holds all
                            // 5.
                            var prepareItemCount = if (mediaItemList.size > maxPlayItems)
                                maxPlayItems
                            else
                                mediaItemList.size

                            // The first min(size, 2) songs are queued before playback starts and
                            // the rest afterwards. For 5 songs that is 2 now and 3 later.
                            var minItemCount = if (mediaItemList.size > minQueueItems)
                                minQueueItems
                            else
                                mediaItemList.size

                            // Declared as vars so the result callback below can replace them.
                            var prepareItems: List<Song> = ArrayList()
                            var nextItems: List<Song> = ArrayList()

                            PlaybackStore.queue = mediaItemList.subList(0,
                                prepareItemCount
                            )

                            // initPlayer sets playerReady before playStamp, so this condition
                            // holds on every call: any stored stamp is released, and initPlayer
                            // makes a new one.
                            if (playerReady || playStamp == null) {
                                if (playStamp != null) {
                                    player?.releaseStamp(playStamp!!)
                                }
                                initPlayer()
                            }

                            if (playStamp == null) {
                                initPlayer()
                            }

                            // The controller work runs inside doAsync, and the reply further down
                            // is sent without waiting for it. The controller is stored on the
                            // activity for the status calls below.
                            doAsync { player?.let { musicPlayer -> musicPlayer.mediaController()?.also { mediaController ->
                                this@MainActivity.mediaController = mediaController
                                val bundle = Bundle()
                                // Tags the swap command with the new stamp, which ties the queue
                                // to this player session.
                                bundle.putString(MediaQueueCallback.EXTRA_QUEUE_IDENTIFIER, playStamp!!)
                                mediaController.sendCommand(
                                    MediaQueueCallback.COMMAND_SWAP_QUEUE,
                                    bundle,
                                    object : ResultReceiver(null) {
                                        // Runs when the session answers COMMAND_SWAP_QUEUE. The
                                        // ResultReceiver has no Handler, so delivery is not bound
                                        // to the main thread.
                                        override fun onReceiveResult(resultCode: Int, resultData: Bundle?) { // removes all items from the queue
                                            // The current queue is emptied first, so items from an
                                            // earlier play never mix with the new list.
                                            for (item in mediaController.queue) {
                                                mediaController.removeQueueItem(item.description)
                                            }

                                            // Only result code 1 loads the first batch and fills
                                            // nextItems. With any other code the queue stays
                                            // empty, and only the first song is sent to
                                            // playFromMediaId below.
                                            if (resultCode == 1) {
                                                if (mediaItemList == null || mediaItemList.isEmpty()) {

                                                    // An empty list with resultCode 1 returns here,
                                                    // before its first song is read below.
                                                    return;
                                                }
                                                // For 1 song minItemCount is 1 and nextItems stays
                                                // empty. For 5 songs, prepareItems is songs 0–1 and
                                                // nextItems is songs 2–4. nextItems runs to the end
                                                // of mediaItemList, not to the 200 cap.
                                                prepareItems = mediaItemList.subList(0, minItemCount)

                                                if (mediaItemList.size > minItemCount) {
                                                    nextItems = mediaItemList.subList(minItemCount, mediaItemList.size)
                                                }

                                                for (mediaItem in prepareItems) {
                                                    // rebuild a playable MediaItem from the song's metadata
                                                    val mediaMetadata = mediaItem.toMediaMetadata()
                                                    // Each Song becomes metadata and is wrapped as a
                                                    // playable item only to obtain the
                                                    // MediaDescriptionCompat that addQueueItem takes.
                                                    val mediaItemNew = MediaBrowserCompat.MediaItem(mediaMetadata.description,
                                                        MediaBrowserCompat.MediaItem.FLAG_PLAYABLE)

                                                    mediaController.addQueueItem(mediaItemNew.description).also {

                                                    }
                                                }
                                                mediaController.transportControls?.prepare()
                                            }
                                            // prepare() is called here whatever the result code,
                                            // so it also runs when the branch above was skipped.
                                            mediaController.transportControls?.prepare()

                                            // An empty list stops here before any play command is
                                            // sent, so shouldPlay has no effect then.
                                            var mediaMetadata: Song? = if (mediaItemList != null) mediaItemList.firstOrNull() else null
                                            mediaMetadata = mediaMetadata ?: return
                                            val item = MediaBrowserCompat.MediaItem(mediaMetadata.toMediaMetadata().description,
                                                MediaBrowserCompat.MediaItem.FLAG_PLAYABLE)

                                            // Shuffle mode is set to 0 on every play, before the
                                            // first song is requested.
                                            musicPlayer.transportControls()?.setShuffleMode(0)
                                            if (shouldPlay) {
                                                // Starts the first song by its media id, then sends
                                                // play() as well.
                                                musicPlayer.transportControls()?.playFromMediaId(item.mediaId, null)
                                                musicPlayer.transportControls()?.play()
                                            }

                                            // The remaining songs are appended only after playback
                                            // was requested, and prepare() runs once more for
                                            // them.
                                            if (!nextItems.isEmpty()) {
                                                for (mediaItem in nextItems) {
                                                    val mediaMetadata = mediaItem.toMediaMetadata()
                                                    val mediaItemNew =
                                                        MediaBrowserCompat.MediaItem(
                                                            mediaMetadata.description,
                                                            MediaBrowserCompat.MediaItem.FLAG_PLAYABLE)
                                                    mediaController.addQueueItem(mediaItemNew.description).also {

                                                    }
                                                }

                                                mediaController.transportControls?.prepare()
                                            }
                                        }
                                    })
                            }}}

                            // Answers at once, while the queue is still filled later by the
                            // callback above.
                            result.success("play")


                        }
                        "addPlay" -> {
                            val ids = (call.arguments as HashMap<*,*>)["ids"] as List<*>?

                            result.success("addPlay")
                        }
                        "pause" -> {
                            player?.transportControls()?.pause()
                            result.success("pause")
                        }
                        "stop" -> {
                            // "stop" sends pause, the same as "pause", so the session is left
                            // paused rather than stopped.
                            player?.transportControls()?.pause()
                            result.success("stop")
                        }
                        "resume" -> {
                            player?.transportControls()?.play()
                            result.success("resume")
                        }
                        "forward" -> {
                            player?.transportControls()?.skipToNext()
                            result.success("forward")
                        }
                        "previous" -> {
                            player?.transportControls()?.skipToPrevious()
                            result.success("previous")
                        }
                        "nowPlayingInfo" -> {
                            // PlaybackStore.current is set outside this class. When it is null,
                            // Dart receives null.
                            val mediaMetadata = PlaybackStore.current?.toMediaMetadata()
                            if (mediaMetadata != null) {
                                // getString returns null for keys the metadata lacks, so any entry
                                // of the reply map can be null.
                                val id = mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)
                                val url = mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI)
                                val title = mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE)
                                val artist = mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST)
                                val rating = mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_USER_RATING)
                                val artwork = mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_ART_URI)
                                val albumTitle = mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM)
                                val isCloudItem = mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_DOWNLOAD_STATUS)
                                val releaseDate = mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_DATE)

                                result.success( mutableMapOf(
                                    "id" to id,
                                    "url" to url,
                                    "title" to title,
                                    "artist" to artist,
                                    "rating" to rating,
                                    "artwork" to artwork,
                                    "albumTitle" to albumTitle,
                                    "isCloudItem" to isCloudItem,
                                    "releaseDate" to releaseDate
                                ))
                            }
                            else {
                                result.success(null)
                            }
                        }
                        "seekTo" -> {
                            // "seconds" must be a Double. toLong() drops the fraction before
                            // scaling, so 12.7 seconds seeks to 12000 ms. Before the first play
                            // has stored mediaController, nothing is sent, yet the reply still
                            // goes out.
                            val position = (call.arguments as HashMap<*, *>)["seconds"] as Double
                            if (mediaController?.transportControls != null) {
                                mediaController?.transportControls?.seekTo(position.toLong() * 1000)
                            }
                            result.success("seekToOffset")
                        }
                        "setRepeat" -> {
                            val mode = (call.arguments as HashMap<*, *>)["mode"]?.toString()
                            var repeatMode = PlaybackStateCompat.REPEAT_MODE_NONE
                            // Any mode string other than the three listed, including a missing
                            // one, maps to REPEAT_MODE_NONE.
                            repeatMode = when (mode) {
                                "repeatstate.none" -> PlaybackStateCompat.REPEAT_MODE_NONE
                                "repeatstate.one" -> PlaybackStateCompat.REPEAT_MODE_ONE
                                "repeatstate.all" -> PlaybackStateCompat.REPEAT_MODE_ALL
                                else -> PlaybackStateCompat.REPEAT_MODE_NONE
                            }
                            // Unlike seekTo, this goes through the player's own controller, so it
                            // does not wait for mediaController to be stored.
                            player?.mediaController()?.transportControls?.setRepeatMode(repeatMode)
                            result.success("setRepeat")
                        }
                        "getRepeatMode" -> {
                            // A null player or controller gives null, which falls to the
                            // "MPMusicRepeatModeDefault" reply, as does REPEAT_MODE_GROUP.
                            val repeatMode = player?.mediaController()?.repeatMode
                            when (repeatMode) {
                                PlaybackStateCompat.REPEAT_MODE_ALL -> result.success("MPMusicRepeatModeAll")
                                PlaybackStateCompat.REPEAT_MODE_NONE -> result.success("MPMusicRepeatModeNone")
                                PlaybackStateCompat.REPEAT_MODE_ONE -> result.success("MPMusicRepeatModeOne")
                                else -> result.success("MPMusicRepeatModeDefault")
                            }
                        }

                        "seekToOffset" -> {
                            result.success("seekTo")
                        }
                        "currentPlaybackPosition" -> {
                            // position is in milliseconds and is divided as a Long, so 65999 ms
                            // reports 65 seconds. No controller or no playback state reports 0.
                            val p = mediaController?.playbackState

                            if (p != null) {
                                result.success(p.position/1000)
                            }
                            else {

                                result.success(0)
                            }
                        }
                        "currentPlayerState" -> {
                            // Before the first "play", the state is reported as 0. Once there is a
                            // controller, p?.state replies null when p is null.
                            if (mediaController == null) {
                                result.success(0)
                            }
                            else {

                                val p = mediaController?.playbackState

                                result.success(p?.state)
                            }
                        }
                        "currentTrackDuration" -> {
                            val m = mediaController?.metadata
                            if (m != null) {
                                // getLong returns 0 when the duration key is missing. A duration
                                // of 215500 ms is reported as 215 seconds.
                                val duration = m.getLong(MediaMetadataCompat.METADATA_KEY_DURATION)
                                Log.v("MainActivity", "duration=" + duration / 1000L)
                                result.success(duration / 1000L)
                            }
                            else {
                                Log.v("MainActivity", "duration=0")
                                result.success(0)
                            }
                        }
                        "showAirPlay" -> {
                            result.success(0)
                        }
                        "openapp" -> {
                            // Opens the given URL with ACTION_VIEW. If no app handles it,
                            // startActivity throws and the catch below sends the error reply.
                            val appUrl = (call.arguments as HashMap<*, *>)["appUrl"]
                            val intent =
                                Intent(Intent.ACTION_VIEW)
                            intent.data = Uri.parse(appUrl?.toString())
                            startActivity(intent)
                            result.success(0)
                        }
                        "goTo" -> {
                            // moveIndex must be an Int. The while loop runs moveIndex + 1 times
                            // because i-- tests the old value: for 2 it tests 2, 1 and 0, then
                            // stops at -1, giving three skipToPrevious calls followed by two
                            // skipToNext calls. A negative index sends neither.
                            val moveIndex =
                                (call.arguments as HashMap<*, *>)["moveIndex"] as Int
                            var i = moveIndex
                            // step back past the current position, then forward to the target index
                            if (moveIndex >= 0) {
                                while (i-- >= 0) {
                                    player?.transportControls()?.skipToPrevious()
                                }
                            }
                            for (j in 0 until moveIndex step 1) {
                                player?.transportControls()?.skipToNext()
                            }
                            result.success(0)
                        }
                        else -> result.notImplemented()

                    }
                }
                catch (e: Exception) {
                    Log.e("MainActivity", e.localizedMessage)
                    // The stack trace goes as the error details in text, which the codec can send.
                    result.error("MethodCallHandler error", e.message, Log.getStackTraceString(e))
                }
            }
        }

        try {
            // The stream handler is set inside its own try, so a failure here is only logged and
            // leaves the method channel above in place.
            EventChannel(
                flutterEngine.dartExecutor.binaryMessenger,
                "meows.app/player"
            ).setStreamHandler(object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                    Log.w("MainActivity", "adding listener")
                    // Only the latest listener's sink is kept, and events pushed through
                    // PlaybackStore go to that one.
                    PlaybackStore.eventSink = events
                }

                override fun onCancel(arguments: Any?) {
                    // Cancelling only logs, and PlaybackStore.eventSink keeps the old sink.
                    Log.w("TAG", "adding listener")
                }
            })
        } catch (e: Exception) {
            Log.e("MainActivity", e.localizedMessage)
        }
    }

    companion object
}
