/*
 * Builds the source that PlaylistMediaSource uses for one queue item: an AssetMediaSource for the
 * item, with the content id and playback environment read from the PlaybackFactory.
 */
package app.player.media;

import app.cache.AssetCache;
import app.playback.PlaybackFactory;
import app.weldetro.WeldetroSettings;
import app.weldetro.PlaybackEnvironment;
import app.media.model.DownloadableItem;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;

public class MediaSourceFactory {
    public static MediaSource create(DownloadableItem item, PlaybackFactory assetConfig,
                                PlaybackEnvironment environment, AssetRequestManager manager,
                                AssetCache cache, WeldetroSettings networkState,
                                AssetSource loader, ExoPlayer player) {
        item.getTitle();
        // A new source is built on every call and none is cached here, so PlaylistMediaSource
        // keeps one per index itself.
        return new AssetMediaSource(item, assetConfig.getId(),
                assetConfig.getEnvironment(), loader, manager, player);
    }
}
