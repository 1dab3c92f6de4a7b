/*
 * Resolves playback info for one requested item in a fixed order: first a readable local download
 * named by the item's file path, then cached metadata for the flavor picked by network type, then
 * a network request. Each branch that succeeds calls requestLease before returning, and each
 * branch makes a different blocking choice. The request, session and cache it reads are held by
 * the AssetFetchTask base class.
 */
package app.player.media;

import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;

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
import app.media.client.PaidAssetClient;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

final class DownloadedAssetLoader extends AssetFetchTask {

    DownloadedAssetLoader(AssetRequestManager manager, DownloadableItem request,
                          PlaybackEnvironment session, AssetSource loader,
                          boolean reachable, FlavorSelector flavorSelector,
                          AssetCache config, Looper looper,
                          AssetRequestListener listener,
                          AssetSource.ErrorListener errorListener) {
        super(manager, request, session, loader, reachable, flavorSelector,
                config, looper, listener, errorListener);
    }

    /**
     * Returns null unless the path is a non-empty local URI whose file exists, is readable and is
     * accepted by readInto. A read failure also yields null, which sends fetchAsset on to the
     * cache and network. Track type 1 is labelled HQ and any other type 720p.
     */
    private static DownloadInfo findDownloadedAsset(DownloadableItem item, PlaybackEnvironment session) {
        String itemPath = item.getFilePath();
        if (itemPath != null && itemPath.isEmpty() == false) {
            Uri itemUri = Uri.parse(itemPath);
            if (UriUtil.isLocalUri(itemUri)) {
                File itemFile = new File(itemUri.getPath());
                if (itemFile.exists()) {
                    if (itemFile.canRead()) {
                        // This parse is not guarded here, but fetchAsset has already parsed the
                        // same id, so a non-numeric id becomes an IOException before this point.
                        long id = Long.parseLong(item.getId());
                        String flavor = (item.getTrackType() == 1) ? "HQ" : "720p";
                        DownloadInfo assetInfo = new DownloadInfo(id, flavor, 1);
                        // The stored path is the file: URI form of the file rather than a bare
                        // filesystem path.
                        String localPath = Uri.fromFile(itemFile).toString();
                        assetInfo.setLocalPath(localPath);
                        assetInfo.setFileSize(itemFile.length());
                        LocalFileReader fileReader = new LocalFileReader(itemFile);
                        try {
                            // readInto fills the remaining fields of assetInfo from the file, and
                            // assetInfo is returned only when that read completes.
                            fileReader.readInto(assetInfo);
                            return assetInfo;
                        } catch (IOException e) {
                            new SinfExtractionException(item, e.getMessage());
                        } catch (Exception e) {
                            new SinfExtractionException(item, e.getMessage());
                        }
                    } else {
                        new AssetReadException(item, 1);
                    }
                } else {
                    new NoDownloadedAssetException(item, 1);
                }
            }
        }
        return null;
    }

    @Override
    protected DownloadInfo fetchAsset() throws IOException {
        final long id;
        DownloadInfo assetInfo;
        try {
            // The id is parsed first so that a non-numeric id fails as an IOException before any
            // file, cache or network access.
            id = Long.parseLong(request.getId());
        } catch (NumberFormatException e) {
            throw new IOException(e);
        }
        if ((assetInfo = findDownloadedAsset(request, session)) != null) {
            String.format("Using asset info from download: id = %d, title = %s",
                    id, request.getTitle());
            requireAgeVerification(id);
            // A local download leases with shouldWaitForLease(true, false). The cache branch below
            // uses (false, true), and the network branch always passes true.
            boolean loaderBlocking = shouldWaitForLease(true, false);
            requestLease(loaderBlocking);
        } else {
            String artistName = request.getArtistName();
            // The artist name is required on the cache and network branches, where it is sent as
            // the request parameter to PaidAssetClient.
            if (artistName == null || artistName.isEmpty()) {
                throw new IOException(new IllegalArgumentException("Invalid request parameters specified"));
            }
            String[] flavors = getFlavors();
            if (flavors != null && flavors.length != 0) {
                String.format("Requesting asset: id = %d, title = %s, params = %s, flavors = %s",
                        id, request.getTitle(), artistName, Arrays.toString(flavors));
                String flavor;
                // Wifi takes the first flavor and any other network type takes the last. For
                // example, {a, b, c} gives a on wifi and c otherwise.
                if (session.getActiveNetworkType() == ConnectivityManager.TYPE_WIFI) {
                    flavor = flavors[0];
                } else {
                    flavor = flavors[flavors.length - 1];
                }
                // Two metadata kinds are tried for the chosen flavor: 2 first, and 6 only when 2
                // has nothing.
                DownloadInfo cachedAssetInfo = cache.getMetadata(id,
                        2, flavor);
                if (cachedAssetInfo == null) {
                    cachedAssetInfo = cache.getMetadata(id,
                            6, flavor);
                }
                if (cachedAssetInfo != null) {
                    requireAgeVerification(id);
                    boolean loaderBlocking = shouldWaitForLease(false, true);
                    requestLease(loaderBlocking);
                    assetInfo = cachedAssetInfo;
                } else {
                    // With neither a download nor cached metadata, a missing network ends the
                    // fetch here and no request is attempted.
                    if (session.isNetworkAvailable() == false) {
                        throw new InvalidResponseException("Network is unreachable with current settings");
                    } else {
                        checkCaptivePortal();
                        // The client receives the whole flavor list, not the single flavor that
                        // was used for the cache lookup.
                        assetInfo = new PaidAssetClient("redownloadProduct", id, artistName).fetch(flavors);
                        // A result without a non-empty local path counts as no asset, and no lease
                        // is requested for it.
                        if (assetInfo == null || assetInfo.getLocalPath() == null ||
                                assetInfo.getLocalPath().isEmpty()) {
                            throw new NoAssetException(request);
                        } else {
                            requestLease(true);
                        }
                    }
                }
            } else {
                throw new IOException(new IllegalStateException("No asset flavors specified"));
            }
        }
        return assetInfo;
    }
}
