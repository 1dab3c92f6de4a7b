package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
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
 * meows.app/music ("method {json arguments}"), "wait N" (the device clock runs N seconds), or the
 * user's answer to the sign-in screen ("signin TOKEN", "signin cancel", "signin error CODE"). The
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

  private MainActivity play(BufferedReader script, PrintStream out) throws Exception {
    MusicServer server = new MusicServer(MusicServer.DATA, DEVELOPER_TOKEN);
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
    BinaryMessenger messenger = activity.getFlutterEngine().j().k();
    messenger.listen("meows.app/player", null, new EventChannel.EventSink() {
      public void success(Object event) { out.println("event " + json(event)); }
      public void error(String code, String message, Object details) { out.println("event error " + code + ": " + message); }
      public void endOfStream() { out.println("event end"); }
    });
    ShadowActivity shadow = shadowOf(activity);
    ShadowActivity.IntentForResult signIn = null;
    int played = 0;
    for (String line; (line = script.readLine()) != null; ) {
      String[] words = line.replace("${server}", server.url()).trim().split("\\s+", 2);
      if (words[0].isEmpty() || words[0].startsWith("#")) {
        continue;
      } else if (words[0].equals("wait")) {
        for (int i = 0; i < Double.parseDouble(words[1]) * 100; i++) {
          shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
          Thread.sleep(2);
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
        shadow.receiveResult(signIn.intent, data.hasExtra(c_2.EXTRA_USER_TOKEN) ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
        signIn = null;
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
      for (; played < server.played.size(); played++) {
        out.println("played " + server.played.get(played));
      }
      for (ShadowActivity.IntentForResult started; (started = shadow.getNextStartedActivityForResult()) != null; ) {
        out.println("started " + started.intent.toUri(0));
        if (c_2.ACTION_SIGN_IN.equals(started.intent.getAction())) {
          signIn = started;
        }
      }
    }
    return activity;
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
