/*
 * Creates PlaybackEnvironment instances for code outside app.weldetro, since its constructor is
 * package-private.
 */
package app.weldetro;

import android.content.Context;

import androidx.annotation.NonNull;

public final class EnvironmentFactory {
    private EnvironmentFactory() {
    }

    public static PlaybackEnvironment create(@NonNull Context context) {
        return new PlaybackEnvironment(context);
    }
}
