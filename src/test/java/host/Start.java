package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import androidx.media.MediaBrowserServiceCompat;
import app.meows.media.MediaPlaybackService;
import app.meows.meows.MainActivity;
import app.weldetro.PlaybackEnvironment;
import com.squareup.picasso.PicassoProvider;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import musicservice.MusicServer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import v2.c_2;

/**
 * The start command: Android's part (Application, MainActivity, the service bound when the
 * activity's client connects) and the Dart side's. Each script line is a method call on
 * meows.app/music ("method {json arguments}"), "wait N" (the device clock runs N seconds), "wait
 * until TEXT" (the clock runs until a line holding TEXT prints after the last call or the last line
 * waited for), the user's answer to the sign-in screen ("signin TOKEN", "signin cancel", "signin
 * error CODE") or the user's touch on the notification ("notification TITLE" of an action,
 * "notification delete" to dismiss it). The
 * stand-in music server serves the app (it accepts DEVELOPER_TOKEN); "${server}" in a line is its URL,
 * "server refuse" and "server accept" turn its play-activity service down and up, and each
 * play-activity event it receives prints as "played {json}".
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SessionRouter.Manager.class, SessionRouter.Controller.class, AudioTrackSessions.class})
public class Start {
  /** The developer token the stand-in music server accepts. */
  public static final String DEVELOPER_TOKEN = "meows-developer-token";

  public static void main(String[] args) {
    System.setProperty("robolectric.usePreinstrumentedJars", "false");
    System.setProperty("start.script", args.length > 0 ? args[0] : "-");
    Result result = new JUnitCore().run(Start.class);
    result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void start() throws Exception {
    String script = System.getProperty("start.script", "-");
    run(new BufferedReader(script.equals("-") ? new InputStreamReader(System.in) : new FileReader(script)), System.out);
  }

  /** Runs the app and the script; returns the activity. */
  public static MainActivity run(BufferedReader script, PrintStream out) throws Exception {
    return new Start().play(script, out);
  }

  private final List<String> printed = new CopyOnWriteArrayList<>();
  private int mark;
  private MusicServer server;
  private int played;
  private PrintStream out;

  private MainActivity play(BufferedReader script, PrintStream given) throws Exception {
    out = new PrintStream(given, true) {
      @Override
      public void println(String line) {
        printed.add(line);
        super.println(line);
      }
    };
    server = new MusicServer(MusicServer.DATA, DEVELOPER_TOKEN);
    System.setProperty(PlaybackEnvironment.SERVICE_URL_PROPERTY, server.url());
    android.app.Application app = RuntimeEnvironment.getApplication();
    ComponentName service = new ComponentName(app, MediaPlaybackService.class);
    shadowOf(app).setComponentNameAndServiceForBindService(service, new Binder() {
      private IBinder binder;

      @Override
      public IInterface queryLocalInterface(String descriptor) {
        if (binder == null) {
          Intent intent = new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setComponent(service);
          binder = Robolectric.buildService(MediaPlaybackService.class, intent).create().get().onBind(intent);
        }
        return binder.queryLocalInterface(descriptor);
      }
    });
    Robolectric.setupContentProvider(PicassoProvider.class);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    BinaryMessenger messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    messenger.listen("meows.app/player", null, new EventChannel.EventSink() {
      public void success(Object event) { out.println("event " + json(event)); }
      public void error(String code, String message, Object details) { out.println("event error " + code + ": " + message); }
      public void endOfStream() { out.println("event end"); }
    });
    ShadowActivity shadow = shadowOf(activity);
    ShadowActivity.IntentForResult signIn = null;
    for (String line; (line = script.readLine()) != null; ) {
      String[] words = line.replace("${server}", server.url()).trim().split("\\s+", 2);
      if (words[0].isEmpty() || words[0].startsWith("#")) {
        continue;
      }
      mark = words[0].equals("wait") ? mark : printed.size();
      if (words[0].equals("wait")) {
        boolean until = words[1].startsWith("until ");
        long end = System.currentTimeMillis() + 30000;
        for (int i = 0; until ? !found(words[1].substring(6)) : i < Double.parseDouble(words[1]) * 100; i++) {
          if (until && System.currentTimeMillis() > end) {
            throw new AssertionError("timed out waiting for " + words[1].substring(6));
          }
          shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
          Thread.sleep(2);
          printPlayed();
        }
      } else if (words[0].equals("server")) {
        server.refusePlays = words[1].equals("refuse");
      } else if (words[0].equals("signin")) {
        if (signIn == null) {
          out.println("signin: no sign-in screen");
          continue;
        }
        String[] answer = words[1].split("\\s+");
        Intent data = new Intent();
        if (answer[0].equals("error")) {
          data.putExtra(c_2.EXTRA_ERROR_CODE, Integer.parseInt(answer[1]));
        } else if (!answer[0].equals("cancel")) {
          data.putExtra(c_2.EXTRA_USER_TOKEN, answer[0]);
        }
        // A user who backs out of the screen leaves no result data, as on Android.
        shadow.receiveResult(signIn.intent, data.hasExtra(c_2.EXTRA_USER_TOKEN) ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
            answer[0].equals("cancel") ? null : data);
        signIn = null;
      } else if (words[0].equals("notification")) {
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(412);
        if (shown == null) {
          out.println("notification: none shown");
        } else if (words[1].equals("delete")) {
          shown.deleteIntent.send();
        } else {
          for (Notification.Action action : shown.actions) {
            if (action.title.toString().equals(words[1])) {
              action.actionIntent.send();
            }
          }
        }
      } else {
        String method = words[0];
        Object arguments = words.length > 1 ? decode(new JSONObject(words[1])) : null;
        messenger.invoke("meows.app/music", method, arguments, new MethodChannel.Result() {
          public void success(Object result) { out.println("reply " + method + " " + json(result)); }
          public void error(String code, String message, Object details) { out.println("reply " + method + " error " + code + ": " + message); }
          public void notImplemented() { out.println("reply " + method + " not implemented"); }
        });
      }
      settle();
      printPlayed();
      for (ShadowActivity.IntentForResult started; (started = shadow.getNextStartedActivityForResult()) != null; ) {
        out.println("started " + started.intent.toUri(0));
        if (c_2.ACTION_SIGN_IN.equals(started.intent.getAction())) {
          signIn = started;
        }
      }
    }
    return activity;
  }

  /** Whether a line holding text has printed since the mark; the mark then moves past it. */
  private boolean found(String text) {
    for (int i = mark; i < printed.size(); i++) {
      if (printed.get(i).contains(text)) {
        mark = i + 1;
        return true;
      }
    }
    return false;
  }

  private void printPlayed() {
    for (; played < server.played.size(); played++) {
      out.println("played " + server.played.get(played));
    }
  }

  /** Lets the main thread serve what the app's background tasks ask of it. */
  private static void settle() throws InterruptedException {
    for (int i = 0; i < 20; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
  }

  /** Decodes JSON as Flutter's standard codec gives it to the app. */
  private static Object decode(Object value) throws Exception {
    if (value instanceof JSONObject) {
      Map<String, Object> map = new HashMap<>();
      for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
        String key = keys.next();
        map.put(key, decode(((JSONObject) value).get(key)));
      }
      return map;
    } else if (value instanceof JSONArray) {
      List<Object> list = new ArrayList<>();
      for (int i = 0; i < ((JSONArray) value).length(); i++) {
        list.add(decode(((JSONArray) value).get(i)));
      }
      return list;
    }
    return value == JSONObject.NULL ? null : value;
  }

  private static String json(Object value) {
    return value instanceof String ? JSONObject.quote((String) value) : String.valueOf(JSONObject.wrap(value));
  }
}
