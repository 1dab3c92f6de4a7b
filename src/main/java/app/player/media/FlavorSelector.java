/*
 * Chooses the ordered list of flavor names to request for an item. Track types 1 and 5 use the
 * LWHQ/LW/SLW family, and types 2, 3, 4 and 6 use the video family. The active network and the
 * prefetch setting pick the starting list. ConnectionSpeedTracker's average bitrate then removes
 * flavors whose limit in bitrateLimits exceeds it. Tasks take the first entry on wifi and the last
 * otherwise.
 */
package app.player.media;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.annotation.NonNull;
import androidx.collection.ArrayMap;

import app.weldetro.PlaybackEnvironment;
import app.media.model.DownloadableItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class FlavorSelector {
    private static final String[] wifiFlavors = new String[]{"LWHQ", "LW", "SLW"};
    private static final String[] meteredFlavors = new String[]{"LW", "SLW"};
    private static final String[] videoFlavors = new String[]{"720p", "hdmv", "480p", "sdmv"};
    private static final String[] sdFlavors = new String[]{"480p", "sdmv"};
    /**
     * Per-flavor limits in kbps, compared with averageBitrate; a flavor passes when its limit is
     * at most the measured rate.
     */
    private static final Map<String, Integer> bitrateLimits;

    static {
        bitrateLimits = new ArrayMap(4);
        bitrateLimits.put("HQ", 320);
        bitrateLimits.put("LWHQ", 320);
        bitrateLimits.put("LW", 128);
        bitrateLimits.put("SLW", 64);
        bitrateLimits.put("720p", 5000);
        bitrateLimits.put("hdmv", 5000);
        bitrateLimits.put("480p", 3000);
        bitrateLimits.put("sdmv", 3000);
    }

    private final PlaybackEnvironment settings;
    private final ConnectionSpeedTracker speedTracker;
    private final ConnectivityManager connectivityManager;

    public FlavorSelector(PlaybackEnvironment settings, ConnectionSpeedTracker speedTracker) {
        this.settings = settings;
        this.speedTracker = speedTracker;
        this.connectivityManager = (ConnectivityManager) settings.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Connected networks other than wifi get the full list only with prefetch enabled, and the
     * metered list otherwise. With no active network the wifi list is returned unfiltered.
     */
    private String[] selectBandwidthFlavors() {
        NetworkInfo networkInfo = this.connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
            if (networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
                if (this.settings.isPrefetchEnabled()) {
                    return this.filterByBandwidth(wifiFlavors);
                }

                return this.filterByBandwidth(meteredFlavors);
            }

            return this.filterByBandwidth(wifiFlavors);
        } else {
            return wifiFlavors;
        }
    }

    /**
     * An unknown rate (-1) returns the given static array itself, so callers must not modify the
     * result. At 200 kbps, {LWHQ 320, LW 128, SLW 64} becomes {LW, SLW}; at 50 kbps nothing passes
     * and {SLW} is returned.
     */
    private String[] filterByBandwidth(String[] candidates) {
        long bitrate = this.speedTracker.averageBitrate();
        if (bitrate == -1L) {
            return candidates;
        } else {
            List selected = new ArrayList(candidates.length);
            String[] flavors = candidates;
            int count = candidates.length;

            for (int index = 0; index < count; ++index) {
                String flavor = flavors[index];
                Integer limit = bitrateLimits.get(flavor);
                // A flavor missing from bitrateLimits always passes.
                if (limit == null || limit <= bitrate) {
                    selected.add(flavor);
                }
            }

            if (selected.isEmpty()) {
                selected.add("SLW");
            }

            return (String[]) selected.toArray(new String[selected.size()]);
        }
    }

    /**
     * Same network rules as selectBandwidthFlavors: metered networks without prefetch fall back to
     * the SD pair, and with no active network the full video list is returned unfiltered.
     */
    private String[] selectVideoFlavors() {
        NetworkInfo networkInfo = this.connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
            if (networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
                if (this.settings.isPrefetchEnabled()) {
                    return this.filterByAvailability(videoFlavors);
                }

                return this.filterByAvailability(sdFlavors);
            }

            return this.filterByAvailability(videoFlavors);
        } else {
            return videoFlavors;
        }
    }

    /**
     * Unlike filterByBandwidth, this applies the resolution check even when the rate is unknown.
     * At 4000 kbps with every resolution supported, 720p and hdmv (5000) drop out and {480p, sdmv}
     * remain.
     */
    private String[] filterByAvailability(String[] candidates) {
        long bitrate = this.speedTracker.averageBitrate();
        List selected = new ArrayList(candidates.length);
        String[] flavors = candidates;
        int count = candidates.length;

        for (int index = 0; index < count; ++index) {
            String flavor = flavors[index];
            Integer limit = bitrateLimits.get(flavor);
            if (this.settings.isResolutionSupported(flavor)) {
                if (bitrate == -1L || limit == null || limit <= bitrate) {
                    selected.add(flavor);
                }
            }
        }

        if (selected.isEmpty()) {
            // The SD fallback is added without the resolution check.
            selected.add("480p");
            selected.add("sdmv");
        }

        return (String[]) selected.toArray(new String[selected.size()]);
    }

    /**
     * Any other track type returns null, which DownloadAssetTask, NetworkAssetTask and
     * PaidRedownloadTask turn into a "No asset flavors specified" IOException.
     */
    String[] flavorsFor(@NonNull DownloadableItem item) {
        switch(item.getTrackType()) {
            case 1:
            case 5:
                return this.selectBandwidthFlavors();
            case 2:
            case 3:
            case 4:
            case 6:
                return this.selectVideoFlavors();
            default:
                return null;
        }
    }
}
