/*
 * Drives an ExoPlayer instance over a playback queue and relays what happens to registered player
 * listeners. The constructor creates an audio session and a fixed renderer array, then wires the
 * player, track selector, asset cache, request and download managers and the queue manager, and
 * registers itself with the player, queue, item source and caption collector. Player and queue
 * callbacks update shared state (current index, item id, window count, seekability, positions) and
 * post numbered messages to playbackHandler. handleMessage then fans each message out to every
 * PlayerListener on that handler's looper. Public controls either act on the prepared player or
 * store pending values that prepareCurrentItem applies at the next prepare, and resume positions
 * are saved through PlaybackStateStore on pause, stop and release and read back in reloadQueue.
 */
package app.weldetro;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;
import android.view.Surface;

import androidx.annotation.NonNull;

import app.cache.AssetCache;
import app.cache.AssetDownloadManager;
import app.drm.SavedEffects;
import app.media.model.DownloadableItem;
import app.media.model.DrmException;
import app.media.model.ExtendedException;
import app.media.model.InvalidResponseException;
import app.media.model.PlaybackException;
import app.media.model.StatusException;
import app.media.model.TrackInfo;
import app.media.util.MessageLongs;
import app.metadata.ItemData;
import app.metadata.ItemSource;
import app.playback.PlaybackFactory;
import app.player.media.AssetRequestManager;
import app.player.media.AssetSource;
import app.player.media.ConnectionSpeedTracker;
import app.player.media.FlavorSelector;
import app.player.media.PlaylistMediaSource;
import app.source.MediaSourceHolder;
import app.text.CaptionCollector;
import audio.session.AudioSessionManager;
import com.apple.android.music.playback.queue.PlaybackQueue;
import com.apple.android.music.playback.queue.PlaybackQueueManager;
import com.apple.android.music.playback.queue.PlaybackQueueItem;
import com.apple.android.music.playback.reporting.PlayActivityEventBuilder;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlayerMessage;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.audio.MediaCodecAudioRenderer;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import app.metadata.MetadataOutput;
import app.metadata.MetadataRenderer;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.text.TextRenderer;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.video.MediaCodecVideoRenderer;
import com.google.android.exoplayer2.video.VideoRendererEventListener;
import com.google.android.exoplayer2.video.VideoSize;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

final class PlaybackController implements Handler.Callback, AudioRendererEventListener, VideoRendererEventListener, Player.EventListener, PlaybackPlayer, AssetSource.ErrorListener, ItemSource.ItemSourceListener, CaptionCollector.Listener, PlaybackQueue.PlaybackQueueListener {

    /**
     * Codes must stay distinct. 0x11 is 17 and 0x12 is 18.
     */
    private static final int MSG_TRACKS_UPDATED = 16;
    private static final int MSG_DRM_ERROR = 19;
    private static final int MSG_SEEK_PREPARING = 14;
    private static final int MSG_ITEM_LOADED = 12;
    private static final int MSG_VIDEO_SIZE_CHANGED = 13;
    private static final int MSG_ITEM_STOPPED = 10;
    private static final int MSG_STATE_CHANGED = 1;
    private static final int MSG_INDEX_CHANGED = 4;
    private static final int MSG_REPEAT_MODE_CHANGED = 8;
    private static final int MSG_SHUFFLE_MODE_CHANGED = 9;
    private static final int MSG_SEEK_UPDATED = 15;
    /**
     * Posted when the player drops to idle straight after the ended state; its handleMessage case
     * calls playNext rather than notifying listeners.
     */
    private static final int MSG_TIME_DISCONTINUITY = 0x12;
    private static final int MSG_ITEM_MOVED = 7;
    /**
     * Unlike the other codes, this one is posted to listenerHandler, and setEventHandler removes
     * any still queued when the handler is replaced.
     */
    private static final int MSG_METADATA_RECEIVED = 0x11;
    private static final int MSG_SUBTITLES_CHANGED = 11;
    private static final int MSG_QUEUE_ITEMS_LOADED = 6;
    private static final int MSG_ERROR = 3;
    private static final int MSG_QUEUE_DURATION_CHANGED = 2;
    private static final int MSG_BUFFERING_CHANGED = 5;

    private final ItemSource itemSource;
    private final CaptionCollector captionCollector;

    private final Renderer[] renderers;
    /**
     * The environment supplies the context and is the key holder for saved positions in
     * PlaybackStateStore.
     */
    private final PlaybackEnvironment host;
    /**
     * Runs on the player's internal playback looper, so it can only be created after the player;
     * the queue manager receives it.
     */
    private final Handler eventHandler;
    /**
     * Uses the looper of the handler given to the constructor, with this object as callback, so
     * every listener message posted here is handled by handleMessage on that looper; the player is
     * built on the same looper.
     */
    private final Handler playbackHandler;
    private final UUID audioSessionUuid;
    /**
     * Sizes the PlayerMessage array in setVideoSurface, one slot per renderer of track type 2.
     */
    private final int videoRendererCount;
    private final int audioRendererCount;
    /**
     * A copy-on-write set, so handleMessage can iterate while listeners are added, and adding the
     * same listener twice keeps one entry.
     */
    private final Set<PlaybackPlayer.PlayerListener> listeners;
    private final DefaultTrackSelector trackSelector;
    private final ExoPlayer player;
    /**
     * Keeps text tracks in discovery order; the same set instance is posted to listeners and is
     * cleared and refilled in place on each update.
     */
    private final Set<TrackInfo> textTracks;
    private final PlaybackQueue queueManager;
    private final AssetSource mediaSourceHolder;
    private final ConnectionSpeedTracker bandwidthMeter;
    private final AssetCache assetCache;
    private final AssetRequestManager assetRequestManager;
    private final AssetDownloadManager downloadManager;
    private final PlaybackFactory playbackFactory;

    /**
     * Handed to each new PlaylistMediaSource in prepareCurrentItem, so a change takes effect at
     * the next prepare.
     */
    private WeldetroSettings errorListener;
    private PlaybackEventListener eventListener;
    private Handler listenerHandler;
    private Surface videoSurface;
    /**
     * The last error reported to listeners; onPlayerError skips a new error whose message equals
     * this one's.
     */
    private Exception lastError;
    /**
     * Entry at the current index, or null when no index is set; read by dispatchItemUpdate for the
     * item-stopped report.
     */
    private volatile app.media.model.PlaybackQueue currentItem;

    /**
     * Player window index last applied through setCurrentIndex, or -1 when none.
     */
    private volatile int currentIndex;
    /**
     * Window count of the player's timeline; 0 means nothing is prepared, and the position getters
     * and play use it for that test.
     */
    private volatile int queueSize;
    private volatile boolean isSeekable;
    private volatile boolean isDynamic;
    private volatile long currentItemId;
    /**
     * Raw ExoPlayer state, 1 idle, 2 buffering, 3 ready, 4 ended, as last seen in
     * onPlayerStateChanged.
     */
    private volatile int playbackState;
    private volatile boolean playWhenReady;
    /**
     * The last reported video width and height suppress repeat size messages in
     * onVideoSizeChanged.
     */
    private int lastVideoWidth;
    private int lastVideoHeight;
    /**
     * Play flag applied to the player by the next prepareCurrentItem, or by onIndexChanged with
     * reason 7.
     */
    private boolean pendingPlayWhenReady;
    private float lastPixelWidthHeightRatio;
    private float volume;
    /**
     * Position restored once by the next prepareCurrentItem and then reset to -1; set by stop and
     * reloadQueue.
     */
    private long resumePosition;
    /**
     * Position sent with the item-stopped message for the outgoing item; -1 means unknown and is
     * restored after each report.
     */
    private long lastKnownPosition;
    /**
     * seekFromPosition and seekToPosition form the pair sent with the seek-started and
     * seek-processed messages; -1 means no seek in flight.
     */
    private long seekFromPosition;
    private long seekToPosition;
    /**
     * A seek requested while nothing is prepared; prepareCurrentItem applies it, and it takes
     * precedence over resumePosition.
     */
    private long pendingSeekPosition;

