package app.playback.setup;

import app.meows.media.MediaPlaybackService;

/**
 * The application's playback component; the service attaches itself when created.
 */
public interface PlaybackCallback {
  void onAttach(MediaPlaybackService service);
}
