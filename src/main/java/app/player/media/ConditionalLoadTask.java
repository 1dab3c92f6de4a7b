/*
 * Callable that asks the loader for a lease, passing forceLoad through, only when the environment
 * allows streaming and the network is available. In every other case it returns FALSE without
 * calling the loader.
 */
package app.player.media;

import app.weldetro.PlaybackEnvironment;

import java.util.concurrent.Callable;

final class ConditionalLoadTask implements Callable {
    private final PlaybackEnvironment settings;
    private final AssetSource loader;
    private final boolean forceLoad;

    ConditionalLoadTask(PlaybackEnvironment settings, AssetSource loader, boolean forceLoad) {
        this.settings = settings;
        this.loader = loader;
        this.forceLoad = forceLoad;
    }

    public Boolean loadIfReady() {
        Boolean result = Boolean.FALSE;
        if (settings.isStreamingAllowed() && settings.isNetworkAvailable()) {
            result = loader.requestLease(forceLoad);
            result.booleanValue();
        }
        return result;
    }

    @Override
    public Object call() {
        return loadIfReady();
    }
}
