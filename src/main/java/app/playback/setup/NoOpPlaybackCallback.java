/*
 * Playback callback that does nothing on attach, created only through its builder because both
 * constructors are private. The builder's deprecated addListener rejects null and returns the same
 * builder for chaining.
 */
package app.playback.setup;

import app.meows.media.MediaPlaybackService;

public final class NoOpPlaybackCallback implements PlaybackCallback {
  public static CallbackBuilder builder() {
    return new CallbackBuilder();
  }

  @Override
  public void onAttach(MediaPlaybackService service) {
    // Nothing to set up.
  }

  private NoOpPlaybackCallback() {}

  public static final class CallbackBuilder {
    @Deprecated
    public CallbackBuilder addListener(ServiceListener listener) {
      // Only null-checked; the listener is not kept.
      dagger.internal.Preconditions.checkNotNull(listener);
      return this;
    }

    /**
     * Each call returns a new callback.
     */
    public PlaybackCallback build() {
      return new NoOpPlaybackCallback();
    }

    private CallbackBuilder() {}
  }
}
