package app.playback.setup;

import android.app.Application;

/**
 * Listener of the playback service, made for the application. The builder only null-checks it.
 */
public final class ServiceListener {
  public ServiceListener(Application application) {}
}
