/*
 * Resolves a source-type-3 item when the session does not allow streaming. fetchAsset accepts a
 * direct location for track type 7, then looks up cached metadata for the chosen flavor under
 * source code 3 and then 1. Failing both, it fetches from the network through NetworkAssetClient
 * with the full flavor list. It never calls requestLease, and the constructor passes requiresLease
 * as false.
 */
package app.player.media;

import android.net.ConnectivityManager;
import android.os.Looper;

import app.cache.AssetCache;
import app.weldetro.PlaybackEnvironment;
import app.media.client.NetworkAssetClient;
import app.media.model.DownloadInfo;
import app.media.model.DownloadableItem;
import app.media.model.InvalidResponseException;
import app.media.model.NoAssetException;

import java.io.IOException;
import java.util.Arrays;

final class NetworkAssetTask extends AssetFetchTask {

    NetworkAssetTask(AssetRequestManager manager, DownloadableItem request, PlaybackEnvironment session, AssetSource source, FlavorSelector flavorSelector, AssetCache cache, Looper looper, AssetRequestListener listener, AssetSource.ErrorListener errorListener) {
        super(manager, request, session, source, false, flavorSelector, cache, looper, listener, errorListener);
    }

    /**
     * Same rules as DownloadAssetTask.buildUrlAsset: the file path is used as given, and a
     * non-numeric id becomes 0.
     */
    private static DownloadInfo buildUrlAsset(DownloadableItem item) {
        // Items of track type 7 carry their playable location in the file path
        if (item.getTrackType() != 7) {
            return null;
        }
        String filePath = item.getFilePath();
        if (filePath == null || filePath.isEmpty()) {
            return null;
        }

        long assetId = 0L;
        try {
            assetId = Long.parseLong(item.getId());
        } catch (Exception ex) {

        }

        String flavor = "HQ";
        if ((item.getTrackType() != 1) && (item.getTrackType() != 5)) {
            flavor = "480p";
        }

        DownloadInfo info = new DownloadInfo(assetId, flavor, 1);
        info.setLocalPath(filePath);

        return info;
    }

    @Override
    protected DownloadInfo fetchAsset() throws IOException {
        DownloadInfo metaInfo = buildUrlAsset(request);
        if (metaInfo != null) {
            return metaInfo;
        }


        long assetId;
        try {
            assetId = Long.parseLong(this.request.getId());
        } catch (NumberFormatException ex) {
            // Non-numeric ids fail here as an IOException, after the track-type-7 path has had its
            // chance.
            throw new IOException(ex);
        }

        String[] flavors = this.getFlavors();
        if (flavors != null && flavors.length != 0) {
            String.format("Requesting asset: id = %d, title = %s, flavors = %s", new Object[]{assetId, this.request.getTitle(), Arrays.toString(flavors)});
            // Flavor lists run from highest to lowest bitrate, so wifi takes the first entry and any
            // other network type takes the last.
            String flavor = this.session.getActiveNetworkType() == ConnectivityManager.TYPE_WIFI ? flavors[0] : flavors[flavors.length - 1];
            // A hit under either source code returns after the age check, which throws for
            // restricted items.
            DownloadInfo info = this.cache.getMetadata(assetId, 3, flavor);
            if (info != null) {
                this.requireAgeVerification(assetId);
            } else {
                info = this.cache.getMetadata(assetId, 1, flavor);
                if (info != null) {
                    this.requireAgeVerification(assetId);
                } else {
                    // Only this network path checks availability, and unlike DownloadAssetTask
                    // there is no captive-portal probe.
                    if (!this.session.isNetworkAvailable()) {
                        throw new InvalidResponseException("Network is unreachable with current settings");
                    }

                    // The client is built from the raw string id, not the parsed number.
                    info = (new NetworkAssetClient(request.getId())).fetch(flavors);
                    // A missing result, or one without a local path, becomes NoAssetException.
                    if (info == null || info.getLocalPath() == null || info.getLocalPath().isEmpty()) {
                        throw new NoAssetException(request);
                    }
                }
            }

            return info;
        } else {
            throw new IOException(new IllegalStateException("No asset flavors specified"));
        }
    }
}
