/*
 * Resolves a paid-redownload item (source type 2) from the best available place. fetchAsset first
 * tries a readable local download. It then tries cached metadata for the chosen flavor under
 * source codes 2, 6 and 1, in that order, and finally a network request through PaidAssetClient.
 * Local and cached hits pass the age check and request a lease without waiting; a network result
 * instead requests the lease and may wait for it.
 */
package app.player.media;

import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;

import app.cache.AssetCache;
import app.weldetro.PlaybackEnvironment;
import app.media.client.PaidAssetClient;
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

final class PaidRedownloadTask extends AssetFetchTask {
    PaidRedownloadTask(AssetRequestManager manager, DownloadableItem request, PlaybackEnvironment session, AssetSource source, boolean requiresLease, FlavorSelector flavorSelector, AssetCache cache, Looper looper, AssetRequestListener listener, AssetSource.ErrorListener errorListener) {
        super(manager, request, session, source, requiresLease, flavorSelector, cache, looper, listener, errorListener);
    }

    /**
     * Same checks as DownloadAssetTask.buildFileAsset, but the result is tagged with source code
     * 1. Any failure returns null, so fetchAsset falls back to the cache and the network.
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
                    new NoDownloadedAssetException(item, 1);
                    return null;
                } else if (!file.canRead()) {
                    new AssetReadException(item, 1);
                    return null;
                } else {
                    // fetchAsset parses this id first, so a bad id fails there.
                    long assetId = Long.parseLong(item.getId());
                    String flavor = item.getTrackType() == 1 || item.getTrackType() == 5 ? "HQ" : "720p";
                    DownloadInfo info = new DownloadInfo(assetId, flavor, 1);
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
        long assetId;
        try {
            assetId = Long.parseLong(this.request.getId());
        } catch (NumberFormatException ex) {
            // An id that is not a number stops the fetch as an IOException before any lookup.
            throw new IOException(ex);
        }

        DownloadInfo info = buildFileAsset(this.request, this.session);
        boolean hasDownload = info != null;
        if (hasDownload) {
            String.format("Using asset info from download: id = %d, title = %s", assetId, this.request.getTitle());
            this.requireAgeVerification(assetId);
            // This class is final and does not override shouldWaitForLease, so the base version
            // returns false and the lease is requested without blocking.
            this.requestLease(this.shouldWaitForLease(hasDownload, false));
            return info;
        } else {
            // The artist name is passed to PaidAssetClient as its params. Without it the item is
            // rejected here, before the cache is checked at all.
            String params = this.request.getArtistName();
            if (params == null || params.isEmpty()) {
                throw new IOException(new IllegalArgumentException("Invalid request parameters specified"));
            } else {
                String[] flavors = this.getFlavors();
                if (flavors != null && flavors.length != 0) {
                    String.format("Requesting asset: id = %d, title = %s, params = %s, flavors = %s", new Object[]{assetId, this.request.getTitle(), params, Arrays.toString(flavors)});
                    // Wifi takes the first flavor and other networks the last; the cache is keyed
                    // by that one flavor.
                    String flavor = this.session.getActiveNetworkType() == ConnectivityManager.TYPE_WIFI ? flavors[0] : flavors[flavors.length - 1];
                    info = this.cache.getMetadata(assetId, 2, flavor);
                    boolean cached = info != null;
                    boolean waitForLease;
                    if (cached) {
                        this.requireAgeVerification(assetId);
                        waitForLease = this.shouldWaitForLease(false, cached);
                        this.requestLease(waitForLease);
                        return info;
                    } else if ((info = this.cache.getMetadata(assetId, 6, flavor)) != null) {
                        this.requireAgeVerification(assetId);
                        waitForLease = this.shouldWaitForLease(false, true);
                        this.requestLease(waitForLease);
                        return info;
                    } else {
                        // A source-code-1 cache hit requests the lease without waiting, passing
                        // false directly.
                        info = this.cache.getMetadata(assetId, 1, flavor);
                        boolean found = info != null;
                        if (found) {
                            this.requireAgeVerification(assetId);
                            this.requestLease(false);
                            return info;
                        } else {
                            if (!this.session.isNetworkAvailable()) {
                                throw new InvalidResponseException("Network is unreachable with current settings");
                            }

                            // The captive-portal probe runs only after isNetworkAvailable has
                            // passed.
                            this.checkCaptivePortal();
                            // The product name paidRedownloadProduct, the numeric id and the
                            // artist-name params identify the request, and every candidate flavor
                            // is sent.
                            PaidAssetClient client = new PaidAssetClient("paidRedownloadProduct", assetId, params);
                            info = client.fetch(flavors);
                            if (info == null || info.getLocalPath() == null || info.getLocalPath().isEmpty()) {
                                throw new NoAssetException(this.request);
                            } else {
                                // When streaming is allowed and a lease is required, this waits
                                // for the lease on the executor thread. If acquisition fails, the
                                // IOException goes to onError instead of the fetched info.
                                this.requestLease(true);
                                return info;
                            }
                        }
                    }
                } else {
                    throw new IOException(new IllegalStateException("No asset flavors specified"));
                }
            }
        }
    }
}
