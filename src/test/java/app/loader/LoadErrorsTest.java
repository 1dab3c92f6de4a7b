/*
 * Checks LoadErrors.blacklistOnError against three failures. An HTTP 410 answer makes it blacklist
 * the selection's track and return true. A 500 answer and a plain IOException both make it return
 * false.
 */
package app.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource.InvalidResponseCodeException;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LoadErrorsTest {

  @Test
  public void onlyNotFoundOrGoneBlacklistsTheFormatForAMinute() {
    List<String> calls = new ArrayList<>();
    // A dynamic proxy stands in for the track selection. It logs the name and arguments of every
    // method called on it, answers true to blacklist, and answers false to anything else.
    ExoTrackSelection selection = (ExoTrackSelection) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {ExoTrackSelection.class}, (proxy, method, args) -> {
          calls.add(method.getName() + Arrays.asList(args));
          return method.getName().equals("blacklist");
        });
    DataSpec spec = new DataSpec(Uri.parse("http://127.0.0.1/chunk"));

    assertTrue(LoadErrors.blacklistOnError(selection, 2,
        new InvalidResponseCodeException(410, null, Collections.emptyMap(), spec)));
    assertFalse(LoadErrors.blacklistOnError(selection, 2,
        new InvalidResponseCodeException(500, null, Collections.emptyMap(), spec)));
    assertFalse(LoadErrors.blacklistOnError(selection, 2, new IOException()));

    // Across all three errors only two calls reach the selection. The first is blacklist for track
    // index 2 for 60000 ms, which is the minute named in the test.
    assertEquals("blacklist[2, 60000]", calls.get(0));
    assertEquals(2, calls.size());
  }
}
