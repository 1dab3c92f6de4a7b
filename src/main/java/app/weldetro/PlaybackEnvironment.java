package app.weldetro;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import app.media.model.DownloadableItem;
import app.prefs.AuthPreferences;
import app.prefs.PlaybackPreferences;

/**
 * What the player asks about the device, the account and the settings. Tokens come from
 * AuthPreferences, settings and the stored subscription status from PlaybackPreferences, files and
 * connectivity from the context.
 */
public class PlaybackEnvironment implements PlaybackPreferences.Listener {

    /**
     * onActive follows a ratings change (what may be played), onInactive a cache-size change.
     */
    public interface EnvironmentListener {
        void onActive();

        void onInactive();
    }

    /**
     * The system property that points the service's hosts at another server, for example
     * http://127.0.0.1:8080. Unset, the hosts named in the code are used.
     */
    public static final String SERVICE_URL_PROPERTY = "meows.service.url";

    private final Context context;
    private final PlaybackPreferences preferences;
    private final AuthPreferences auth;
    private final Set<EnvironmentListener> listeners = new CopyOnWriteArraySet<>();
    private volatile String sessionKey;

    PlaybackEnvironment(@NonNull Context context) {
        this.context = context.getApplicationContext();
        this.preferences = PlaybackPreferences.getInstance(context);
        this.auth = AuthPreferences.getInstance(context);
    }

    /**
     * Replaces the scheme and host of a URL the code names by the service URL setting, if set.
     */
    public static String serviceUrl(@NonNull String url) {
        final String base = System.getProperty(SERVICE_URL_PROPERTY);
        return base == null ? url : base + url.replaceFirst("^[a-z]+://[^/]*", "");
    }

    public Context getContext() {
        return context;
    }

    /** The preferences hold on to an environment only once it has listeners of its own. */
    public void addListener(EnvironmentListener listener) {
        preferences.addListener(this);
        listeners.add(listener);
    }

    public void removeListener(EnvironmentListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onRatingsChanged() {
        for (EnvironmentListener listener : listeners) {
            listener.onActive();
        }
    }

    @Override
    public void onCacheSizeChanged() {
        for (EnvironmentListener listener : listeners) {
            listener.onInactive();
        }
    }

    public String getDeveloperToken() {
        return auth.getDeveloperToken();
    }

    public String getUserToken() {
        return auth.getUserToken();
    }

    /**
     * The account is known only by its user token.
     */
    public String getAccountId() {
        return auth.getUserToken();
    }

    /**
     * The user's storefront id, once fetched.
     */
    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    /**
     * Reported as the event's storefront id.
     */
    public String getClientVersion() {
        return sessionKey;
    }

    /**
     * Subscription streaming follows the stored status; nothing in the app sets it.
     */
    public boolean isStreamingAllowed() {
        return preferences.getSubscriptionStatus() == 1;
    }

    /**
     * Reported as the event's subscription flag.
     */
    public boolean isDataLimited() {
        return isStreamingAllowed();
    }

    public boolean canPlay(DownloadableItem item) {
        return !item.isExplicit() || preferences.isExplicitContentAllowed();
    }

    public String getBuildVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public String getUserAgent() {
        return context.getPackageName() + "/" + getBuildVersion();
    }

    /**
     * No age verification is stored, so it expired at 0 and cloud items stay age-restricted.
     */
    public long getMaxBytes() {
        return 0L;
    }

    public long getStorageLimit() {
        return preferences.getAssetCacheSize();
    }

    public File getExternalDir() {
        final File dir = context.getExternalCacheDir();
        return dir == null ? null : directory(dir, "assets");
    }

    public File getPlaybackQueueDir() {
        return directory(context.getFilesDir(), "playback_queue");
    }

    public String getEventsDbName() {
        return "play_activity.db";
    }

    private static File directory(File parent, String name) {
        final File dir = new File(parent, name);
        dir.mkdirs();
        return dir;
    }

    private NetworkInfo activeNetwork() {
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public boolean isNetworkAvailable() {
        final NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    /**
     * ConnectivityManager's type of the active network (1 is wifi), or -1 without one.
     */
    public int getActiveNetworkType() {
        final NetworkInfo info = activeNetwork();
        return info == null ? -1 : info.getType();
    }

    /**
     * The network may be used on wifi, or on other networks while cellular data is on.
     */
    public boolean canUseNetwork() {
        return isNetworkAvailable()
                && (getActiveNetworkType() == ConnectivityManager.TYPE_WIFI || preferences.isCellularDataEnabled());
    }

    /**
     * High quality off wifi only when the setting allows it.
     */
    public boolean isPrefetchEnabled() {
        return preferences.isHighQualityOnCellular();
    }

    /**
     * HD flavors need a screen at least 720 pixels on its short side.
     */
    public boolean isResolutionSupported(String flavor) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return !("720p".equals(flavor) || "hdmv".equals(flavor))
                || Math.min(metrics.widthPixels, metrics.heightPixels) >= 720;
    }

    public boolean hasInternetAccess() {
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkCapabilities caps = cm == null ? null : cm.getNetworkCapabilities(cm.getActiveNetwork());
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    /**
     * A HEAD request that answers within 5 s with any status counts as reachable.
     */
    public boolean isUrlReachable(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(serviceUrl(url)).openConnection();
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            return connection.getResponseCode() > 0;
        } catch (java.io.IOException e) {
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
