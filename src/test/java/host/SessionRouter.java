/*
 * Media sessions get a router as their server side: the Manager shadow wraps each new session's
 * callback in a SessionRouter and hands back an ISession proxy, whose getController returns one
 * ISessionController proxy served by the same router. Session setters fill the values map,
 * controller getters read it, and the other controller calls are turned into calls on the
 * session's callback. The Controller shadow reaches the router through the session token's binder
 * to read metadata and playback state.
 */
package host;

import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.ParcelableListBinder;
import android.media.session.PlaybackState;
import android.content.pm.ParceledListSlice;
import android.os.Bundle;
import android.os.Process;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSessionManager;

/**
 * The part of Android's system server that Robolectric leaves out: it joins each media controller
 * to its media session. A session's setters are kept and read back by its controllers' getters,
 * and a controller's commands reach the session's callback, as they would through the server.
 */
public final class SessionRouter implements InvocationHandler {
  private final ISessionCallback callback;
  /**
   * Keyed by setter name without set: setMetadata stores under Metadata, which getMetadata reads.
   */
  private final Map<String, Object> values = new HashMap<>();
  /**
   * One controller per session, so every controller of it reads the same values.
   */
  private final ISessionController controller = proxy(ISessionController.class);

  private SessionRouter(ISessionCallback callback) {
    this.callback = callback;
  }

  private <T> T proxy(Class<T> type) {
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, this));
  }

  @Override
  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    String name = method.getName();
    if (method.getDeclaringClass() == Object.class) {
      // Proxies compare by identity; hashCode and toString go to the router itself.
      return name.equals("equals") ? proxy == args[0] : method.invoke(this, args);
    } else if (method.getDeclaringClass() == ISession.class) {
      if (name.equals("getController")) {
        return controller;
      } else if (name.equals("getBinderForSetQueue")) {
        // The queue arrives as a list through its own binder; wrapped as a ParceledListSlice under
        // Queue, it is what getQueue returns.
        return new ParcelableListBinder<>(MediaSession.QueueItem.class, queue -> values.put("Queue", new ParceledListSlice<>(queue)));
      } else if (name.startsWith("set")) {
        // Only the first argument is kept.
        values.put(name.substring(3), args[0]);
      }
      return null;
    }
    if (name.startsWith("get")) {
      Object value = values.get(name.substring(3));
      // getFlags widens the stored int to long, 0 if never set; an unset value for an int getter
      // becomes 0, since a proxy returning null for a primitive throws NullPointerException.
      return name.equals("getFlags") ? Long.valueOf(value == null ? 0 : (Integer) value)
          : value == null && method.getReturnType() == int.class ? Integer.valueOf(0) : value;
    }
    if (name.equals("sendMediaButton")) {
      // A media button becomes an ACTION_MEDIA_BUTTON intent carrying the key event, sent with
      // this process's pid and uid.
      callback.onMediaButtonFromController((String) args[0], Process.myPid(), Process.myUid(),
          new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, (android.view.KeyEvent) args[1]));
      return true;
    }
    // A command (pkg, args...) reaches the callback's onCommand/onPlay/... as (pkg, pid, uid, args...).
    String target = name.equals("sendCommand") ? "onCommand" : name.equals("skipToQueueItem") ? "onSkipToTrack"
        : name.equals("sendCustomAction") ? "onCustomAction"
        : "on" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
    for (Method m : ISessionCallback.class.getMethods()) {
      // The callback method must take two more parameters than the call: play(pkg) gives
      // onPlay(pkg, pid, uid), and calls without arguments reach nothing.
      if (m.getName().equals(target) && args != null && m.getParameterCount() == args.length + 2) {
        Object[] full = new Object[args.length + 2];
        full[0] = args[0];
        full[1] = Process.myPid();
        full[2] = Process.myUid();
        // Arguments after the package move up two places, behind pid and uid.
        System.arraycopy(args, 1, full, 3, args.length - 1);
        m.invoke(callback, full);
      }
    }
    // Calls with no matching callback method still return, with false or null.
    return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
  }

  /** Makes each new session's server side a router. */
  @Implements(MediaSessionManager.class)
  public static class Manager extends ShadowMediaSessionManager {
    @Implementation
    protected ISession createSession(MediaSession.CallbackStub callback, String tag, Bundle sessionInfo) {
      // No system server: the session talks to a new router instead.
      return new SessionRouter(callback).proxy(ISession.class);
    }
  }

  /** Reads what Robolectric's controller keeps to itself from the session. */
  @Implements(MediaController.class)
  public static class Controller extends ShadowMediaController {
    @RealObject private MediaController controller;

    private Object value(String name) {
      // The token's binder is the router's controller proxy, so its invocation handler is the
      // router.
      return ((SessionRouter) Proxy.getInvocationHandler(controller.getSessionToken().getBinder())).values.get(name);
    }

    @Implementation
    protected MediaMetadata getMetadata() {
      return (MediaMetadata) value("Metadata");
    }

    @Implementation
    protected PlaybackState getPlaybackState() {
      return (PlaybackState) value("PlaybackState");
    }
  }
}
