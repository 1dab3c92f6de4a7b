/*
 * Stands in for the player's period for one queue item while the asset is still being resolved.
 * prepare asks the request manager for the asset with this object as listener. onSuccess turns the
 * result into an HLS source, and that source's first timeline makes this object create and prepare
 * the inner period, to which the MediaPeriod methods then delegate. Timelines go up to the owning
 * source, and prepare and loading callbacks go to the player's callback with this wrapper as the
 * period. Separately, player state changes made while this is the current period post messages
 * that build the source or request a lease on the playback thread.
 */
package app.player.media;

import android.net.Uri;

import androidx.annotation.NonNull;

import app.asset.AssetRequestParams;
import app.weldetro.PlaybackEnvironment;
import app.media.model.DownloadInfo;
import app.media.model.DownloadableItem;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.PlayerMessage;
import com.google.android.exoplayer2.SeekParameters;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaPeriod;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.SampleStream;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsExtractorFactory;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.Allocator;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The inner period exists only after onSuccess has prepared the inner source and that source has
 * reported a timeline. The delegating methods dereference period, so they must not be called
 * before then; only continueLoading, which the player also calls before, checks it.
 */
final class RemoteMediaPeriod implements PlayerMessage.Target, MediaPeriod, MediaPeriod.Callback,
        MediaSource.MediaSourceCaller, Player.EventListener, AssetRequestListener {
    /**
     * The inner HLS source is always asked for its period under this fixed id, regardless of the
     * uid this period was created with.
     */
    private static final MediaSource.MediaPeriodId EMPTY_PERIOD_ID = new MediaSource.MediaPeriodId(0);
    /**
     * The AssetMediaSource that created this period, and every timeline from the inner source is
     * passed on to it.
     */
    private final MediaSource.MediaSourceCaller sourceCallback;
    private final MediaSource.MediaPeriodId periodId;
    private final AssetSource loader;
    private final AssetRequestManager playbackListener;
    private final PlaybackEnvironment settings;
    private final ExoPlayer player;
    private final Allocator allocator;
    private final AtomicBoolean prepared;
    /**
     * Becomes true once building the inner source has been requested, either by prepareSource or
     * by the compareAndSet in onPlayerStateChanged, so message 1 is posted at most once.
     */
    private final AtomicBoolean started;
    private final AtomicBoolean released;
    /**
     * Holds the last playWhenReady seen, seeded in prepare, so that onPlayerStateChanged reacts
     * only to changes.
     */
    private final AtomicBoolean playing;
    private final DownloadableItem item;
    private final String contentId;
    /**
     * Null until the inner source reports its first timeline, and null again after release.
     */
    private MediaPeriod period;
    private MediaSource mediaSource;
    private MediaPeriod.Callback callback;
    /**
     * Kept from prepare for the inner period, which is created later.
     */
    private long startPositionUs;
    /**
     * Set only in onSuccess, and a non-null streamUri is what lets message 1 build the source.
     */
    private Uri streamUri;
    private Uri alternateUri;
    private Uri fallbackUri;
    private boolean encrypted;

    RemoteMediaPeriod(DownloadableItem item, String contentId, PlaybackEnvironment settings,
                      ExoPlayer player, MediaSource.MediaSourceCaller listener, MediaSource.MediaPeriodId mediaPeriodId,
                      Allocator allocator, AssetSource loader,
                      AssetRequestManager playbackListener) {
        this.item = item;
        this.contentId = contentId;
        this.settings = settings;
        this.player = player;
        this.sourceCallback = listener;
        this.periodId = mediaPeriodId;
        this.allocator = allocator;
        this.loader = loader;
        this.playbackListener = playbackListener;
        prepared = new AtomicBoolean(false);
        started = new AtomicBoolean(false);
        released = new AtomicBoolean(false);
        playing = new AtomicBoolean(false);
        encrypted = false;
        // The registration made here is undone by player.removeListener(this) in release().
        player.addListener(this);
    }

    /**
     * Builds the HLS source for streamUri. Its request parameters carry the content id, settings,
     * artwork URL, the two optional URIs and the encrypted flag, and its load error policy allows
     * a minimum of three retries per loadable. Preparing it with this object as caller routes its
     * timeline to onSourceInfoRefreshed.
     */
    private void prepareSource() {
        Objects.toString(streamUri);
        Objects.toString(alternateUri);
        Objects.toString(fallbackUri);
        // Marked started so that a later onPlayerStateChanged() with playWhenReady posts message 2
        // rather than preparing again.
        started.set(true);
        mediaSource = new HlsMediaSource.Factory(new AssetRequestParams(contentId, settings, null,
                item.getArtworkUrl(), alternateUri, fallbackUri, encrypted)).setExtractorFactory(HlsExtractorFactory.DEFAULT)
                .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy(3)).createMediaSource(MediaItem.fromUri(streamUri));
        mediaSource.prepareSource(this, null);
    }

    @Override
    public void handleMessage(int what, Object message) {
        // Message 1 builds the inner source, unless the asset's URL has not come yet (onSuccess
        // builds it then) or onSuccess already has. Message 2 passes true to acquireLeaseQuietly.
        // Other codes are ignored.
        switch (what) {
            case 1:
                if (streamUri != null && mediaSource == null) {
                    prepareSource();
                }
                break;
            case 2:
                playbackListener.acquireLeaseQuietly(true);
                break;
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
    }

    @Override
    public void onSeekProcessed() {
    }

    /**
     * Called by AssetMediaSource.releasePeriod. It clears the callback so that inner callbacks
     * arriving afterwards go nowhere.
     */
    void release() {
        // The inner period is released before the inner source. Setting released stops
        // onPlayerStateChanged() from posting further messages.
        if (mediaSource != null) {
            if (period != null) {
                mediaSource.releasePeriod(period);
                period = null;
            }
            mediaSource.releaseSource(this);
            mediaSource = null;
        }
        callback = null;
        player.removeListener(this);
        released.set(true);
    }

    @Override
    public void onContinueLoadingRequested(MediaPeriod mediaPeriod) {
        // Reported with this wrapper rather than the inner period because the player only knows
        // the wrapper. The event is dropped once release has cleared the callback.
        if (callback != null) {
            callback.onContinueLoadingRequested(this);
        }
    }

    @Override
    public void onPrepared(MediaPeriod mediaPeriod) {
        if (callback != null) {
            callback.onPrepared(this);
        }
    }

    @Override
    public void onError(@NonNull DownloadableItem request, @NonNull IOException exception) {
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // Acts only on a change of playWhenReady, only before release, and only while the current
        // period is this one (PlaylistMediaSource gives its index as the uid). The first switch to
        // play posts message 1 once, guarded by compareAndSet. Later plays post message 2 only
        // when streaming is allowed.
        if (playing.get() != playWhenReady && released.get() == false) {
            // The uid must be an Integer, and PlaylistMediaSource supplies the queue index, which
            // is boxed to one.
            if (player.getCurrentPeriodIndex() == (Integer) periodId.periodUid) {
                if (playWhenReady == true) {
                    if (started.compareAndSet(false, true) == true) {
                        player.createMessage(this).setType(1).send();
                    } else if (settings.isStreamingAllowed()) {
                        player.createMessage(this).setType(2).setPayload(Boolean.TRUE).send();
                    }
                }
                // Recorded only while this is the current period, so a later call compares against
                // the value last seen while it was current.
                playing.set(playWhenReady);
            }
        }
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
    }

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {
    }

    @Override
    public void onPositionDiscontinuity(int i) {
    }

    @Override
    public void maybeThrowPrepareError() throws IOException {
        // There is nothing to report until the inner period exists.
        if (period != null) {
            period.maybeThrowPrepareError();
        }
    }

    @Override
    public void prepare(MediaPeriod.Callback callback, long startPositionUs) {
        player.getPlayWhenReady();
        // Stored for onPrepared and onContinueLoadingRequested, which forward to it once the inner
        // period reports.
        this.callback = callback;
        this.startPositionUs = startPositionUs;
        boolean playWhenReady = player.getPlayWhenReady();
        // Seeds the playWhenReady baseline that onPlayerStateChanged compares against.
        playing.set(playWhenReady);
        prepared.set(true);
        // The asset is requested with true when the current period is this period's index or
        // the player's timeline is empty, and with false otherwise.
        boolean requestNow = (player.getCurrentPeriodIndex() == (Integer) periodId.periodUid || player
                .getCurrentTimeline().isEmpty()) ? true : false;
        // The answer arrives later through onSuccess or onError on this object. Preparation
        // finishes only when the inner period prepares.
        playbackListener.requestAsset(item, this, requestNow);
    }

    @Override
    public long selectTracks(ExoTrackSelection[] trackSelections, boolean[] mayRetainStreamFlags,
                  SampleStream[] streams, boolean[] streamResetFlags, long positionUs) {
        return period.selectTracks(trackSelections, mayRetainStreamFlags, streams,
                streamResetFlags, positionUs);
    }

    @Override
    public long getBufferedPositionUs() {
        return period.getBufferedPositionUs();
    }

    @Override
    public long getNextLoadPositionUs() {
        return period.getNextLoadPositionUs();
    }

    @Override
    public boolean isLoading() {
        return false;
    }

    @Override
    public void onSuccess(@NonNull DownloadableItem request, @NonNull DownloadInfo assetInfo) {
        // Only protection type 7 with a local path is handled here, and any other result leaves
        // the inner source unbuilt, so the period does not prepare from it.
        if (assetInfo.getProtectionType() == 7) {
            String filePath = assetInfo.getLocalPath();
            String licenseUrl = assetInfo.getLicenseUrl();
            String keyUrl = assetInfo.getKeyUrl();
            if (filePath != null) {
                streamUri = Uri.parse(filePath);
                // A null or empty license or key URL leaves the matching URI null instead of being
                // parsed.
                alternateUri = (licenseUrl != null && licenseUrl.isEmpty() == false) ?
                        Uri.parse(licenseUrl) : null;
                fallbackUri = (keyUrl != null && keyUrl.isEmpty() == false) ?
                        Uri.parse(keyUrl) : null;
                // The encrypted flag takes the asset's preview flag and reaches the source through
                // AssetRequestParams.
                encrypted = assetInfo.isPreview();
                prepareSource();
            }
        }
    }

    @Override
    public void onSourceInfoRefreshed(MediaSource mediaSource, Timeline timeline) {
        // Every timeline is forwarded, but the inner period is created only on the first one, so
        // later refreshes, such as a dynamic playlist updating, reuse that period.
        sourceCallback.onSourceInfoRefreshed(mediaSource, timeline);
        if (period == null) {
            period = this.mediaSource.createPeriod(EMPTY_PERIOD_ID, allocator, startPositionUs);
            // Prepared with this object as callback so that its onPrepared reaches the player
            // through the wrapper.
            period.prepare(this, startPositionUs);
        }
    }

    @Override
    public TrackGroupArray getTrackGroups() {
        return period.getTrackGroups();
    }

    @Override
    public long seekToUs(long positionUs) {
        return period.seekToUs(positionUs);
    }

    @Override
    public long readDiscontinuity() {
        return period.readDiscontinuity();
    }

    @Override
    public boolean continueLoading(long positionUs) {
        // The player may call this before the inner period exists, and false then tells it that no
        // load started.
        return period != null && period.continueLoading(positionUs);
    }

    @Override
    public void discardBuffer(long positionUs, boolean toKeyframe) {
        period.discardBuffer(positionUs, toKeyframe);
    }

    @Override
    public long getAdjustedSeekPositionUs(long positionUs, SeekParameters seekParameters) {
        return period.getAdjustedSeekPositionUs(positionUs, seekParameters);
    }

    @Override
    public void reevaluateBuffer(long positionUs) {
        period.reevaluateBuffer(positionUs);
    }
}
