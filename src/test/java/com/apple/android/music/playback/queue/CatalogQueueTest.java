/*
 * Exercises PlaybackQueueManager against the music server that ServerRule starts for each test.
 * setUp stores the developer and user tokens and builds a PlaybackEnvironment. play builds a
 * manager over that environment, registers the Failures listener and inserts a catalog provider
 * for the given ids. Each test then waits through ServerRule.await, which idles the main looper
 * until the queue reaches the expected state. Two tests let the manager save its queue to files
 * and a database, release it, and rebuild a second manager over the same environment with reload,
 * so the restored contents come from that saved state.
 */
package com.apple.android.music.playback.queue;

import static host.ServerRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.DatabaseUtils;
import android.os.Handler;
import android.os.Looper;
import androidx.annotation.NonNull;
import app.media.model.DownloadableItem;
import app.prefs.AuthPreferences;
import app.weldetro.EnvironmentFactory;
import app.weldetro.PlaybackEnvironment;
import host.ServerRule;
import host.Start;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CatalogQueueTest {
  private final Context context = RuntimeEnvironment.getApplication();
  /**
   * Main-looper handler passed as both handler arguments of every manager here; that looper only
   * runs when await or Robolectric idles it.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * One listener shared by every manager that play builds; it keeps the latest item failure for
   * withoutTheUserTokenTheLoadFails.
   */
  private final Failures failures = new Failures();
  /**
   * Started afresh for each test; the cache test stops its server midway so the restored manager
   * cannot reach it.
   */
  @Rule public final ServerRule service = new ServerRule();
  private PlaybackEnvironment environment;

  @Before
  public void setUp() throws IOException {
    // Tokens go into preferences before the environment is built; the failure test clears the user
    // token again afterwards, before calling play.
    AuthPreferences.getInstance(context).setDeveloperToken(Start.DEVELOPER_TOKEN);
    AuthPreferences.getInstance(context).setUserToken("user-token");
    environment = EnvironmentFactory.create(context);
  }

  /** Queues the ids as MediaQueueCallback does, through the manager, with start mode 1. */
  private PlaybackQueueManager play(String... ids) {
    PlaybackQueueManager queue = new PlaybackQueueManager(environment, null, main, main);
    queue.addListener(failures);
    // Callers await the expected count before reading entries.
    queue.insertItem(new CatalogPlaybackQueueItemProvider.Builder()
        .setSubscriptionIds(1, ids).setStartIndex(0).build(), 1);
    return queue;
  }

  /**
   * Compares the entry's item with one song of the server's data: its title, artist and the
   * duration as getDuration returns it.
   */
  private static void assertSong(PlaybackQueue queue, int index, String title, String artist, long duration) {
    DownloadableItem item = queue.getEntry(index).getItem();
    assertEquals(title, item.getTitle());
    assertEquals(artist, item.getArtistName());
    assertEquals(duration, item.getDuration());
  }

  @Test
  public void queueHoldsTheServersSongsInRequestOrderAndRestoresThemFromTheCache() throws Exception {
    // Three ids in, two entries out: the middle id gives no entry, and the other two keep the
    // order they were asked in, so 1003's song is at index 0.
    PlaybackQueueManager queue = play("1003", "9999", "1001");
    await("the queue", () -> queue.getCount() == 2);
    assertSong(queue, 0, "Short Wave", "The Placeholders", 5000);
    assertSong(queue, 1, "Morning Static", "The Placeholders", 4000);

    File dir = environment.getPlaybackQueueDir();
    // Waits for both queue files and for two rows in the database, so the state that reload reads
    // is complete before release.
    await("the saved queue", () -> new File(dir, "queue_items").exists() && new File(dir, "queue_properties").exists()
        && DatabaseUtils.queryNumEntries(queue.getDatabase(), "provider_media_item") == 2);
    queue.release();
    // With the server stopped, the restored titles, artists and durations can only come from the
    // saved files and database.
    service.server.stop();
    PlaybackQueueManager restored = new PlaybackQueueManager(environment, null, main, main);
    restored.reload();
    // Entry 1 being present shows reload has brought back both songs.
    await("the restored queue", () -> restored.getEntry(1) != null);
    assertEquals(2, restored.getCount());
    assertSong(restored, 0, "Short Wave", "The Placeholders", 5000);
    assertSong(restored, 1, "Morning Static", "The Placeholders", 4000);
  }

  @Test
  public void movesAndRemovalsAroundTheCurrentSongKeepItCurrent() throws Exception {
    PlaybackQueueManager queue = play("1001", "1002", "1003");
    await("the queue", () -> queue.getCount() == 3);
    // Item ids stay with their songs as they move, so the checks below follow songs, not
    // positions.
    long a = queue.getItemIdAt(0), b = queue.getItemIdAt(1), c = queue.getItemIdAt(2);
    queue.setCurrentIndex(1);

    // Trace: [a,b,c] with b current; a goes after c, giving [b,c,a], and the current index follows
    // b to 0.
    queue.moveItem(a, c, 0);
    await("A after C", () -> queue.getItemIdAt(2) == a);
    assertEquals(b, queue.getItemIdAt(queue.getCurrentIndex()));

    queue.setCurrentIndex(1);
    // Now c is current at 1; a goes back before b, giving [a,b,c], and the current index follows c
    // to 2.
    queue.moveItem(a, b, 2);
    await("A before B", () -> queue.getItemIdAt(0) == a);
    assertEquals(c, queue.getItemIdAt(queue.getCurrentIndex()));

    // Removing a leaves [b,c], and c, now at index 1, is still current.
    queue.removeById(a);
    await("A removed", () -> queue.getCount() == 2);
    assertEquals(c, queue.getItemIdAt(queue.getCurrentIndex()));
  }

  @Test
  public void withRepeatOnAndNoSongPlayableTheWalksEnd() throws Exception {
    PlaybackQueueManager queue = play("1001", "1002");
    File dir = environment.getPlaybackQueueDir();
    await("the saved queue", () -> new File(dir, "queue_items").exists() && new File(dir, "queue_properties").exists()
        && DatabaseUtils.queryNumEntries(queue.getDatabase(), "provider_media_item") == 2);
    // The cached songs come back without play parameters, so none can be streamed.
    queue.getDatabase().execSQL("UPDATE provider_media_item SET playable = 0");
    // Released only after the update, so the second manager's reload reads rows already marked
    // unplayable.
    queue.release();
    PlaybackQueueManager restored = new PlaybackQueueManager(environment, null, main, main);
    restored.reload();
    await("the restored queue", () -> restored.getEntry(1) != null);
    // Repeat mode 2 is set after reload and awaited, so the walks below run with it in force.
    restored.setRepeatMode(2);
    await("repeat", () -> restored.getRepeatMode() == 2);

    // On a thread of its own, so a walk that never ends fails the test instead of holding it.
    ExecutorService walker = Executors.newSingleThreadExecutor(r -> {
      Thread thread = new Thread(r);
      // A daemon thread cannot keep the JVM alive if a walk never returns after the 30 s get has
      // timed out.
      thread.setDaemon(true);
      return thread;
    });
    // Both directions must give -1, no index, when every entry is unplayable with repeat mode 2
    // set.
    assertEquals(-1, (int) walker.submit(() -> restored.getNextIndex(0)).get(30, TimeUnit.SECONDS));
    assertEquals(-1, (int) walker.submit(() -> restored.getPreviousIndex(0)).get(30, TimeUnit.SECONDS));
  }

  @Test
  public void withoutTheUserTokenTheLoadFails() throws Exception {
    // Cleared before play, so the catalog load runs without the user token; the failure reaches
    // Failures through onItemFailed and no entry is added.
    AuthPreferences.getInstance(context).setUserToken(null);
    PlaybackQueueManager queue = play("1001");
    await("the failure", () -> failures.error != null);
    assertTrue(failures.error instanceof IOException);
    assertEquals(0, queue.getCount());
  }

  /**
   * Only onItemFailed does anything; error holds the latest exception and stays null until the
   * first failure, which the await polls for.
   */
  private static final class Failures implements PlaybackQueue.PlaybackQueueListener {
    Exception error;

    @Override public void onItemFailed(@NonNull PlaybackQueue q, @NonNull PlaybackQueueItem item, @NonNull Exception e) {
      error = e;
    }

    @Override public void onIndexChanged(@NonNull PlaybackQueue q, int startMode) {}
    @Override public void onQueueChanged(@NonNull PlaybackQueue q) {}
    @Override public void onQueueError(@NonNull PlaybackQueue q, @NonNull Exception e) {}
    @Override public void onItemAdded(@NonNull PlaybackQueue q, int trackType, int startMode, int status) {}
    @Override public void onRepeatModeChanged(@NonNull PlaybackQueue q, int mode) {}
    @Override public void onShuffleModeChanged(@NonNull PlaybackQueue q, int mode) {}
    @Override public void onItemLoaded(@NonNull PlaybackQueue q, @NonNull app.media.model.PlaybackQueue item) {}
    @Override public void onItemChanged(@NonNull PlaybackQueue q, int startMode) {}
  }
}
