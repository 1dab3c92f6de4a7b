package app.playback;

import app.cache.AssetCache;
import app.cache.AssetDownloadManager;
import app.player.media.ConnectionSpeedTracker;
import app.weldetro.PlaybackEnvironment;

/**
 * What each song's media source is made with (the media sources call it AssetConfig): the
 * environment and the storefront id the streams are asked for under.
 */
public class PlaybackFactory {
    private final PlaybackEnvironment environment;

    public PlaybackFactory(PlaybackEnvironment environment, AssetDownloadManager downloadManager, AssetCache cache, ConnectionSpeedTracker speedTracker) {
        this.environment = environment;
    }

    public String getId() {
        return environment.getSessionKey();
    }

    public PlaybackEnvironment getEnvironment() {
        return environment;
    }
}
