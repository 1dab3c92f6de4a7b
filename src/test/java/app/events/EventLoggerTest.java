/*
 * Checks that EventLogger passes each of its calls on to the h2_2 client it wraps, with the same
 * arguments and in call order, and returns the client's results unchanged. The anonymous stub
 * records one string per call, so one list comparison at the end proves both the forwarding and
 * the order.
 */
package app.events;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import app.measurement.BaseEventListener;
import com.google.android.gms.internal.measurement.h2_2;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EventLoggerTest {

  @Test
  public void eachCallReachesTheClient() {
    List<String> calls = new ArrayList<>();
    Bundle bundle = new Bundle();
    // The stub returns these same list and map instances, so the equality checks below show the
    // logger hands back what the client returned. The params == bundle part of each entry shows
    // the bundle arrives as the same object.
    List<Bundle> properties = Collections.singletonList(bundle);
    Map<String, Object> userProperties = Collections.singletonMap("k", "v");
    EventLogger logger = new EventLogger(new h2_2() {
      @Override public void t(String origin, String name, Bundle params) { calls.add("log " + origin + name + (params == bundle)); }
      @Override public void w(BaseEventListener listener) { calls.add("listen"); }
      @Override public List<Bundle> g(String origin, String name) { calls.add("conditional " + origin + name); return properties; }
      @Override public int a(String origin) { calls.add("max " + origin); return 25; }
      @Override public Map<String, Object> h(String origin, String prefix, boolean internal) { calls.add("user " + origin + prefix + internal); return userProperties; }
      @Override public void l(Bundle params) { calls.add("setConditional " + (params == bundle)); }
      @Override public void x(boolean enabled) { calls.add("enabled " + enabled); }
      @Override public void v(String origin, String name, Object value, boolean now) { calls.add("set " + origin + name + value + now); }
      @Override public void D(String origin, String name, Bundle params) { calls.add("clear " + origin + name + (params == bundle)); }
    });

    logger.logEvent("app", "play", bundle);
    // An empty listener is enough: the stub ignores its argument and only records that a listener
    // was passed on.
    logger.addEventListener(new EventLogger.EventListener() {});
    assertEquals(properties, logger.getConditionalUserProperties("app", "p"));
    assertEquals(25, logger.getMaxUserProperties("app"));
    assertEquals(userProperties, logger.getUserProperties("app", "u", true));
    logger.setConditionalUserProperty(bundle);
    logger.setMeasurementEnabled(false);
    logger.setUserProperty("app", "key", "value");
    logger.clearConditionalUserProperty("app", "p", bundle);

    // Entries join their arguments with no separator, so "conditional appp" is origin "app" plus
    // name "p". "set appkeyvaluetrue" shows that setUserProperty passes true as the last argument
    // even though the caller gave only three.
    assertEquals(List.of("log appplaytrue", "listen", "conditional appp", "max app", "user apputrue",
        "setConditional true", "enabled false", "set appkeyvaluetrue", "clear appptrue"), calls);
  }
}
