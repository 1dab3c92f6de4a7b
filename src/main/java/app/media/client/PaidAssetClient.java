package app.media.client;

import android.net.Uri;

/**
 * Asks the asset service for a purchased song: the same request with the purchase action and its
 * parameter added.
 */
public final class PaidAssetClient extends NetworkAssetClient {
    public PaidAssetClient(String action, long id, String params) {
        super(Long.toString(id));
        query += "action=" + Uri.encode(action) + "&params=" + Uri.encode(params) + "&";
    }
}
