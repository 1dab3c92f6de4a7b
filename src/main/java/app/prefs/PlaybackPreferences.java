/*
 * Reads playback, equalizer, cellular, content-rating and cache settings from one private
 * SharedPreferences file, with a lazily created singleton shared process-wide. The constructor
 * registers the instance as a change listener on that file. It then stamps a schema version into
 * the file. When the explicit-content flag or either rating limit changes, every added Listener
 * gets onRatingsChanged. When the asset cache size changes, they get onCacheSizeChanged. Changes
 * to any other key are ignored. Each getter returns a hard-coded default when its key is absent.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class PlaybackPreferences implements SharedPreferences.OnSharedPreferenceChangeListener {
    public interface Listener {
        void onCacheSizeChanged();

        void onRatingsChanged();
    }

    private static final String PREF_VERSION = "version";

    private static final int PREF_VERSION_CURRENT = 1;

    private static volatile PlaybackPreferences instance;

    private final SharedPreferences prefs;

    private final Set<Listener> listeners;

    private PlaybackPreferences(@NonNull final Context context) {
        this.prefs = context.getSharedPreferences(
                "com.apple.android.music.playback_preferences",
                Context.MODE_PRIVATE);
        // SharedPreferences keeps change listeners only weakly, so this registration stays live
        // only because the singleton field holds the instance.
        this.prefs.registerOnSharedPreferenceChangeListener(this);

        // A copy-on-write set drops duplicate listeners, and it lets listeners be added while a
        // change is being delivered without a ConcurrentModificationException.
        listeners = new CopyOnWriteArraySet<>();

        // Stamp the stored preferences with the current schema version.
        final int prefVersion = prefs.getInt(PREF_VERSION, 0);
        // A missing version reads as 0, and any value other than 1 is overwritten with 1. No
        // stored settings are changed or migrated at this point.
        if (prefVersion == PREF_VERSION_CURRENT) {
            return;
        }

        prefs.edit().putInt(PREF_VERSION, PREF_VERSION_CURRENT).apply();
    }

    @NonNull
    public static PlaybackPreferences getInstance(@NonNull final Context context) {
        if (instance == null) {
            synchronized (PlaybackPreferences.class) {
                if (instance == null) {
                    // The application context is kept so that an Activity passed in is not held
                    // for the life of the process.
                    instance = new PlaybackPreferences(context.getApplicationContext());
                }
            }
        }

        return instance;
    }

    public void addListener(@NonNull final Listener listener) {
        listeners.add(listener);
    }

    private static final String PREF_EQ_ENABLED = "key_eq_enabled";

    public boolean isEqEnabled() {
        return prefs.getBoolean(PREF_EQ_ENABLED, false);
    }

    private static final String PREF_EQ_PRESET_INDEX = "key_eq_current_preset_idx";

    public int getEqPresetIndex() {
        return prefs.getInt(PREF_EQ_PRESET_INDEX, 0);
    }

    private static final String PREF_EQ_BASS_BOOST = "key_eq_bass_boost";

    public int getEqBassBoost() {
        return prefs.getInt(PREF_EQ_BASS_BOOST, 0);
    }

    private static final String PREF_SUBSCRIPTION_STATUS = "subscription_status";

    public int getSubscriptionStatus() {
        return prefs.getInt(PREF_SUBSCRIPTION_STATUS, 0);
    }

    private static final String PREF_ASSET_CACHE_SIZE = "asset_cache_size";

    public long getAssetCacheSize() {
        // The default applies only while no value is stored. It is a long literal, so getLong
        // never sees an int stored under this key.
        return prefs.getLong(PREF_ASSET_CACHE_SIZE, 200000000);
    }

    private static final String PREF_CELLULAR_DATA_ENABLED = "cellular_data_enabled";

    public boolean isCellularDataEnabled() {
        return prefs.getBoolean(PREF_CELLULAR_DATA_ENABLED, true);
    }

    private static final String PREF_HIGH_QUALITY_ON_CELLULAR_ENABLED = "high_quality_on_cellular_enabled";

    public boolean isHighQualityOnCellular() {
        // Short-circuits on the cellular flag, so this returns false whenever cellular data is
        // off, whatever the high-quality flag holds. For example, with cellular false and
        // high-quality true, the result is false.
        return isCellularDataEnabled() && prefs.getBoolean(PREF_HIGH_QUALITY_ON_CELLULAR_ENABLED, false);
    }

    private static final String PREF_PRIVATE_LISTENING_ENABLED = "private_listening_enabled";

    public boolean isPrivateListeningEnabled() {
        return prefs.getBoolean(PREF_PRIVATE_LISTENING_ENABLED, false);
    }

    private static final String PREF_EXPLICIT_CONTENT_ALLOWED = "explicit_content_allowed";

    public boolean isExplicitContentAllowed() {
        return prefs.getBoolean(PREF_EXPLICIT_CONTENT_ALLOWED, true);
    }

    private static final String PREF_MAX_TV_SHOW_RATING = "max_tv_show_rating_allowed";

    public int getMaxTvShowRating() {
        // The 1000 default applies only while no limit has been stored. getMaxMovieRating uses the
        // same default.
        return prefs.getInt(PREF_MAX_TV_SHOW_RATING, 1000);
    }

    private static final String PREF_MAX_MOVIE_RATING = "max_movie_rating_allowed";

    public int getMaxMovieRating() {
        return prefs.getInt(PREF_MAX_MOVIE_RATING, 1000);
    }

    private static final String PREF_RENDER_V2_ENABLED = "key_renderv2_enabled";

    public boolean isRenderV2Enabled() {
        return prefs.getBoolean(PREF_RENDER_V2_ENABLED, true);
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sp, final String key) {
        // The constants are the receivers of equals, so a null key is handled safely and matches
        // none of them.
        if (PREF_EXPLICIT_CONTENT_ALLOWED.equals(key)
                || PREF_MAX_MOVIE_RATING.equals(key)
                || PREF_MAX_TV_SHOW_RATING.equals(key)) {
            for (final Listener listener : listeners) {
                listener.onRatingsChanged();
            }
        } else if (PREF_ASSET_CACHE_SIZE.equals(key)) {
            for (final Listener listener : listeners) {
                listener.onCacheSizeChanged();
            }
        }
    }
}
