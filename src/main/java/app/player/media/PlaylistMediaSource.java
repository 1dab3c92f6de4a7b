package app.player.media;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import androidx.annotation.NonNull;

import app.cache.AssetCache;
import app.playback.PlaybackFactory;
import app.weldetro.WeldetroSettings;
import app.weldetro.PlaybackEnvironment;
import app.media.model.DownloadableItem;
import com.apple.android.music.playback.queue.PlaybackQueue;
import com.apple.android.music.playback.queue.PlaybackQueueItem;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.MediaPeriod;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.Allocator;
import com.google.android.exoplayer2.upstream.TransferListener;

/**
 * Children are kept per queue position, keyed by period index. periods holds the child and
 * periodHandles the handle it returned. timelines is shared with PeriodSourceListener (each
 * PlaylistTimeline takes a copy), and its entry is dropped whenever the index is released.
 */
public final class PlaylistMediaSource extends BaseMediaSource implements PlaybackQueue.PlaybackQueueListener {
    private final PlaybackFactory assetProvider;
    private final PlaybackQueue queue;
    private final WeldetroSettings networkState;
    private final AssetCache cache;
    private final AssetRequestManager requestManager;
    private final PlaybackEnvironment settings;
    private final SparseArray<MediaSource> periods;
    private final SparseArray<Timeline> timelines;
    private final SparseArray<MediaPeriod> periodHandles;
    private final SparseArray<MediaSource.MediaSourceCaller> sourceCallers;
    private Handler playbackHandler;
    private final ExoPlayer player;
    private AssetSource loader;

    public PlaylistMediaSource(PlaybackQueue queue, PlaybackFactory assetProvider,
                               AssetCache cache, AssetRequestManager requestManager,
                               AssetSource loader, WeldetroSettings networkState,
                               PlaybackEnvironment settings, ExoPlayer player) {
        this.player = player;
        this.queue = queue;
        this.assetProvider = assetProvider;
        this.cache = cache;
        this.requestManager = requestManager;
        this.loader = loader;
        this.networkState = networkState;
        this.settings = settings;
        periods = new SparseArray<>();
        periodHandles = new SparseArray<>();
        sourceCallers = new SparseArray<>();
        timelines = new SparseArray<>();
    }

    private MediaSource createSource(DownloadableItem item) {
        return MediaSourceFactory.create(item, assetProvider, settings, requestManager,
                cache, networkState, loader, player);
    }

    @Override
    public void onShuffleModeChanged(@NonNull PlaybackQueue queue, int mode) {
    }

    @Override
    public void onItemLoaded(@NonNull PlaybackQueue queue, @NonNull app.media.model.PlaybackQueue item) {
    }

    @Override
    public void onQueueError(@NonNull PlaybackQueue queue, @NonNull Exception e) {
    }

    @Override
    public void onItemFailed(@NonNull PlaybackQueue queue, @NonNull PlaybackQueueItem item, @NonNull Exception e) {
    }

    @Override
    public MediaItem getMediaItem() {
        return AssetMediaSource.MEDIA_ITEM;
    }

    @Override
    public void maybeThrowSourceInfoRefreshError() throws java.io.IOException {
        int size = periods.size();
        for (int i = 0; i < size; i++) {
            periods.valueAt(i).maybeThrowSourceInfoRefreshError();
        }
    }

    @Override
    public void onIndexChanged(@NonNull PlaybackQueue queue, int position) {
    }

    @Override
    public void onItemChanged(@NonNull PlaybackQueue queue, int position) {
    }

    @Override
    public void releasePeriod(MediaPeriod mediaPeriod) {
        String.format("releasePeriod: %s", mediaPeriod);
        // A handle that createPeriod() did not store is ignored, and so is one whose entry was already
        // removed.
        int index = periodHandles.indexOfValue(mediaPeriod);
        if (index < 0) {
            return;
        }
        int periodIndex = periodHandles.keyAt(index);
        if (periodIndex < 0) {
            return;
        }
        MediaSource source = periods.get(periodIndex);
        // The handle is released before its child, and then all three entries are dropped. A later
        // createPeriod() for the same index therefore builds a fresh child instead of reusing a released one.
        source.releasePeriod(mediaPeriod);
        source.releaseSource(sourceCallers.get(periodIndex));
        sourceCallers.remove(periodIndex);
        periodHandles.remove(periodIndex);
        periods.remove(periodIndex);
        timelines.remove(periodIndex);
    }

