/*
 * Resolves a source-type-3 item when streaming is allowed, trying cheaper sources before the
 * network. fetchAsset first accepts a direct location for track type 7, then a readable local
 * download, then cached metadata for the chosen flavor. Only after those does it ask the
 * AssetSource over the network, following reachability and captive-portal checks. Download and
 * cache hits pass the age check and may request a lease before returning.
 */
package app.player.media;

import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.OperationCanceledException;

import app.cache.AssetCache;
import app.weldetro.PlaybackEnvironment;
import app.media.model.AssetReadException;
import app.media.model.DownloadInfo;
import app.media.model.DownloadableItem;
import app.media.model.InvalidResponseException;
import app.media.model.NoAssetException;
import app.media.model.NoDownloadedAssetException;
import app.media.model.SinfExtractionException;
import app.media.util.UriUtil;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

final class DownloadAssetTask extends AssetFetchTask {
    DownloadAssetTask(AssetRequestManager manager, DownloadableItem request, PlaybackEnvironment session, FlavorSelector flavorSelector, AssetSource source, boolean requiresLease, AssetCache cache, Looper looper, AssetRequestListener listener, AssetSource.ErrorListener errorListener) {
        super(manager, request, session, source, requiresLease, flavorSelector, cache, looper, listener, errorListener);
    }

    /**
     * Builds an info with source code 1 whose local path is the item's file path as given, without
     * checking that it exists; a non-numeric id leaves assetId at 0 instead of failing.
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

    /**
     * Returns null, so fetchAsset falls back to the cache and network, when the path is empty or
     * not a local URI, when the file is missing or unreadable, or when LocalFileReader fails on
     * it.
     */
    private static DownloadInfo buildFileAsset(DownloadableItem item, PlaybackEnvironment session) {
        String filePath = item.getFilePath();
        if (filePath != null && !filePath.isEmpty()) {
            Uri uri = Uri.parse(filePath);
            if (!UriUtil.isLocalUri(uri)) {
                return null;
            } else {
                File file = new File(uri.getPath());
                if (!file.exists()) {
                    new NoDownloadedAssetException(item, 3);
                    return null;
                } else if (!file.canRead()) {
                    new AssetReadException(item, 3);
                    return null;
                } else {
                    // fetchAsset has already parsed this same id, so a bad id fails there first.
                    long assetId = Long.parseLong(item.getId());
                    // Any track type other than 1 and 5 (audio) is labelled 720p.
                    String flavor = item.getTrackType() == 1 || item.getTrackType() == 5 ? "HQ" : "720p";
                    DownloadInfo info = new DownloadInfo(assetId, flavor, 3);
                    // The stored path is normalised to a file URI built from the File, and the
                    // size comes from the file on disk.
                    info.setLocalPath(Uri.fromFile(file).toString());
                    info.setFileSize(file.length());
                    LocalFileReader reader = new LocalFileReader(file);

                    try {
                        reader.readInto(info);
                    } catch (IOException ex) {
                        new SinfExtractionException(item, ex.getMessage());
                        return null;
                    } catch (Exception ex) {
                        new SinfExtractionException(item, ex.getMessage());
                        return null;
                    }

                    return info;
                }
            }
        } else {
            return null;
        }
    }

    @Override
    protected DownloadInfo fetchAsset() throws IOException {
        DownloadInfo metaInfo = buildUrlAsset(request);
        if (metaInfo != null) {
            return metaInfo;
        }

        long assetId;
        try {
            // A non-numeric id is wrapped in an IOException so that it reaches the listener
            // through onError.
            assetId = Long.parseLong(this.request.getId());
        } catch (NumberFormatException ex) {
            throw new IOException(ex);
        }

        DownloadInfo downloaded = buildFileAsset(this.request, this.session);
        // Stays 1 only when the network fetch was cancelled
        int cancelled = 1;
        boolean hasDownload = downloaded != null;
        DownloadInfo result;
        if (hasDownload) {
            boolean waitForLease = this.shouldWaitForLease(hasDownload, false);
            String.format("Using asset info from download: id = %d, title = %s, shouldWaitForLease = %s", new Object[]{assetId, this.request.getTitle(), Boolean.toString(waitForLease)});
            // The age check runs before any lease request, so a restricted item throws without
            // touching the lease.
            this.requireAgeVerification(assetId);
            this.requestLease(waitForLease);
            result = downloaded;
        } else {
            String[] flavors = this.getFlavors();
            if (flavors == null || flavors.length == 0) {
                throw new IOException(new IllegalStateException("No asset flavors specified"));
            }

            String.format("Requesting asset: id = %d, title = %s, flavors = %s", new Object[]{assetId, this.request.getTitle(), Arrays.toString(flavors)});
            // For example, flavors {720p, hdmv, 480p, sdmv} pick sdmv on a cellular network and
            // 720p on wifi.
            String flavor = this.session.getActiveNetworkType() == ConnectivityManager.TYPE_WIFI ? flavors[0] : flavors[flavors.length - 1];
            // Only the cache entry for source code 3 and the single chosen flavor is checked; the
            // network request below passes the whole list.
            DownloadInfo info = this.cache.getMetadata(assetId, 3, flavor);
            boolean cached = info != null;
            if (cached) {
                boolean waitForLease = this.shouldWaitForLease(false, cached);
                Boolean.toString(waitForLease);
                this.requireAgeVerification(assetId);
                this.requestLease(waitForLease);
                cancelled = 0;
            } else {
                if (!this.session.isNetworkAvailable()) {
                    throw new InvalidResponseException("Network is unreachable with current settings");
                }

                // Runs only after isNetworkAvailable has passed, so the captive-portal probe is
                // made just for a network that appears to be up.
                this.checkCaptivePortal();

                try {
                    info = this.source.fetchAssetInfo(assetId, flavors, this.requiresLease);
                    cancelled = 0;
                } catch (OperationCanceledException ex) {
                    ex.toString();
                } catch (Exception ex) {
                    ex.toString();
                    cancelled = 0;
                }
            }

            if (cancelled == 0 && info == null || info.getLocalPath() == null || info.getLocalPath().isEmpty()) {
                throw new NoAssetException(this.request);
            }

            result = info;
        }

        return result;
    }
}
