package app.weldetro;

import com.google.android.exoplayer2.DefaultLoadControl;

/**
 * The player's load control: ExoPlayer's default buffering.
 */
final class QueueLoadControl extends DefaultLoadControl {
    QueueLoadControl(PlaybackController controller, PlaybackEnvironment environment) {
    }
}