    PlaybackController(@NonNull final PlaybackEnvironment environment, @NonNull final Handler handler) {
        WeldeTroInitializer.configure(environment.getContext());
        this.host = environment;
        this.listeners = new CopyOnWriteArraySet<>();
        this.itemSource = new ItemSource();
        this.captionCollector = new CaptionCollector();
        this.captionCollector.setListener(this);
        this.mediaSourceHolder = new MediaSourceHolder(environment, this);
        this.itemSource.setListener(this);
        // Messages posted to this handler run handleMessage on the constructor handler's looper.
        this.playbackHandler = new Handler(handler.getLooper(), this);
        // The audio session must exist before buildRenderers, which looks it up by this UUID to
        // create the first renderer.
        this.audioSessionUuid = AudioSessionManager.getInstance().createSession(SavedEffects.effectConfig(environment.getContext()), environment.getContext()).getUuid();
        this.renderers = buildRenderers(environment.getContext(), this.playbackHandler, this, this, this.itemSource, this.captionCollector, this.audioSessionUuid);
        this.audioRendererCount = countAudioRenderers(this.renderers);
        this.videoRendererCount = countVideoRenderers(this.renderers);
        this.trackSelector = new DefaultTrackSelector();
        // The player is bound to playbackHandler's looper, so its listener callbacks and those of
        // the renderers arrive on the same thread that dispatches listener messages.
        this.player = createPlayer(environment.getContext(), this.renderers, this.playbackHandler.getLooper(), this.trackSelector, new QueueLoadControl(this, environment));
        // Needs the player to exist, since it runs on the player's own playback looper.
        this.eventHandler = new Handler(this.player.getPlaybackLooper(), this);
        // Seeded from the player so the first onPlayerStateChanged compares against real values
        // instead of defaults.
        this.playWhenReady = this.player.getPlayWhenReady();
        this.playbackState = this.player.getPlaybackState();
        this.volume = 1.0f;
        // All four positions start at -1, meaning none pending.
        this.resumePosition = (this.seekToPosition = (this.pendingSeekPosition = (this.seekFromPosition = -1L)));
        this.videoSurface = null;
        this.lastVideoWidth = 0;
        this.lastVideoHeight = 0;
        this.lastPixelWidthHeightRatio = 0.0f;
        // Synchronized because updateTextTracks rebuilds it while listeners may read the same
        // instance.
        this.textTracks = Collections.synchronizedSet(new LinkedHashSet<>());
        this.currentIndex = -1;
        this.queueSize = 0;
        this.currentItemId = -1L;
        this.currentItem = null;
        this.isSeekable = false;
        this.isDynamic = false;
        this.pendingPlayWhenReady = false;
        this.lastKnownPosition = -1L;
        this.bandwidthMeter = new ConnectionSpeedTracker(environment.getContext());
        this.assetCache = new AssetCache(environment);
        this.assetRequestManager = new AssetRequestManager(environment, this.assetCache, new FlavorSelector(environment, this.bandwidthMeter), this.mediaSourceHolder, this);
        this.downloadManager = new AssetDownloadManager(this.assetCache);
        this.playbackFactory = new PlaybackFactory(environment, this.downloadManager, this.assetCache, this.bandwidthMeter);
        // The queue manager receives both the player-looper handler and the caller's handler.
        this.queueManager = new PlaybackQueueManager(environment, this.assetCache, this.eventHandler, handler);
        this.queueManager.addListener(this);
        this.itemSource.setListener((ItemSource.ItemSourceListener) this.queueManager);
        // Registered last, once every field is initialized, so player callbacks never see
        // half-built state.
        this.player.addListener(this);
    }

    /**
     * Prepares the player for the queue's current index. With index -1 it stops a non-idle player
     * and clears the index. Otherwise it clears timeline-derived values (onTimelineChanged fills
     * them again), applies the pending play flag and prepares a fresh PlaylistMediaSource. The
     * start point is chosen in order: pending seek, then resume position, then the default
     * position of the index when it is above 0; index 0 with neither needs no seek. The pending
     * seek is cleared on every path.
     */
    private void prepareCurrentItem() {
        final int count = this.queueManager.getCurrentIndex();
        // Sends a zero size with ratio 1 when the last reported size was non-zero, so listeners
        // see no video until the new item reports its own size.
        this.onVideoSizeChanged(0, 0, 0, 1.0F);
        if (count == -1) {
            this.currentItem = null;
            // State 1 is idle; an idle player has nothing to stop and its index is left as it is.
            if (this.playbackState != 1) {
                this.player.stop();
                this.updatePlaybackIndex(Timeline.EMPTY, -1);
            }
        } else {
            this.queueSize = 0;
            this.isSeekable = false;
            this.isDynamic = false;
            // Set before prepare, which reports its state change at once.
            this.player.setPlayWhenReady(this.pendingPlayWhenReady);
            this.player.prepare(new PlaylistMediaSource(this.queueManager, this.playbackFactory, this.assetCache, this.assetRequestManager, this.mediaSourceHolder, this.errorListener, this.host, this.player));
            if (this.pendingSeekPosition != -1L) {
                // Both values are first set to the current position, then the target replaces
                // seekToPosition; a pending seek of 30000 gives the pair (current, 30000), which
                // onSeekProcessed later sends again as the seek-processed message.
                this.seekToPosition = (this.seekFromPosition = this.player.getCurrentPosition());
                this.seekToPosition = this.pendingSeekPosition;
                this.playbackHandler.obtainMessage(MSG_SEEK_PREPARING, Pair.create(this.seekFromPosition, this.seekToPosition)).sendToTarget();
                this.player.seekTo(count, this.pendingSeekPosition);
            } else if (this.resumePosition != -1L) {
                // A saved resume position is used once and then cleared, so a later prepare does
                // not jump back to it.
                this.player.seekTo(count, this.resumePosition);
                this.resumePosition = -1L;
            } else if (count > 0) {
                this.player.seekToDefaultPosition(count);
            }
        }
        this.pendingSeekPosition = -1L;
    }

    /**
     * Reached through MSG_TIME_DISCONTINUITY after an item ends; moves the queue to its first
     * playable index and prepares it without auto play, or clears the index when none is playable.
     */
    private void playNext() {
        final int currentIndex = this.queueManager.getFirstPlayableIndex();
        if (currentIndex != -1) {
            this.queueManager.setCurrentIndex(currentIndex);
            this.pendingPlayWhenReady = false;
            this.prepareCurrentItem();
        } else {
            this.updatePlaybackIndex(Timeline.EMPTY, -1);
        }
    }

