/*
 * A Robolectric test checking that a cached asset survives large storage limits. It writes the
 * cache-size preference directly, builds an environment, and places a metadata file and a 10-byte
 * media file in the external assets directory. It then checks that AssetCache finds the key both
 * before and after the limit is raised.
 */
package app.cache;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import app.prefs.PlaybackPreferences;
import app.weldetro.EnvironmentFactory;
import app.weldetro.PlaybackEnvironment;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AssetCacheTest {
  private final Context context = RuntimeEnvironment.getApplication();

  @Before
  public void freshPreferences() {
    // Clears the PlaybackPreferences singleton so that each test gets a fresh instance built from
    // the values it writes.
    ReflectionHelpers.setStaticField(PlaybackPreferences.class, "instance", null);
  }

  private void setStorageLimit(long bytes) {
    context.getSharedPreferences("com.apple.android.music.playback_preferences", Context.MODE_PRIVATE)
        .edit().putLong("asset_cache_size", bytes).commit();
  }

  private static void write(File file, byte[] bytes) throws IOException {
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(bytes);
    }
  }

  /** A limit of some gigabytes keeps a cached song, when the cache is made and when the limit changes. */
  @Test
  public void limitPastTwoGigabytesKeepsTheCachedSong() throws Exception {
    // 3,000,000,000 is above Integer.MAX_VALUE (2,147,483,647), so this limit fits only in a long.
    setStorageLimit(3_000_000_000L);
    PlaybackEnvironment environment = EnvironmentFactory.create(context);
    File dir = environment.getExternalDir();
    write(new File(dir, "1001_7_HQ.nfo"), ("<plist><dict><key>store-id</key><long>1001</long>"
        + "<key>protection-type</key><int>7</int><key>flavor</key><string>HQ</string>"
        + "<key>file-size</key><long>10</long><key>file-extension</key><string>.m4a</string></dict></plist>")
        .getBytes(StandardCharsets.UTF_8));
    write(new File(dir, "1001_7_HQ.m4a"), new byte[10]);

    AssetCache cache = new AssetCache(environment);
    assertTrue(cache.hasKey("1001_7_HQ"));
    // 4L << 30 is 4,294,967,296 bytes, which is 4 GiB.
    setStorageLimit(4L << 30);
    assertTrue(cache.hasKey("1001_7_HQ"));
  }
}
