package app.player.media;

import android.util.SparseArray;

import androidx.annotation.NonNull;

import app.asset.AssetConfig;
import app.cache.AssetCache;
import app.weldetro.WeldetroSettings;
import app.weldetro.PlaybackEnvironment;
import app.media.model.DownloadableItem;
import com.apple.android.music.playback.queue.PlaybackQueue;
import com.apple.android.music.playback.queue.PlaybackQueueItem;
import v0.v_2;

/**
 * Children are kept per queue position, keyed by period index. periods holds the child and
 * periodHandles the handle it returned. timelines is shared with PlaylistTimeline and
 * PeriodSourceListener, and its entry is dropped whenever the index is released.
 */
public final class PlaylistMediaSource implements i1.g_2, PlaybackQueue.PlaybackQueueListener {
    private final AssetConfig assetProvider;
    private final PlaybackQueue queue;
    private final WeldetroSettings networkState;
    private final AssetCache contentProvider;
    private final AssetRequestManager config;
    private final PlaybackEnvironment settings;
    private final SparseArray<i1.g_2> periods;
    private final SparseArray<v_2> timelines;
    private final SparseArray<i1.f_2> periodHandles;
    private i1.g_2.a_2 sourceListener;
    private v0.e_2 player;
    private AssetSource loader;

    public PlaylistMediaSource(PlaybackQueue queue, AssetConfig assetProvider,
                               AssetCache contentProvider, AssetRequestManager config,
                               AssetSource loader, WeldetroSettings networkState,
                               PlaybackEnvironment settings) {
        this.queue = queue;
        this.assetProvider = assetProvider;
        this.contentProvider = contentProvider;
        this.config = config;
        this.loader = loader;
        this.networkState = networkState;
        this.settings = settings;
        periods = new SparseArray<>();
        periodHandles = new SparseArray<>();
        timelines = new SparseArray<>();
    }

    private i1.g_2 createSource(DownloadableItem item) {
        return MediaSourceFactory.create(item, assetProvider, settings, config,
                contentProvider, networkState, loader);
    }

    @Override
    public void onItemAdded(@NonNull PlaybackQueue playbackQueue, int i) {
    }

    @Override
    public void onItemLoaded(@NonNull PlaybackQueue playbackQueue, @NonNull app.media.model.PlaybackQueue playbackQueue2) {
    }

    @Override
    public void onQueueError(@NonNull PlaybackQueue playbackQueue, @NonNull Exception e) {
    }

    @Override
    public void onItemFailed(@NonNull PlaybackQueue playbackQueue, @NonNull PlaybackQueueItem playbackQueueItem, @NonNull Exception e) {
    }

    @Override
    public void a() {
        int size = periods.size();
        for (int i = 0; i < size; i++) {
            periods.valueAt(i).a();
        }
    }

    @Override
    public void onIndexChanged(@NonNull PlaybackQueue playbackQueue, int i) {
    }

    @Override
    public void onItemChanged(@NonNull PlaybackQueue playbackQueue, int i) {
    }

    @Override
    public void b(i1.f_2 mediaPeriod) {
        String.format("releasePeriod: %s", mediaPeriod);
        // A handle that d() did not store is ignored, and so is one whose entry was already
        // removed.
        int index = periodHandles.indexOfValue(mediaPeriod);
        if (index < 0) {
            return;
        }
        int periodIndex = periodHandles.keyAt(index);
        if (periodIndex < 0) {
            return;
        }
        i1.g_2 source = periods.get(periodIndex);
        // The handle is released before its child, and then all three entries are dropped. A later
        // d() for the same index therefore builds a fresh child instead of reusing a released one.
        source.b(mediaPeriod);
        source.b();
        periodHandles.remove(periodIndex);
        periods.remove(periodIndex);
        timelines.remove(periodIndex);
    }

    @Override
    public void c(v0.e_2 player, boolean isTopLevel, i1.g_2.a_2 listener) {
        this.player = player;
        sourceListener = listener;
        // Registers as a queue listener before the first timeline report, so later onQueueChanged
        // calls can resend it.
        queue.addListener(this);
        v_2 timeline = new PlaylistTimeline(queue, timelines);
        sourceListener.a(this, timeline, null);
    }

    @Override
    public i1.f_2 d(i1.g_2.b_2 mediaPeriodId, v1.b_2 allocator) {
        String.format("createPeriod: periodIndex = %d", mediaPeriodId.a);
        i1.f_2 result = null;
        // A child is created once per index and reused afterwards. It gets the player and listener
        // stored in c(), so c() must run first. If the queue has no entry at the index, an
        // EmptyMediaPeriod is returned and nothing is stored.
        int periodIndex = mediaPeriodId.a;
        i1.g_2 source = periods.get(periodIndex);
        if (source == null) {
            app.media.model.PlaybackQueue entry = queue.getEntry(periodIndex);
            if (entry != null) {
                source = createSource(entry.getItem());
                source.c(player, false,
                        new PeriodSourceListener(this, queue, periodIndex, timelines, sourceListener));
                periods.put(periodIndex, source);
            } else{
                result = new EmptyMediaPeriod(periodIndex);
            }
        }
        if (result == null && source != null) {
            result = source.d(mediaPeriodId, allocator);
            // Only one handle is kept per index. A second d() for the same index overwrites the
            // first, which b(handle) can then no longer find.
            periodHandles.put(periodIndex, result);
        }
        return result;
    }

    @Override
    public void onQueueChanged(@NonNull PlaybackQueue playbackQueue) {
        // Queue changes before c() or after b() are ignored because sourceListener is null then.
        if (sourceListener != null) {
            v_2 timeline = new PlaylistTimeline(playbackQueue, timelines);
            sourceListener.a(this, timeline, null);
        }
    }

    @Override
    public void onItemMoved(@NonNull PlaybackQueue playbackQueue, int i, int i2, int i3) {
    }

    @Override
    public void onItemRemoved(@NonNull PlaybackQueue playbackQueue, int i) {
    }

    @Override
    public void b() {
        periods.size();
        // Walk backwards so removing entries does not shift the ones still to visit
        for (int i = periods.size() - 1; i >= 0; i--) {
            int index = periods.keyAt(i);
            i1.g_2 source = periods.valueAt(i);
            i1.f_2 handle = periodHandles.get(index);
            if (handle != null) {
                // The same order as the single release: handle first, then the child.
                source.b(handle);
                periodHandles.remove(index);
            }
            source.b();
            periods.remove(index);
        }
        player = null;
        // Cleared before the listener is removed, so a late onQueueChanged sees null and does
        // nothing.
        sourceListener = null;
        queue.removeListener(this);
    }
}
