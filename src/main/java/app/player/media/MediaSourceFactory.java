package app.player.media;

import app.asset.AssetConfig;
import app.cache.AssetCache;
import app.weldetro.WeldetroSettings;
import app.weldetro.PlaybackEnvironment;
import app.media.model.DownloadableItem;

public class MediaSourceFactory {
    /**
     * The environment, cache and networkState arguments are not used. Settings come from
     * assetConfig.getEnvironment() and the content id from assetConfig.getId().
     */
    public static i1.g_2 create(DownloadableItem item, AssetConfig assetConfig,
                                PlaybackEnvironment environment, AssetRequestManager manager,
                                AssetCache cache, WeldetroSettings networkState,
                                AssetSource loader) {
        item.getTitle();
        return new AssetMediaSource(item, assetConfig.getId(),
                assetConfig.getEnvironment(), loader, manager);
    }
}
