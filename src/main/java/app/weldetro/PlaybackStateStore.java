package app.weldetro;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Saved resume positions, one per queue item id, in private preferences.
 */
final class PlaybackStateStore {
    private PlaybackStateStore() {
    }

    private static SharedPreferences preferences(PlaybackEnvironment environment) {
        return environment.getContext().getSharedPreferences("playback_state", Context.MODE_PRIVATE);
    }

    static void writeSavedValue(PlaybackEnvironment environment, long itemId, long position) {
        preferences(environment).edit().putLong(String.valueOf(itemId), position).apply();
    }

    /**
     * Returns -1 when nothing is saved for the id.
     */
    static long readSavedValue(PlaybackEnvironment environment, long itemId) {
        return preferences(environment).getLong(String.valueOf(itemId), -1L);
    }
}
