package app.player.media;

import android.net.Uri;

import androidx.annotation.NonNull;

import app.asset.AssetRequestParams;
import app.weldetro.PlaybackEnvironment;
import app.media.model.DownloadInfo;
import app.media.model.DownloadableItem;
import app.media.model.InvalidQueueIndexException;
import v0.v_2;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The inner period exists only after onSuccess has prepared the inner source and that source has
 * reported a timeline. The delegating methods dereference period, so they must not be called
 * before then.
 */
final class RemoteMediaPeriod implements v0.e_2.a_2, i1.f_2, i1.f_2.a_2,
        i1.g_2.a_2, v0.r_2.a_2, AssetRequestListener {
    private static final i1.g_2.b_2 EMPTY_PERIOD_ID = new i1.g_2.b_2(0);
    private final i1.g_2.a_2 sourceCallback;
    private final i1.g_2.b_2 periodId;
    private final AssetSource loader;
    private final AssetRequestManager playbackListener;
    private final PlaybackEnvironment settings;
    private final v0.e_2 player;
    private final v1.b_2 allocator;
    private final AtomicBoolean prepared;
    private final AtomicBoolean started;
    private final AtomicBoolean released;
    private final AtomicBoolean playing;
    private final DownloadableItem item;
    private final String contentId;
    private i1.f_2 period;
    private i1.g_2 mediaSource;
    private i1.f_2.a_2 callback;
    private long startPositionUs;
    private Uri streamUri;
    private Uri alternateUri;
    private Uri fallbackUri;
    private boolean encrypted;

    RemoteMediaPeriod(DownloadableItem item, String contentId, PlaybackEnvironment settings,
                      v0.e_2 player, i1.g_2.a_2 listener, i1.g_2.b_2 mediaPeriodId,
                      v1.b_2 allocator, AssetSource loader,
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
        // The registration made here is undone by player.f(this) in release().
        player.b(this);
    }

    private void prepareSource() {
        Objects.toString(streamUri);
        Objects.toString(alternateUri);
        Objects.toString(fallbackUri);
        // Marked started so that a later G() with playWhenReady posts message 2 rather than
        // preparing again.
        started.set(true);
        mediaSource = new k1.i_2(streamUri, new AssetRequestParams(contentId, settings, null,
                item.getArtworkUrl(), alternateUri, fallbackUri, encrypted), k1.e_2.a, 3, null, null,
                new l1.d_2());
        mediaSource.c(player, false, this);
    }

    @Override
    public void B(int what, Object message) {
        // Message 1 builds the inner source. Message 2 passes true to acquireLeaseQuietly. Other
        // codes are ignored.
        switch (what) {
            case 1:
                prepareSource();
                break;
            case 2:
                playbackListener.acquireLeaseQuietly(true);
                break;
        }
    }

    @Override
    public void n(v0.d_2 error) {
    }

    @Override
    public void w() {
    }

    void release() {
        // The inner period is released before the inner source. Setting released stops G() from
        // posting further messages.
        if (mediaSource != null) {
            if (period != null) {
                mediaSource.b(period);
                period = null;
            }
            mediaSource.b();
            mediaSource = null;
        }
        callback = null;
        player.f(this);
        released.set(true);
    }

    @Override
    public void c(i1.f_2 mediaPeriod) {
        if (callback != null) {
            callback.c(this);
        }
    }

    @Override
    public void e(i1.f_2 mediaPeriod) {
        if (callback != null) {
            callback.e(this);
        }
    }

    @Override
    public void onError(@NonNull DownloadableItem request, @NonNull IOException exception) {
    }

    @Override
    public void G(boolean playWhenReady, int playbackState) {
        // Acts only on a change of playWhenReady, only before release, and only while player.g()
        // equals this period's index. The first switch to play posts message 1 once, guarded by
        // compareAndSet. Later plays post message 2 only when streaming is allowed.
        if (playing.get() != playWhenReady && released.get() == false) {
            if (player.g() == periodId.a) {
                if (playWhenReady == true) {
                    if (started.compareAndSet(false, true) == true) {
                        player.d(new v0.e_2.b_2(this, 1, null));
                    } else if (settings.isStreamingAllowed()) {
                        player.d(new v0.e_2.b_2(this, 2, Boolean.TRUE));
                    }
                }
                playing.set(playWhenReady);
            }
        }
    }

    @Override
    public void K(i1.n_2 trackGroups, u1.f_2 trackSelections) {
    }

    @Override
    public void M(v_2 timeline, Object manifest) {
    }

    @Override
    public void i(int i) {
    }

    @Override
    public void a() throws InvalidQueueIndexException {
        if (period != null) {
            period.a();
        }
    }

    @Override
    public void b(i1.f_2.a_2 callback, long startPositionUs) {
        player.c();
        this.callback = callback;
        this.startPositionUs = startPositionUs;
        boolean playWhenReady = player.c();
        playing.set(playWhenReady);
        prepared.set(true);
        // The asset is requested with true when player.g() equals this period's index or
        // player.j().p() holds, and with false otherwise.
        boolean requestNow = (player.g() == periodId.a || player
                .j().p()) ? true : false;
        playbackListener.requestAsset(item, this, requestNow);
    }

    @Override
    public long l(u1.e_2[] trackSelections, boolean[] mayRetainStreamFlags,
                  i1.j_2[] streams, boolean[] streamResetFlags, long positionUs) {
        return period.l(trackSelections, mayRetainStreamFlags, streams,
                streamResetFlags, positionUs);
    }

    @Override
    public long d() {
        return period.d();
    }

    @Override
    public long e() {
        return period.e();
    }

    @Override
    public boolean f() {
        return false;
    }

    @Override
    public void onSuccess(@NonNull DownloadableItem request, @NonNull DownloadInfo assetInfo) {
        // Only protection type 7 with a non-null local path prepares the source. Any other
        // response leaves the period unprepared. Empty license or key strings are treated as
        // absent.
        if (assetInfo.getProtectionType() == 7) {
            String filePath = assetInfo.getLocalPath();
            String licenseUrl = assetInfo.getLicenseUrl();
            String keyUrl = assetInfo.getKeyUrl();
            if (filePath != null) {
                streamUri = Uri.parse(filePath);
                alternateUri = (licenseUrl != null && licenseUrl.isEmpty() == false) ?
                        Uri.parse(licenseUrl) : null;
                fallbackUri = (keyUrl != null && keyUrl.isEmpty() == false) ?
                        Uri.parse(keyUrl) : null;
                encrypted = assetInfo.isPreview();
                prepareSource();
            }
        }
    }

    @Override
    public void a(i1.g_2 mediaSource, v_2 timeline, Object manifest) {
        sourceCallback.a(mediaSource, timeline, manifest);
        // The inner period is created on the first timeline report only, always with index 0.
        // Later reports are just forwarded.
        if (period == null) {
            period = this.mediaSource.d(EMPTY_PERIOD_ID, allocator);
            period.b(this, startPositionUs);
        }
    }

    @Override
    public i1.n_2 b() {
        return period.b();
    }

    @Override
    public long b(long positionUs) {
        return period.b(positionUs);
    }

    @Override
    public long c() {
        return period.c();
    }

    @Override
    public boolean c(long positionUs) {
        return period.c(positionUs);
    }

    @Override
    public void a(long positionUs) {
        period.a(positionUs);
    }
}
