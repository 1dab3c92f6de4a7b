package app.player.media;

import app.weldetro.PlaybackEnvironment;

import java.util.concurrent.Callable;

final class ConditionalLoadTask implements Callable {
    private final PlaybackEnvironment settings;
    private final AssetSource source;
    private final boolean renew;

    ConditionalLoadTask(PlaybackEnvironment settings, AssetSource source, boolean renew) {
        this.settings = settings;
        this.source = source;
        this.renew = renew;
    }

    /**
     * Returns FALSE without asking the source unless streaming is allowed and the network is
     * available. renew is passed to requestLease unchanged.
     */
    public Boolean loadIfReady() {
        Boolean result = Boolean.FALSE;
        if (settings.isStreamingAllowed() && settings.isNetworkAvailable()) {
            result = source.requestLease(renew);
            result.booleanValue();
        }
        return result;
    }

    @Override
    public Object call() {
        return loadIfReady();
    }
}
