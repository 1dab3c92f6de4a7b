/*
 * Base for the tasks that turn a DownloadableItem into a DownloadInfo. AssetRequestManager submits
 * an instance to its executor, where run calls the subclass's fetchAsset. The outcome is posted as
 * a Message to this Handler, so handleMessage calls the listener on the looper given at
 * construction. Subclasses share the helpers for the age check, lease requests, flavor choice and
 * the captive-portal probe.
 */
package app.player.media;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.cache.AssetCache;
import app.weldetro.PlaybackEnvironment;
import app.media.model.DownloadInfo;
import app.media.model.DownloadableItem;
import app.media.model.InvalidResponseException;
import app.media.model.StatusException;

import java.io.IOException;

public abstract class AssetFetchTask extends Handler implements Runnable {
    final DownloadableItem request;
    final PlaybackEnvironment session;
    final AssetSource source;
    final AssetCache cache;
    final AssetRequestManager manager;
    final boolean requiresLease;
    protected final AssetSource.ErrorListener errorListener;
    private final AssetRequestListener listener;
    private final FlavorSelector flavorSelector;

    public AssetFetchTask(AssetRequestManager manager, DownloadableItem request, PlaybackEnvironment session, AssetSource source, boolean requiresLease, FlavorSelector flavorSelector, AssetCache cache, Looper looper, AssetRequestListener listener, AssetSource.ErrorListener errorListener) {
        super(looper);
        this.manager = manager;
        this.request = request;
        this.session = session;
        this.source = source;
        this.requiresLease = requiresLease;
        this.flavorSelector = flavorSelector;
        this.cache = cache;
        this.listener = listener;
        this.errorListener = errorListener;
    }

    /**
     * Reports code 3770, with the id as text, to errorListener before throwing, so the error
     * listener hears of it even though the throw ends the fetch.
     */
    protected void requireAgeVerification(long assetId) throws StatusException {
        if (this.isAgeRestricted()) {
            String idText = Long.toString(assetId);
            this.errorListener.onError(3770, idText);
            throw new StatusException("PLAYBACK_ERRORCODE_AGE_VERIFICATION_REQUIRED", 3770);
        }
    }

    /**
     * Does nothing unless the session allows streaming and this task was built with requiresLease.
     * In that case it asks the manager for a renewing lease, and blocks on the lease thread only
     * when waitForLease is true.
     */
    void requestLease(boolean waitForLease) throws IOException {
        if (!this.session.isStreamingAllowed()) {
        } else {
            if (this.requiresLease) {
                Boolean.toString(waitForLease);
                this.manager.acquireLease(true, waitForLease);
            }

        }
    }

    /**
     * Returns false whatever the arguments, so leases are requested without waiting unless a
     * subclass overrides this.
     */
    protected boolean shouldWaitForLease(boolean fromDownload, boolean fromCache) {
        return false;
    }

    protected String[] getFlavors() {
        return this.flavorSelector.flavorsFor(this.request);
    }

    /**
     * True only for cloud items whose session getMaxBytes value is at least zero and below the
     * current wall-clock time in milliseconds.
     */
    protected boolean isAgeRestricted() {
        long maxBytes = session.getMaxBytes();
        return request.isCloudItem() && 0 <= maxBytes && maxBytes < System.currentTimeMillis();
    }

    protected void checkCaptivePortal() throws InvalidResponseException {
        // Throws only when both checks fail: the session reports no internet access and the probe
        // URL is unreachable.
        if (!this.session.hasInternetAccess() && !this.session.isUrlReachable("https://www.apple.com")) {
            throw new InvalidResponseException("Checking captive portal, Host is unreachable with current settings ");
        }
    }

    @Override
    public void handleMessage(Message message) {
        switch(message.what) {
            case 1:
                this.listener.onSuccess(this.request, (DownloadInfo)message.obj);
                break;
            case 2:
                this.listener.onError(this.request, (IOException)message.obj);
        }

    }

    @Override
    public void run() {
        try {
            // Runs on the executor thread; obtainMessage binds the message to this Handler, so the
            // listener call happens on its looper, not here.
            this.obtainMessage(1, this.fetchAsset()).sendToTarget();
        } catch (IOException ex) {
            this.obtainMessage(2, ex).sendToTarget();
        }

    }

    protected abstract DownloadInfo fetchAsset() throws IOException;
}
