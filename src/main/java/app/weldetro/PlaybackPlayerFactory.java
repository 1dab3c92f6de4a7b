package app.weldetro;

import android.os.Handler;

import androidx.annotation.NonNull;

/**
 * Makes the PlaybackPlayer; its calls and callbacks run on the handler's thread.
 */
public final class PlaybackPlayerFactory {
    private PlaybackPlayerFactory() {
    }

    public static PlaybackPlayer create(@NonNull PlaybackEnvironment environment, @NonNull Handler handler) {
        return new PlaybackController(environment, handler);
    }
}
