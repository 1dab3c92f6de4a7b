// Stand-in for the loader of the player's native libraries: the native decoder has its own
// stand-in here, so there is nothing to load.
package app.weldetro;

import android.content.Context;

final class WeldeTroInitializer {
    private WeldeTroInitializer() {
    }

    static void configure(Context context) {
    }
}
