/*
 * Backend that tasks call to fetch asset info for given flavors and to request a lease;
 * ErrorListener takes a numeric code and a message.
 */
package app.player.media;

import app.media.model.DownloadInfo;

public interface AssetSource {
    String getSourceId();

    DownloadInfo fetchAssetInfo(long assetId, String[] flavors, boolean requiresLease);

    boolean requestLease(boolean renew);

    void reset();

    public interface ErrorListener {
        void onError(int code, String message);
    }
}