    /**
     * Rebuilds the text track set from the current mapped track info under the set's own lock.
     * Only renderers of type 3, the text type, are scanned, and each format that converts to a
     * TrackInfo is added; with no mapped info the set is left empty.
     */
    private void updateTextTracks() {
        synchronized (this.textTracks) {
            this.textTracks.clear();
            final MappingTrackSelector.MappedTrackInfo currentMappedTrackInfo = this.trackSelector.getCurrentMappedTrackInfo();
            if (currentMappedTrackInfo != null) {
                for (int i = 0; i < currentMappedTrackInfo.getRendererCount(); ++i) {
                    final int rendererType = this.player.getRendererType(i);
                    if (rendererType == 3) {
                        final TrackGroupArray trackGroups = currentMappedTrackInfo.getTrackGroups(i);
                        for (int j = 0; j < trackGroups.length; ++j) {
                            final TrackGroup value = trackGroups.get(j);
                            for (int k = 0; k < value.length; ++k) {
                                final TrackInfo textTrackInfo = toTextTrackInfo(rendererType, value.getFormat(k));
                                if (textTrackInfo != null) {
                                    this.textTracks.add(textTrackInfo);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Sent after the lock is released; listeners receive the live set, not a copy.
        this.playbackHandler.obtainMessage(MSG_TRACKS_UPDATED, (Object) this.textTracks).sendToTarget();
    }

    /**
     * Advances one step with setQueueIndex(1) and prepares with auto play; with no next index
     * playback stays where it failed.
     */
    private void playNextOnError() {
        if (this.getNextIndex() != -1) {
            this.setQueueIndex(1);
            this.pendingPlayWhenReady = true;
            this.prepareCurrentItem();
        }
    }

    /**
     * Scans groups in order and returns the first group that holds a format whose numeric id
     * equals n.
     */
    private int findTrackGroupIndex(final TrackGroupArray trackGroups, final int n) {
        for (int i = 0; i < trackGroups.length; ++i) {
            final TrackGroup value = trackGroups.get(i);
            for (int j = 0; j < value.length; ++j) {
                // A null or non-numeric format id matches no track, as in toTextTrackInfo. Returns
                // the first group with a matching id, or -1.
                try {
                    if (n == Integer.parseInt(value.getFormat(j).id)) {
                        return i;
                    }
                } catch (NumberFormatException ex) {
                }
            }
        }
        return -1;
    }

    /**
     * Counts renderers of track type 1, the audio type.
     */
    private static int countAudioRenderers(final Renderer[] array) {
        int n = 0;
        for (int length = array.length, i = 0; i < length; ++i) {
            if (array[i].getTrackType() == 1) {
                ++n;
            }
        }
        return n;
    }

    /**
     * Builds a TrackInfo from a renderer type and format. Types 1 and 2 pass through; type 3 stays
     * 3 for CEA-608 and CEA-708 closed captions and becomes 4 for any other text format; every
     * other type gives null. The format id must parse as an int, so a format with mime "text/vtt",
     * id "2" and language "en" gives TrackInfo(4, 2, "en"), while a non-numeric id gives null.
     */
    private static TrackInfo toTextTrackInfo(final int n, final Format format) {
        int type;
        switch (n) {
            case 1: {
                type = 1;
                break;
            }
            case 2: {
                type = 2;
                break;
            }
            case 3: {
                type = 3;
                final String sampleMimeType = format.sampleMimeType;
                if (!"application/cea-608".equals(sampleMimeType) && !"application/cea-708".equals(sampleMimeType) && !"application/x-mp4-cea-608".equals(sampleMimeType)) {
                    type = 4;
                }
                break;
            }
            default: {
                type = -1;
                break;
            }
        }
        if (type == -1) {
            return null;
        }
        try {
            return new TrackInfo(type, Integer.parseInt(format.id), format.language);
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * The looper passed here is the one on which the player must be called and on which it reports
     * events.
     */
    private static ExoPlayer createPlayer(final Context context, final Renderer[] array, final Looper looper, final DefaultTrackSelector defaultTrackSelector, final LoadControl loadControl) {
        return new ExoPlayer.Builder(context, array).setTrackSelector(defaultTrackSelector).setLoadControl(loadControl).setLooper(looper).build();
    }

    /**
     * Runs when the index changes, or when b forces it. The old item's stop report uses
     * lastKnownPosition, which is reset to -1 afterwards so the next item does not inherit it.
     * MSG_INDEX_CHANGED reaches listeners as onIndexChanged(old, new).
     */
    private void setCurrentIndex(final int currentIndex, final boolean b) {
        if (this.currentIndex != currentIndex || b) {
            final int oldIndex = this.currentIndex;
            // No stop report is sent when the new index is -1; for an old index of -1,
            // dispatchItemUpdate sends nothing if the queue has no entry there.
            if (currentIndex != -1) {
                this.dispatchItemUpdate(this.queueManager.getEntry(oldIndex));
            }
            this.currentIndex = currentIndex;
            // Keeps the queue manager's index in step with the player's window, which drives this
            // method.
            this.queueManager.setCurrentIndex(this.currentIndex);
            this.currentItemId = this.queueManager.getItemIdAt(this.currentIndex);
            this.currentItem = this.queueManager.getEntry(this.currentIndex);
            this.playbackHandler.obtainMessage(MSG_INDEX_CHANGED, oldIndex, this.currentIndex).sendToTarget();
            this.playbackHandler.obtainMessage(MSG_QUEUE_ITEMS_LOADED, (Object) this.queueManager.getQueueItems()).sendToTarget();
            this.lastKnownPosition = -1L;
        }
    }

    /**
     * The long position cannot fit in the int args, so MessageLongs packs it into the message and
     * the MSG_ITEM_STOPPED case reads it back. A null item sends nothing.
     */
    private void dispatchItemUpdate(final app.media.model.PlaybackQueue playbackQueueItem) {
        if (playbackQueueItem != null) {
            final Message obtainMessage = this.playbackHandler.obtainMessage(MSG_ITEM_STOPPED, (Object) playbackQueueItem);
            MessageLongs.writeLong(obtainMessage, this.lastKnownPosition);
            obtainMessage.sendToTarget();
        }
    }

    private void updatePlaybackIndex(final Timeline timeline, final int n) {
        // An empty timeline gives -1; a null or non-empty one uses the player's current window
        // index.
        final int currentWindowIndex = timeline != null && timeline.isEmpty() ? -1 : this.player.getCurrentWindowIndex();
        // Reason 0 is the player's automatic transition, so a repeated item whose window index
        // does not change is still reported as stopped and restarted; callers passing -1 never
        // force.
        this.setCurrentIndex(currentWindowIndex, n == 0);
    }

    /**
     * Walks the cause chain, so a BehindLiveWindowException wrapped at any depth is found.
     */
    private static boolean isBehindLiveWindow(Throwable cause) {
        while (cause != null) {
            if (cause instanceof BehindLiveWindowException) {
                return true;
            }
            cause = cause.getCause();
        }
        return false;
    }

    /**
     * The renderer order is fixed: the session renderer, MediaCodec audio, video, metadata, then
     * text. Renderer indexes from this array are used in updateTextTracks and selectTextTrack. The
     * video renderer gets 0 ms joining time and -1 for the dropped-frame notify count.
     */
    private static Renderer[] buildRenderers(final Context context, final Handler handler, final AudioRendererEventListener audioListener, final VideoRendererEventListener videoListener, final MetadataOutput metadataOutput, final TextOutput textOutput, final UUID uuid) {
        final MediaCodecSelector selector = MediaCodecSelector.DEFAULT;
        // Every renderer reports its events on the same handler, so renderer callbacks reach this
        // object on playbackHandler's looper.
        final MediaCodecAudioRenderer audioRenderer = new MediaCodecAudioRenderer(context, selector, handler, audioListener);
        return new Renderer[]{AudioSessionManager.getInstance().findSession(uuid).getSessionControl(handler, audioListener, context), audioRenderer, new MediaCodecVideoRenderer(context, selector, 0L, handler, videoListener, -1), new MetadataRenderer(metadataOutput, handler.getLooper()), new TextRenderer(textOutput, handler.getLooper())};
    }

    /**
     * Maps an ExoPlayer state and play flag to the value listeners receive: idle and unknown
     * states give 0, while ready, buffering and ended give 1 when playing and 2 when paused. For
     * example (3, true) gives 1 and (2, false) gives 2.
     */
    private static int toPlaybackState(final int i, final boolean b) {
        switch (i) {
            case ExoPlayer.STATE_IDLE: {
                return 0;
            }
            case ExoPlayer.STATE_READY:
            case ExoPlayer.STATE_BUFFERING:
            case ExoPlayer.STATE_ENDED:
                return b ? 1 : 2;
            default:
                return 0;
        }
    }

    /**
     * Counts renderers of track type 2, the video type.
     */
    private static int countVideoRenderers(final Renderer[] array) {
        int n = 0;
        for (int length = array.length, i = 0; i < length; ++i) {
            if (array[i].getTrackType() == 2) {
                ++n;
            }
        }
        return n;
    }

    // Maps the queue's mode value onto the player's repeat mode; unknown values turn it off.
    private static int toMediaState(final int n) {
        switch (n) {
            case 1:
                return 1;
            case 2:
                return 2;
            default:
                return 0;
        }
    }

    /**
     * Names ExoPlayer states 1 to 4 for the formatted trace in onPlayerStateChanged; any other
     * value gives an empty string.
     */
    private static String stateToString(final int n) {
        switch (n) {
            case 1:
                return "IDLE";
            case 2:
                return "BUFFERING";
            case 3:
                return "READY";
            case 4:
                return "ENDED";
            default:
                return "";
        }
    }

    /**
     * This sets an index within the queue. The base is currentIndex while the player is active,
     * otherwise the queue count. If the target is disabled, it steps to a neighbour depending on
     * the sign of n - i.
     */
    public void setPlaybackIndex(final int n) {
        String.format("setPlaybackIndex: %d", n);
        final int playbackState = this.playbackState;
        // The player counts as active when an index is set and it is not idle; then the player
        // seeks, otherwise only the queue manager and the cached item change.
        final boolean b = this.currentIndex != -1 && playbackState != 1;
        int i;
        if (b) {
            i = this.currentIndex;
        } else {
            i = this.queueManager.getCurrentIndex();
        }
        // When the mapped target is disabled, the step goes forward if the target lies after the
        // base and backward if before. With base 2, target 5 and entry 5 disabled, the queue's
        // next index after 5 is used; a target equal to the base takes no step.
        int repeatIndex = this.queueManager.getRepeatIndex(n);
        if (!this.queueManager.isEnabled(repeatIndex)) {
            if (n - i > 0) {
                repeatIndex = this.queueManager.getNextIndex(repeatIndex);
            } else if (n - i < 0) {
                repeatIndex = this.queueManager.getPreviousIndex(repeatIndex);
            }
        }
        // Resolving to the base itself or to -1 changes nothing.
        if (repeatIndex != i && repeatIndex != -1) {
            if (b) {
                // The outgoing position is saved first, so the stop report sent when the seek
                // reaches setCurrentIndex carries it.
                this.lastKnownPosition = this.getCurrentPosition();
                this.player.seekToDefaultPosition(repeatIndex);
            } else {
                // Nothing is prepared here; listeners hear of the new index at once and the item
                // is loaded at the next prepare.
                this.queueManager.setCurrentIndex(repeatIndex);
                this.currentItemId = this.queueManager.getItemIdAt(repeatIndex);
                this.currentItem = this.queueManager.getEntry(repeatIndex);
                this.playbackHandler.obtainMessage(MSG_INDEX_CHANGED, i, repeatIndex).sendToTarget();
                this.playbackHandler.obtainMessage(MSG_QUEUE_ITEMS_LOADED, (Object) this.queueManager.getQueueItems()).sendToTarget();
            }
            // A pending seek belonged to the previous item and is dropped.
            this.pendingSeekPosition = -1L;
        }
    }

    @Override
    public void setPlaybackMode(final int n) {
        // Applies only while queueManager.canRepeat() is true. The same value sets the player
        // repeat mode through toMediaState.
        if (this.isQueueReady()) {
            this.queueManager.setRepeatMode(n);
            this.player.setRepeatMode(toMediaState(n));
        }
    }

    @Override
    public void reportPlayback(@NonNull final PlayActivityEventBuilder playActivityEventBuilder, final int n) {
        this.queueManager.reportItem(playActivityEventBuilder, n);
    }

    @Override
    public void setShuffleMode(final int n) {
        // Applies only while queueManager.canShuffle() is true; the player shuffles only for mode
        // 1 and every other mode turns it off.
        if (this.isShuffleEnabled()) {
            this.queueManager.setShuffleMode(n);
            this.player.setShuffleModeEnabled(n == 1);
        }
    }

    @Override
    public void onItemAdded(@NonNull final PlaybackQueue playbackQueue, final int n, final int n2, final int i) {
        // The argument order is rearranged in transit. For example, onItemAdded(q, 2, 5, 1)
        // reaches listeners as onStateChanged(this, 1, 2, 5).
        this.playbackHandler.obtainMessage(MSG_ITEM_MOVED, n, n2, (Object) i).sendToTarget();
    }

    @Override
    public void onVideoDisabled(final DecoderCounters counters) {
        // Reports a zero size so listeners drop the video frame when the video renderer is
        // disabled.
        this.onVideoSizeChanged(0, 0, 0, 1.0F);
    }

    @Override
    public void onRepeatModeChanged(@NonNull final PlaybackQueue playbackQueue, final int i) {
        this.playbackHandler.obtainMessage(MSG_REPEAT_MODE_CHANGED, i, 0).sendToTarget();
    }

    @Override
    public void onPlayerStateChanged(final boolean b, final int n) {
        String.format("onPlayerStateChanged: playWhenReady = %b, state = %s", b, stateToString(n));
        // Clearing lastError once playback runs lets the same error message be reported again
        // later.
        if (b && n == ExoPlayer.STATE_READY) {
            this.lastError = null;
        }
        if (this.playWhenReady != b || this.playbackState != n) {
            // On entering the ended state, the final position is reported for the current item and
            // the player is reset with stop(true). When the idle change then arrives with
            // playbackState stored as 4, MSG_TIME_DISCONTINUITY is posted and playNext moves on.
            if (n == 4) {
                if (this.playbackState != n) {
                    this.lastKnownPosition = this.getCurrentPosition();
                    this.dispatchItemUpdate(this.currentItem);
                    // Reset so the next item does not report this position.
                    this.lastKnownPosition = -1L;
                    this.player.stop(true);
                }
            } else {
                // Messages are sent only when the mapped value changes: going from ready and
                // playing (1) to ready and paused (2) sends (1, 2), while ready to buffering while
                // playing maps 1 to 1 and sends nothing.
                final int playbackState = this.toPlaybackState(this.playbackState, this.playWhenReady);
                final int playbackState2 = this.toPlaybackState(n, b);
                if (playbackState != playbackState2) {
                    // handleMessage delivers these as onPlaybackStateChanged and onBufferingChanged.
                    this.playbackHandler.obtainMessage(MSG_STATE_CHANGED, playbackState, playbackState2).sendToTarget();
                }
                // Buffering is reported only on entering or leaving state 2; going 3 to 2 sends 1,
                // and 2 to 3 sends 0.
                if ((this.playbackState == 2 || n == 2) && this.playbackState != n) {
                    boolean b2;
                    if (n == 2) {
                        b2 = true;
                    } else {
                        b2 = false;
                    }
                    this.playbackHandler.obtainMessage(MSG_BUFFERING_CHANGED, b2 ? 1 : 0, 0).sendToTarget();
                }
                // Idle means no prepared timeline, so the derived values are cleared and the
                // position getters report -1.
                if (n == 1) {
                    this.queueSize = 0;
                    this.isSeekable = false;
                    this.isDynamic = false;
                    if (this.playbackState == 4) {
                        this.playbackHandler.sendEmptyMessage(MSG_TIME_DISCONTINUITY);
                    }
                }
            }
            this.playWhenReady = b;
            this.playbackState = n;
        }
    }

    @Override
    public void onIndexChanged(@NonNull final PlaybackQueue playbackQueue, final int n) {
        final int count = playbackQueue.getCurrentIndex();
        final long itemId = playbackQueue.getItemIdAt(count);
        if (count == -1) {
            this.currentItem = null;
            this.player.stop();
            this.updatePlaybackIndex(Timeline.EMPTY, -1);
        } else if (n == 7) {
            this.currentItemId = itemId;
            this.player.setPlayWhenReady(this.pendingPlayWhenReady);
        } else if (itemId != this.currentItemId && count >= 0 && count < this.queueSize) {
            this.player.seekToDefaultPosition(count);
        }
        this.playbackHandler.obtainMessage(MSG_QUEUE_ITEMS_LOADED, (Object) playbackQueue.getQueueItems()).sendToTarget();
    }

    @Override
    public void addListener(@NonNull final PlaybackPlayer.PlayerListener playerListener) {
        this.listeners.add(playerListener);
    }

    @Override
    public void setVideoSurface(final Surface surface) {
        final Renderer[] renderers = this.renderers;
        final int length = renderers.length;
        final PlayerMessage[] array = new PlayerMessage[this.videoRendererCount];
        int n2 = 0;
        for (int i = 0; i < length; ++i) {
            final Renderer renderer = renderers[i];
            if (renderer.getTrackType() == 2) {
                array[n2] = this.player.createMessage(renderer).setType(1).setPayload(surface).send();
                ++n2;
            }
        }
        if (this.videoSurface != null && this.videoSurface != surface) {
            for (final PlayerMessage message : array) {
                try {
                    message.blockUntilDelivered();
                } catch (InterruptedException ex) {
                    // The interrupt status is restored so the caller can still see it.
                    Thread.currentThread().interrupt();
                }
            }
        }
        this.videoSurface = surface;
    }

    @Override
    public void onTracksChanged(final TrackGroupArray trackGroups, final TrackSelectionArray trackSelectionArray) {
        final long position = this.getCurrentPosition();
        if (position > this.lastKnownPosition) {
            this.lastKnownPosition = position;
        }
        this.updateTextTracks();
    }

    /**
     * Reports the outgoing item's stop position and forgets its index before re-preparing for the
     * new queue state, so the new queue's item is announced even at the same index.
     */
    @Override
    public void onItemChanged(@NonNull final PlaybackQueue playbackQueue, final int reason) {
        this.lastKnownPosition = this.getCurrentPosition();
        this.dispatchItemUpdate(this.currentItem);
        this.currentIndex = -1;
        this.prepareCurrentItem();
        this.playbackHandler.obtainMessage(MSG_QUEUE_ITEMS_LOADED, (Object) playbackQueue.getQueueItems()).sendToTarget();
        // A new queue state starts without the previous error, so the same message can be reported
        // again.
        this.lastError = null;
    }

    @Override
    public void onTimelineChanged(final Timeline timeline, final int reason) {
        String.format("onTimelineChanged: windowCount = %d, periodCount = %d", timeline.getWindowCount(), timeline.getPeriodCount());
        this.updatePlaybackIndex(timeline, -1);
        this.queueSize = timeline.getWindowCount();
        this.isSeekable = (!timeline.isEmpty() && this.player.isCurrentWindowSeekable());
        this.isDynamic = (!timeline.isEmpty() && this.player.isCurrentWindowDynamic());
        if (this.queueSize != 0 && this.currentItem != null) {
            // MSG_QUEUE_DURATION_CHANGED reaches listeners as onFinished, sent only when the
            // timeline has windows and an item is set.
            this.playbackHandler.obtainMessage(MSG_QUEUE_DURATION_CHANGED).sendToTarget();
        }
    }

    @Override
    public void onQueueChanged(@NonNull final PlaybackQueue playbackQueue) {
    }

    @Override
    public void play() {
        if (this.queueSize > 0) {
            if (!this.playWhenReady) {
                this.player.setPlayWhenReady(true);
            }
        } else if (this.queueManager.getCount() > 0) {
            this.pendingPlayWhenReady = true;
            this.prepareCurrentItem();
        }
    }

    @Override
    public void pause() {
        if (this.playWhenReady && this.queueSize > 0) {
            this.player.setPlayWhenReady(false);
            if (this.isCurrentMediaReady()) {
                PlaybackStateStore.writeSavedValue(this.host, this.currentItemId, this.player.getCurrentPosition());
            }
        }
    }

    @Override
    public void stop() {
        // The position is read before stop(true) resets the player, so the report and the saved
        // value reflect what was played.
        this.pendingSeekPosition = -1L;
        this.lastKnownPosition = this.getCurrentPosition();
        this.dispatchItemUpdate(this.currentItem);
        this.player.stop(true);
        // Still uses the seekable and dynamic flags from before the stop, since they are cleared
        // only when the idle change arrives; when not ready, resumePosition is left unchanged.
        if (this.isCurrentMediaReady()) {
            PlaybackStateStore.writeSavedValue(this.host, this.currentItemId, this.lastKnownPosition);
            this.resumePosition = this.lastKnownPosition;
        }
    }

    @Override
    public int getPlaybackState() {
        return toPlaybackState(this.playbackState, this.playWhenReady);
    }

    public app.media.model.PlaybackQueue getCurrentItem() {
        return this.currentItem;
    }

    @Override
    public long getCurrentPosition() {
        if (this.queueSize == 0) {
            return -1L;
        }
        if (this.isDynamic) {
            return -1L;
        }
        try {
            final long currentPosition = this.player.getCurrentPosition();
            if (currentPosition != -9223372036854775807L) {
                return currentPosition;
            }
            return -1L;
        } catch (IndexOutOfBoundsException ex) {
            return -1L;
        }
    }

    @Override
    public long getPosition() {
        if (this.queueSize == 0) {
            return -1L;
        }
        if (this.isDynamic) {
            return -1L;
        }
        try {
            final long contentPosition = this.player.getContentPosition();
            if (contentPosition != -9223372036854775807L) {
                return contentPosition;
            }
            return -1L;
        } catch (IndexOutOfBoundsException ex) {
            return -1L;
        }
    }

    /**
     * Uses the player-driven index when set, otherwise the queue manager's own index, and asks the
     * queue for the index after it.
     */
    public int getNextIndex() {
        if (this.currentIndex != -1) {
            return this.queueManager.getNextIndex(this.currentIndex);
        }
        return this.queueManager.getNextIndex(this.queueManager.getCurrentIndex());
    }

    /**
     * Forwarded only when the item's entry id equals currentItemId.
     */
    @Override
    public void onItemLoaded(@NonNull final PlaybackQueue playbackQueue, @NonNull final app.media.model.PlaybackQueue playbackQueueItem) {
        if (playbackQueueItem.getEntryId() == this.currentItemId) {
            this.playbackHandler.obtainMessage(MSG_ITEM_LOADED, playbackQueueItem).sendToTarget();
        }
    }

    /**
     * Gates seeking and saving resume positions: the window must be seekable and not dynamic.
     */
    public boolean isCurrentMediaReady() {
        return this.isSeekable && !this.isDynamic;
    }

    @Override
    public boolean handleMessage(final Message message) {
        switch (message.what) {
            case MSG_STATE_CHANGED: {
                final Iterator<PlaybackPlayer.PlayerListener> iterator = this.listeners.iterator();
                while (iterator.hasNext()) {
                    iterator.next().onPlaybackStateChanged(this, message.arg1, message.arg2);
                }
                return true;
            }
            case MSG_QUEUE_DURATION_CHANGED: {
                final Iterator<PlaybackPlayer.PlayerListener> iterator2 = this.listeners.iterator();
                while (iterator2.hasNext()) {
                    iterator2.next().onFinished(this);
                }
                return true;
            }
            case MSG_ERROR: {
                // The ExtendedException carries the error code chosen by onPlayerError,
                // onQueueError, onItemFailed or onError.
                final ExtendedException error = (ExtendedException) message.obj;
                final Iterator<PlaybackPlayer.PlayerListener> iterator3 = this.listeners.iterator();
                while (iterator3.hasNext()) {
                    iterator3.next().onItemError(this, error);
                }
                error.getCause();
                return true;
            }
            case MSG_INDEX_CHANGED: {
                final Iterator<PlaybackPlayer.PlayerListener> iterator4 = this.listeners.iterator();
                while (iterator4.hasNext()) {
                    iterator4.next().onIndexChanged(this, message.arg1, message.arg2);
                }
                return true;
            }
            case MSG_BUFFERING_CHANGED: {
                final Iterator<PlaybackPlayer.PlayerListener> iterator5 = this.listeners.iterator();
                while (iterator5.hasNext()) {
                    iterator5.next().onBufferingChanged(this, message.arg1 == 1);
                }
                return true;
            }
            case MSG_QUEUE_ITEMS_LOADED: {
                final List items = (List) message.obj;
                final Iterator<PlaybackPlayer.PlayerListener> iterator6 = this.listeners.iterator();
                while (iterator6.hasNext()) {
                    iterator6.next().onQueueUpdated(this, items);
                }
                return true;
            }
            case MSG_ITEM_MOVED: {
                final Iterator<PlaybackPlayer.PlayerListener> iterator7 = this.listeners.iterator();
                while (iterator7.hasNext()) {
                    // The boxed int sent as obj comes first, then arg1 and arg2, as set up in
                    // onItemAdded.
                    iterator7.next().onStateChanged(this, (Integer) message.obj, message.arg1, message.arg2);
                }
                return true;
            }
            case MSG_REPEAT_MODE_CHANGED: {
                final Iterator<PlaybackPlayer.PlayerListener> iterator8 = this.listeners.iterator();
                while (iterator8.hasNext()) {
                    iterator8.next().onRepeatModeChanged(this, message.arg1);
                }
                return true;
            }
            case MSG_SHUFFLE_MODE_CHANGED: {
                final Iterator<PlaybackPlayer.PlayerListener> iterator9 = this.listeners.iterator();
                while (iterator9.hasNext()) {
                    iterator9.next().onShuffleModeChanged(this, message.arg1);
                }
                return true;
            }
            case MSG_ITEM_STOPPED: {
                final Iterator<PlaybackPlayer.PlayerListener> iterator10 = this.listeners.iterator();
                while (iterator10.hasNext()) {
                    // The position is the long that dispatchItemUpdate packed into the message.
                    iterator10.next().onItemStopped(this, (app.media.model.PlaybackQueue) message.obj, MessageLongs.readLong(message));
                }
                return true;
            }
            case MSG_SUBTITLES_CHANGED: {
                final Iterator<PlaybackPlayer.PlayerListener> iterator11 = this.listeners.iterator();
                while (iterator11.hasNext()) {
                    iterator11.next().onMetadataLoaded(this, (List) message.obj);
                }
                return true;
            }
            case MSG_ITEM_LOADED: {
                final Iterator<PlaybackPlayer.PlayerListener> iterator12 = this.listeners.iterator();
                while (iterator12.hasNext()) {
                    iterator12.next().onItemLoaded(this, (app.media.model.PlaybackQueue) message.obj);
                }
                return true;
            }
            case MSG_VIDEO_SIZE_CHANGED: {
                final Iterator<PlaybackPlayer.PlayerListener> iterator13 = this.listeners.iterator();
                while (iterator13.hasNext()) {
                    // The ratio travels as a boxed Float in obj because arg1 and arg2 carry width
                    // and height.
                    iterator13.next().onVideoSizeChanged(this, message.arg1, message.arg2, (Float) message.obj);
                }
                return true;
            }
            case MSG_SEEK_PREPARING: {
                final Pair pair = (Pair) message.obj;
                final Iterator<PlaybackPlayer.PlayerListener> iterator14 = this.listeners.iterator();
                while (iterator14.hasNext()) {
                    iterator14.next().onSeekStarted(this, (Long) pair.first, (Long) pair.second);
                }
                return true;
            }
            case MSG_SEEK_UPDATED: {
                final Pair pair2 = (Pair) message.obj;
                final Iterator<PlaybackPlayer.PlayerListener> iterator15 = this.listeners.iterator();
                while (iterator15.hasNext()) {
                    iterator15.next().onSeekProcessed(this, (Long) pair2.first, (Long) pair2.second);
                }
                return true;
            }
            case MSG_TRACKS_UPDATED: {
                // The set is textTracks itself, so its contents may change after delivery.
                final Set set = (Set) message.obj;
                final Iterator<PlaybackPlayer.PlayerListener> iterator16 = this.listeners.iterator();
                while (iterator16.hasNext()) {
                    iterator16.next().onTextTracksChanged(this, set);
                }
                return true;
            }
            case MSG_METADATA_RECEIVED: {
                // Posted to the listener handler; no further handling.
                return true;
            }
            case MSG_TIME_DISCONTINUITY: {
                this.playNext();
                return true;
            }
            case MSG_DRM_ERROR: {
                final String s = (String) message.obj;
                this.host.getAccountId();
                // A DRM error from onPlayerError resets the media source holder.
                this.mediaSourceHolder.reset();
                return true;
            }
            default: {
                return false;
            }
        }
    }

    @Override
    public void onPositionDiscontinuity(final Player.PositionInfo oldPosition, final Player.PositionInfo newPosition, final int reason) {
        String.format("onPositionDiscontinuity: %d", reason);
        // At an item's end the player is already in the next item; the ended one's position is the old one.
        if (reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION) {
            this.lastKnownPosition = oldPosition.positionMs;
        }
        // The reason is passed on so automatic transitions force an index update even when the
        // window index is unchanged.
        this.updatePlaybackIndex(this.player.getCurrentTimeline(), reason);
    }

    public boolean isQueueReady() {
        return this.queueManager.canRepeat();
    }

    @Override
    public float getPlaybackSpeed() {
        if (this.queueSize == 0) {
            return 0.0f;
        }
        if ((this.playbackState == 3 || this.playbackState == 2) && this.playWhenReady) {
            return this.player.getPlaybackParameters().speed;
        }
        return 0.0f;
    }

    public boolean isShuffleEnabled() {
        return this.queueManager.canShuffle();
    }

    @Override
    public boolean isDynamic() {
        return this.isDynamic;
    }

    @Override
    public void setVolume(final float volume) {
        // The value is stored and sent to the audio renderers without checking its range.
        this.volume = volume;
        final Float value = volume;
        // Message type 2 sets the volume on each audio renderer.
        for (final Renderer renderer : this.renderers) {
            if (renderer.getTrackType() == 1) {
                this.player.createMessage(renderer).setType(2).setPayload(value).send();
            }
        }
    }

    @Override
    public void setRepeatMode(final int n) {
        int currentIndex;
        if (this.currentIndex != -1) {
            currentIndex = this.currentIndex;
        } else {
            currentIndex = this.queueManager.getCurrentIndex();
        }
        this.queueManager.prefetch(currentIndex, n);
    }

    @Override
    public void onPlayerError(final ExoPlaybackException playbackError) {
        final int index = 0;
        Exception unexpectedException = null;
        int n = 0;
        switch (playbackError.type) {
            case 2: {
                unexpectedException = playbackError.getUnexpectedException();
                n = index;
                break;
            }
            case 1: {
                unexpectedException = playbackError.getRendererException();
                if (unexpectedException instanceof DrmException) {
                    this.playbackHandler.obtainMessage(MSG_DRM_ERROR, unexpectedException.getMessage()).sendToTarget();
                    n = 2;
                } else {
                    n = index;
                    if (unexpectedException instanceof PlaybackException) {
                        ((PlaybackException) unexpectedException).reportError();
                        n = index;
                    }
                }
                final app.media.model.PlaybackQueue currentItem = this.getCurrentItem();
                if (currentItem != null) {
                    final DownloadableItem item = currentItem.getItem();
                    this.assetCache.deleteMatching(item);
                    item.getTitle();
                }
                this.playNextOnError();
                break;
            }
            case 0: {
                unexpectedException = playbackError.getSourceException();
                // Falling behind a live window while playing re-prepares the current item with
                // auto play and returns without reporting.
                if (isBehindLiveWindow(unexpectedException) && this.playWhenReady) {
                    this.pendingPlayWhenReady = true;
                    this.prepareCurrentItem();
                    return;
                }
                // An InvalidResponseException keeps the current item; other source errors advance
                // to the next one.
                if (unexpectedException == null || !(unexpectedException instanceof InvalidResponseException)) {
                    this.playNextOnError();
                }
                n = 1;
                break;
            }
            default: {
                n = index;
                break;
            }
        }
        // Reports an error only when its message differs from the last one, so two source errors
        // in a row with the same message reach listeners once until lastError is cleared.
        if (unexpectedException != null && (this.lastError == null || !Objects.equals(this.lastError.getMessage(), unexpectedException.getMessage()))) {
            this.playbackHandler.obtainMessage(MSG_ERROR, new ExtendedException(n, unexpectedException)).sendToTarget();
            this.lastError = unexpectedException;
        }
    }

    @Override
    public boolean isBuffering() {
        return this.playbackState == 2;
    }

    @Override
    public void setEventHandler(final PlaybackEventListener eventListener, final Handler listenerHandler) {
        if (this.listenerHandler != null) {
            this.listenerHandler.removeMessages(MSG_METADATA_RECEIVED);
        }
        this.eventListener = eventListener;
        if (eventListener == null) {
            this.listenerHandler = null;
            return;
        }
        if (listenerHandler == null) {
            if (Looper.myLooper() == null) {
                this.listenerHandler = new Handler(this.playbackHandler.getLooper(), this);
            } else {
                this.listenerHandler = new Handler(Looper.myLooper(), this);
            }
        } else {
            this.listenerHandler = new Handler(listenerHandler.getLooper(), this);
        }
    }

    @Override
    public void setErrorListener(final WeldetroSettings errorListener) {
        this.errorListener = errorListener;
    }

    @Override
    public void loadQueueAt(@NonNull final PlaybackQueueItem playbackQueueProvider, final int n, final boolean pendingPlayWhenReady) {
        String.format("prepare: queueProvider = %s, playWhenReady = %b", playbackQueueProvider, pendingPlayWhenReady);
        this.pendingSeekPosition = -1L;
        this.pendingPlayWhenReady = pendingPlayWhenReady;
        this.queueManager.insertItem(playbackQueueProvider, n);
    }

    @Override
    public void release() {
        // The position is read before the player is stopped; it is saved only when an item is set
        // and its media is seekable and not dynamic.
        this.lastKnownPosition = this.getCurrentPosition();
        if (this.currentItemId != -1L && this.isCurrentMediaReady()) {
            PlaybackStateStore.writeSavedValue(this.host, this.currentItemId, this.lastKnownPosition);
        }
        this.dispatchItemUpdate(this.currentItem);
        // The player is stopped and released before the download manager, queue manager and
        // bandwidth tracker are shut down.
        this.player.stop();
        this.player.release();
        this.downloadManager.shutdown();
        this.queueManager.release();
        this.bandwidthMeter.unregister();
        this.playbackHandler.removeCallbacksAndMessages(null);
        AudioSessionManager.getInstance();
    }

    @Override
    public void onVideoSizeChanged(final VideoSize videoSize) {
        this.onVideoSizeChanged(videoSize.width, videoSize.height, videoSize.unappliedRotationDegrees, videoSize.pixelWidthHeightRatio);
    }

    /**
     * Sends a message only when width or height differ from the last reported values; a change in
     * ratio or rotation alone is not sent, and the rotation is not used. For example 1920x1080
     * followed by 1920x1080 with a new ratio sends nothing.
     */
    public void onVideoSizeChanged(final int width, final int height, final int unappliedRotationDegrees, final float pixelWidthHeightRatio) {
        if (width != this.lastVideoWidth || height != this.lastVideoHeight) {
            this.lastVideoWidth = width;
            this.lastVideoHeight = height;
            this.lastPixelWidthHeightRatio = pixelWidthHeightRatio;
            this.playbackHandler.obtainMessage(MSG_VIDEO_SIZE_CHANGED, width, height, (Object) pixelWidthHeightRatio).sendToTarget();
        }
    }

    @Override
    public void selectTextTrack(final TrackInfo trackInfo) {
        final MappingTrackSelector.MappedTrackInfo currentMappedTrackInfo = this.trackSelector.getCurrentMappedTrackInfo();
        if (currentMappedTrackInfo == null) {
            return;
        }
        int i = 0;
        int n;
        // Find the first text renderer, or -1 when there is none.
        while (true) {
            n = -1;
            if (i < this.player.getRendererCount()) {
                if (3 == this.player.getRendererType(i)) {
                    final int n2 = i;
                    if ((n = n2) != -1) {
                        break;
                    }
                    return;
                } else {
                    ++i;
                }
            } else {
                break;
            }
        }
        if (trackInfo != null) {
            trackInfo.getType();
            final int id = trackInfo.getId();
            if (n == -1) {
                return;
            }
            final TrackGroupArray trackGroups = currentMappedTrackInfo.getTrackGroups(n);
            final int trackGroupIndex = this.findTrackGroupIndex(trackGroups, id);
            // The track of the matching group whose id matched is selected. Selecting also
            // re-enables the text renderer.
            if (trackGroupIndex >= 0) {
                final TrackGroup group = trackGroups.get(trackGroupIndex);
                // Scans from the last track down to index 1 for the id and falls back to track 0.
                // With group ids "5", "7", "9" and id 7, track 1 is chosen.
                int track = group.length - 1;
                while (track > 0 && !String.valueOf(id).equals(group.getFormat(track).id)) {
                    --track;
                }
                this.trackSelector.setParameters(this.trackSelector.buildUponParameters().setRendererDisabled(n, false).setSelectionOverride(n, trackGroups, new DefaultTrackSelector.SelectionOverride(trackGroupIndex, track)));
            }
        } else {
            // A null trackInfo turns the text renderer off through the selector parameters.
            this.trackSelector.setParameters(this.trackSelector.buildUponParameters().setRendererDisabled(n, true));
        }
    }

    @Override
    public void onQueueError(@NonNull final PlaybackQueue playbackQueue, @NonNull final Exception ex) {
        this.playbackHandler.obtainMessage(MSG_ERROR, new ExtendedException(3, ex)).sendToTarget();
    }

    @Override
    public void onSeekProcessed() {
        // Only a seek announced by seekTo or prepareCurrentItem is reported as processed; all seek
        // fields are then cleared.
        if (this.seekToPosition != -1L) {
            this.playbackHandler.obtainMessage(MSG_SEEK_UPDATED, Pair.create(this.seekFromPosition, this.seekToPosition)).sendToTarget();
        }
        this.pendingSeekPosition = -1L;
        this.seekFromPosition = -1L;
        this.seekToPosition = -1L;
    }

    @Override
    public long getBufferedPosition() {
        if (this.currentIndex < 0) {
            return -1L;
        }
        if (this.isDynamic) {
            return -1L;
        }
        long duration = -9223372036854775807L;
        try {
            if (this.queueSize > 0) {
                duration = this.player.getDuration();
            }
            if (duration != -9223372036854775807L) {
                return duration;
            }
            final app.media.model.PlaybackQueue currentItem = this.getCurrentItem();
            if (currentItem != null) {
                return currentItem.getItem().getDuration();
            }
            return -1L;
        } catch (IndexOutOfBoundsException ex) {
            final app.media.model.PlaybackQueue currentItem2 = this.getCurrentItem();
            if (currentItem2 != null) {
                return currentItem2.getItem().getDuration();
            }
            return -1L;
        }
    }

    @Override
    public String getSessionId() {
        return this.queueManager.getContentIdAt(this.currentIndex);
    }

    @Override
    public void onShuffleModeChanged(@NonNull final PlaybackQueue playbackQueue, final int n) {
        this.playbackHandler.obtainMessage(MSG_SHUFFLE_MODE_CHANGED, n, 0).sendToTarget();
    }

    @Override
    public void reloadQueue() {
        this.queueManager.reload();
        final int count = this.queueManager.getCurrentIndex();
        this.resumePosition = PlaybackStateStore.readSavedValue(this.host, this.queueManager.getItemIdAt(count));
    }

    @Override
    public void onItemFailed(@NonNull final PlaybackQueue playbackQueue, @NonNull final PlaybackQueueItem playbackQueueProvider, @NonNull final Exception ex) {
        // Item failures reach listeners with code 3, like queue errors.
        this.playbackHandler.obtainMessage(MSG_ERROR, new ExtendedException(3, ex)).sendToTarget();
    }

    @Override
    public int getCurrentIndex() {
        return this.currentIndex;
    }

    @Override
    public void onError(final int n, final String s) {
        if (n == 3770) {
            final ExtendedException error = new ExtendedException(6, new StatusException("ERROR 3770 acquiring playback lease code: for item " + s, n));
            error.putExtra("itemId", s);
            this.playbackHandler.obtainMessage(MSG_ERROR, error).sendToTarget();
        } else {
            final ExtendedException e = new ExtendedException(0, new StatusException("ERROR MSG: " + s, n));
            this.playbackHandler.obtainMessage(MSG_ERROR, (Object) e).sendToTarget();
        }
    }

    @Override
    public void removeItem(final long n) {
        this.queueManager.removeById(n);
    }

    @Override
    public void seekTo(final long n) {
        String.format("seekToPosition: %d", n);
        if (this.isCurrentMediaReady()) {
            final long clamp = Math.max(0L, Math.min(n, this.player.getDuration()));
            this.seekToPosition = (this.seekFromPosition = this.player.getCurrentPosition());
            this.seekToPosition = clamp;
            this.playbackHandler.obtainMessage(MSG_SEEK_PREPARING, Pair.create(this.seekFromPosition, this.seekToPosition)).sendToTarget();
            this.player.seekTo(clamp);
        } else if (this.queueSize == 0) {
            this.pendingSeekPosition = n;
        }
    }

    @Override
    public void moveItem(final long n, final long n2, final int n3) {
        this.queueManager.moveItem(n, n2, n3);
    }

    @Override
    public void skipToItem(final long n) {
        final int itemAt = this.queueManager.positionOfId(n);
        if (itemAt != -1) {
            this.setPlaybackIndex(itemAt);
        }
    }

    @Override
    public void loadQueue(@NonNull final PlaybackQueueItem playbackQueueProvider, final int n) {
        this.queueManager.insertItem(playbackQueueProvider, n);
    }

    @Override
    public app.media.model.PlaybackQueue getItemAt(final int n) {
        return this.queueManager.getEntry(n);
    }

    @Override
    public void requestLoad(@NonNull final List<ItemData> list) {
        // listenerHandler is non-null whenever eventListener is, since setEventHandler sets both
        // together.
        if (this.eventListener != null) {
            this.listenerHandler.obtainMessage(MSG_METADATA_RECEIVED, (Object) list).sendToTarget();
        }
    }

    @Override
    public void setQueueIndex(final int n) {
        if (n == 0) {
            return;
        }
        final boolean b = this.currentIndex != -1 && this.playbackState != 1;
        int i;
        if (b) {
            i = this.currentIndex;
        } else {
            i = this.queueManager.getCurrentIndex();
        }
        int repeatIndex = this.queueManager.getRepeatIndex(i + n);
        if (!this.queueManager.isEnabled(repeatIndex)) {
            if (n > 0) {
                repeatIndex = this.queueManager.getNextIndex(repeatIndex);
            } else {
                repeatIndex = this.queueManager.getPreviousIndex(repeatIndex);
            }
        }
        if (repeatIndex != i && repeatIndex != -1) {
            if (b) {
                this.lastKnownPosition = this.getCurrentPosition();
                this.player.seekToDefaultPosition(repeatIndex);
            } else {
                this.queueManager.setCurrentIndex(repeatIndex);
                this.currentItemId = this.queueManager.getItemIdAt(repeatIndex);
                this.currentItem = this.queueManager.getEntry(repeatIndex);
                this.playbackHandler.obtainMessage(MSG_INDEX_CHANGED, i, repeatIndex).sendToTarget();
                this.playbackHandler.obtainMessage(MSG_QUEUE_ITEMS_LOADED, (Object) this.queueManager.getQueueItems()).sendToTarget();
            }
            this.pendingSeekPosition = -1L;
        }
    }

    @Override
    public void onSubtitleCues(@NonNull final List<ItemData> list) {
        this.playbackHandler.obtainMessage(MSG_SUBTITLES_CHANGED, (Object) list).sendToTarget();
    }

}
