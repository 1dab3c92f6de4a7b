/*
 * Fetches asset information for a song and first obtains a playback lease when the caller says one
 * is needed. The volatile leased flag is shared by fetchAssetInfo, requestLease and reset: a
 * granted lease serves later fetches until reset clears it or a later request fails. Network
 * errors in either step turn into null or false rather than exceptions.
 */
package app.source;

import app.media.client.NetworkAssetClient;
import app.media.model.DownloadInfo;
import app.player.media.AssetSource;
import app.weldetro.PlaybackEnvironment;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The subscriber's asset source: it takes the account's playback lease from the licence server
 * (LEASE_URL, a POST that answers 200 when granted) and asks the asset service for a song under
 * it. A refused lease is reported to the error listener with the server's status.
 */
public final class MediaSourceHolder implements AssetSource {
    static final String LEASE_URL = "https://lease.invalid/v1/lease";
    private final PlaybackEnvironment environment;
    private final AssetSource.ErrorListener errorListener;
    /**
     * The field is volatile, so a lease granted or reset on one thread is visible to fetches on
     * other threads.
     */
    private volatile boolean leased;

    public MediaSourceHolder(PlaybackEnvironment environment, AssetSource.ErrorListener errorListener) {
        this.environment = environment;
        this.errorListener = errorListener;
    }

    @Override
    public String getSourceId() {
        return environment.getAccountId();
    }

    @Override
    public DownloadInfo fetchAssetInfo(long assetId, String[] flavors, boolean requiresLease) {
        // When requiresLease is false, the lease is skipped entirely. Otherwise a missing lease is
        // requested once without renewal, and a refusal returns null.
        if (requiresLease && !leased && !requestLease(false)) {
            return null;
        }
        try {
            // Any IOException returns null here, and a reply other than 200 also yields null from
            // fetch.
            return new NetworkAssetClient(Long.toString(assetId)).fetch(flavors);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public boolean requestLease(boolean renew) {
        HttpURLConnection connection = null;
        // A status of 0 marks a request that got no response, and it is what the error listener
        // receives in that case.
        int status = 0;
        try {
            connection = (HttpURLConnection) new URL(PlaybackEnvironment.serviceUrl(LEASE_URL + "?renew=" + renew)).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Authorization", "Bearer " + environment.getDeveloperToken());
            connection.setRequestProperty("Music-User-Token", environment.getUserToken());
            status = connection.getResponseCode();
        } catch (IOException e) {
            status = 0;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Any status other than 200, including 0 after an IOException, clears leased. A failed
        // renewal therefore also drops a lease granted earlier.
        leased = status == HttpURLConnection.HTTP_OK;
        if (!leased) {
            // Each refused request reaches the listener, so a fetch that needs a lease reports
            // each failed attempt.
            errorListener.onError(status, "playback lease refused");
        }
        return leased;
    }

    @Override
    public void reset() {
        leased = false;
    }
}
