/*
 * Adapts one downloadable item to ExoPlayer as a source with a single placeholder period.
 * Preparing publishes a fixed timeline at once. Each createPeriod builds a RemoteMediaPeriod that
 * fetches the asset itself and reports back to this source as its MediaSourceCaller, so the
 * timeline of the period's inner stream replaces the placeholder through onSourceInfoRefreshed.
 */
package app.player.media;

import android.net.Uri;

import app.weldetro.PlaybackEnvironment;
import app.media.model.DownloadableItem;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.MediaPeriod;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.SinglePeriodTimeline;
import com.google.android.exoplayer2.upstream.Allocator;
import com.google.android.exoplayer2.upstream.TransferListener;

/**
 * Reports a fixed timeline as soon as it is prepared. Every createPeriod returns a new
 * RemoteMediaPeriod, so releasePeriod expects one of those and any other type throws
 * ClassCastException.
 */
public final class AssetMediaSource extends BaseMediaSource implements MediaSource.MediaSourceCaller {
    /**
     * Shared empty-URI item, and PlaylistMediaSource returns this same instance from its own
     * getMediaItem.
     */
    static final MediaItem MEDIA_ITEM = MediaItem.fromUri(Uri.EMPTY);
    private final AssetSource loader;
    private final AssetRequestManager requestManager;
    private final DownloadableItem item;
    private final String contentId;
    private final PlaybackEnvironment settings;
    private final ExoPlayer player;

    AssetMediaSource(DownloadableItem item, String contentId, PlaybackEnvironment settings,
                     AssetSource loader, AssetRequestManager requestManager, ExoPlayer player) {
        this.item = item;
        this.contentId = contentId;
        this.settings = settings;
        this.loader = loader;
        this.requestManager = requestManager;
        this.player = player;
    }

    @Override
    public MediaItem getMediaItem() {
        return MEDIA_ITEM;
    }

    /**
     * There is nothing to report, because preparation only publishes a fixed timeline and cannot
     * fail.
     */
    @Override
    public void maybeThrowSourceInfoRefreshError() {
    }

    @Override
    public void releasePeriod(MediaPeriod mediaPeriod) {
        ((RemoteMediaPeriod) mediaPeriod).release();
    }

    @Override
    protected void prepareSourceInternal(TransferListener transferListener) {
        // Durations are unknown and the window is dynamic and not seekable, so the player relies
        // on the timeline that a period's inner stream reports later.
        refreshSourceInfo(new SinglePeriodTimeline(C.TIME_UNSET, C.TIME_UNSET, 0L, 0L, false, true, false, null, getMediaItem()));
    }

    @Override
    public MediaPeriod createPeriod(MediaSource.MediaPeriodId mediaPeriodId, Allocator allocator, long startPositionUs) {
        // Nothing is cached: each call builds a separate period, and each one receives this source
        // as the caller for its timelines.
        return new RemoteMediaPeriod(item, contentId, settings,
                player, this, mediaPeriodId, allocator, loader, requestManager);
    }

    @Override
    public void onSourceInfoRefreshed(MediaSource mediaSource, Timeline timeline) {
        // Timelines reported by its periods reach only the callers registered between
        // prepareSource and releaseSource.
        refreshSourceInfo(timeline);
    }

    /**
     * Periods are released one at a time through releasePeriod, so there is nothing further to
     * release here.
     */
    @Override
    protected void releaseSourceInternal() {
    }
}