    /**
     * The queue's timeline is known before preparation, so the player can seek to any of its
     * windows at once, as the controller does right after prepare.
     */
    @Override
    public Timeline getInitialTimeline() {
        return new PlaylistTimeline(queue, timelines);
    }

    @Override
    public boolean isSingleWindow() {
        return false;
    }

    @Override
    protected void prepareSourceInternal(TransferListener transferListener) {
        playbackHandler = new Handler(Looper.myLooper());
        // Registers as a queue listener before the first timeline report, so later onQueueChanged
        // calls can resend it.
        queue.addListener(this);
        Timeline timeline = new PlaylistTimeline(queue, timelines);
        refreshSourceInfo(timeline);
    }

    @Override
    public MediaPeriod createPeriod(MediaSource.MediaPeriodId mediaPeriodId, Allocator allocator, long startPositionUs) {
        String.format("createPeriod: periodUid = %s", mediaPeriodId.periodUid);
        MediaPeriod result = null;
        // A child is created once per index and reused afterwards. It gets the player given at
        // construction and is prepared with its own PeriodSourceListener. If the queue has no entry at the index, an
        // EmptyMediaPeriod is returned and nothing is stored.
        int periodIndex = queue.positionOfId((Long) mediaPeriodId.periodUid);
        MediaSource source = periods.get(periodIndex);
        if (source == null) {
            app.media.model.PlaybackQueue entry = queue.getEntry(periodIndex);
            if (entry != null) {
                source = createSource(entry.getItem());
                sourceCallers.put(periodIndex, new PeriodSourceListener(this, queue, periodIndex, timelines));
                source.prepareSource(sourceCallers.get(periodIndex), null);
                periods.put(periodIndex, source);
            } else{
                result = new EmptyMediaPeriod(periodIndex);
            }
        }
        if (result == null && source != null) {
            // The child sees the period index as its period's uid.
            result = source.createPeriod(mediaPeriodId.copyWithPeriodUid(periodIndex), allocator, startPositionUs);
            // Only one handle is kept per index. A second createPeriod() for the same index
            // overwrites the first, which releasePeriod(handle) can then no longer find.
            periodHandles.put(periodIndex, result);
        }
        return result;
    }

    @Override
    public void onQueueChanged(@NonNull PlaybackQueue playbackQueue) {
        // Queue changes before prepareSource() or after releaseSource() are ignored. The queue
        // reports on its own thread, so the timeline is handed on on the playback thread.
        Handler handler = playbackHandler;
        if (handler != null) {
            Timeline timeline = new PlaylistTimeline(playbackQueue, timelines);
            handler.post(() -> refreshSourceInfo(timeline));
        }
    }

    @Override
    public void onItemAdded(@NonNull PlaybackQueue queue, int trackType, int startMode, int status) {
    }

    @Override
    public void onRepeatModeChanged(@NonNull PlaybackQueue queue, int mode) {
    }

    @Override
    protected void releaseSourceInternal() {
        periods.size();
        // Walk backwards so removing entries does not shift the ones still to visit
        for (int i = periods.size() - 1; i >= 0; i--) {
            int index = periods.keyAt(i);
            MediaSource source = periods.valueAt(i);
            MediaPeriod handle = periodHandles.get(index);
            if (handle != null) {
                // The same order as the single release: handle first, then the child.
                source.releasePeriod(handle);
                periodHandles.remove(index);
            }
            source.releaseSource(sourceCallers.get(index));
            sourceCallers.remove(index);
            periods.remove(index);
        }
        timelines.clear();
        // Cleared before the listener is removed, so a late onQueueChanged sees null and does
        // nothing.
        playbackHandler = null;
        queue.removeListener(this);
    }
}
