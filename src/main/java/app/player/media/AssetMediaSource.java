package app.player.media;

import app.weldetro.PlaybackEnvironment;
import app.media.model.DownloadableItem;
import v0.v_2;

/**
 * Reports a fixed timeline as soon as c() is called. Every d() returns a new RemoteMediaPeriod, so
 * b() expects one of those and any other type throws ClassCastException.
 */
public final class AssetMediaSource implements i1.g_2, i1.g_2.a_2 {
    private final AssetSource loader;
    private final AssetRequestManager config;
    private final DownloadableItem item;
    private final String contentId;
    private final PlaybackEnvironment settings;
    private i1.g_2.a_2 callback;
    private v0.e_2 player;

    AssetMediaSource(DownloadableItem item, String contentId, PlaybackEnvironment settings,
                     AssetSource loader, AssetRequestManager config) {
        this.item = item;
        this.contentId = contentId;
        this.settings = settings;
        this.loader = loader;
        this.config = config;
    }

    @Override
    public void a() {
    }

    @Override
    public void b(i1.f_2 mediaPeriod) {
        ((RemoteMediaPeriod) mediaPeriod).release();
    }

    @Override
    public void c(v0.e_2 player, boolean isTopLevel, i1.g_2.a_2 callback) {
        this.player = player;
        this.callback = callback;
        callback.a(this, new i1.l_2(-9223372036854775807L, -9223372036854775807L, 0L, 0L, false, true), null);
    }

    @Override
    public i1.f_2 d(i1.g_2.b_2 mediaPeriodId, v1.b_2 allocator) {
        return new RemoteMediaPeriod(item, contentId, settings,
                player, this, mediaPeriodId, allocator, loader, config);
    }

    @Override
    public void a(i1.g_2 mediaSource, v_2 timeline, Object manifest) {
        // Timelines reported by its periods are forwarded only between c() and b(), since b()
        // clears the callback.
        if (callback != null) {
            callback.a(this, timeline, manifest);
        }
    }

    @Override
    public void b() {
        callback = null;
        player = null;
    }
}
