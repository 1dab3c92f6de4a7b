package com.apple.android.music.playback.reporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import app.auth.TokenProvider;
import app.playback.Player;
import app.playback.PlayerFactory;
import app.playback.PlayerTest;
import app.weldetro.EnvironmentFactory;
import app.weldetro.PlaybackEnvironment;
import com.apple.android.music.playback.queue.CatalogPlaybackQueueItemProvider;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import musicservice.MusicServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = PlayerTest.SessionAudioTrack.class)
public class PlayActivityTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private MusicServer server;
  private ReportingDatabase store;

  @Before
  public void setUp() throws IOException {
    server = new MusicServer(MusicServer.DATA, "developer-token");
    System.setProperty(PlaybackEnvironment.SERVICE_URL_PROPERTY, server.url());
    store = new ReportingDatabase(EnvironmentFactory.create(context));
  }

  @After
  public void tearDown() {
    System.clearProperty(PlaybackEnvironment.SERVICE_URL_PROPERTY);
    server.stop();
  }

  private static void await(BooleanSupplier done) throws InterruptedException {
    for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean(); Thread.sleep(5)) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
  }

  private Player play(String... ids) {
    Player player = PlayerFactory.create(context, new Handler(Looper.getMainLooper()), new TokenProvider() {
      @Override public String getDeveloperToken() { return "developer-token"; }
      @Override public String getUserToken() { return "user-token"; }
    });
    player.prepare(new CatalogPlaybackQueueItemProvider.Builder().setSubscriptionIds(1, ids).setStartIndex(0).build(), true);
    return player;
  }

  private static void assertEvent(JSONObject event, int type, long songId, long start, long duration, int reason) throws Exception {
    assertEquals(event.toString(), type, event.getInt("event-type"));
    assertEquals(songId, event.getJSONObject("ids").getLong("subscription-adam-id"));
    assertEquals(start, event.getLong("start-position-in-milliseconds"));
    assertEquals(duration, event.getLong("media-duration-in-milliseconds"));
    if (type == 0) {
      assertEquals(reason, event.getInt("end-reason-type"));
      assertTrue(event.toString(), Math.abs(event.getLong("end-position-in-milliseconds") - duration) < 999);
    }
  }

  @Test
  public void twoSongsPlayedToTheEndReachTheServerAndLeaveTheStoreEmpty() throws Exception {
    Player player = play("1001", "1002");
    await(() -> player.getPlaybackState() == 1);
    await(() -> player.getPlaybackState() != 1);
    // A song's start goes out at once, its end with the next start or 90 s later.
    await(() -> server.played.size() == 3 && store.readEvents().size() == 1);
    await(() -> server.played.size() == 4);
    assertEvent(server.played.get(0), 1, 1001, 0, 4000, 0);
    assertEvent(server.played.get(1), 0, 1001, 0, 4000, 7);
    assertEvent(server.played.get(2), 1, 1002, 0, 3000, 0);
    assertEvent(server.played.get(3), 0, 1002, 0, 3000, 7);
    await(() -> store.readEvents().isEmpty());
  }

  private void send(long songId) {
    PlaybackReportingListener.sendPlayActivityEvent(context, new PlayActivityEventBuilder().withReportingSource(1).withItemSubscriptionId(songId).build());
  }

  @Test
  public void refusedUploadsKeepTheEventsForTheNextUpload() throws Exception {
    server.refusePlays = true;
    send(1001);
    await(() -> store.readEvents().size() == 1);
    Thread.sleep(1000);
    assertEquals(1, store.readEvents().size());
    assertEquals(0, server.played.size());

    server.refusePlays = false;
    send(1002);
    await(() -> server.played.size() == 2);
    assertEquals(1001, server.played.get(0).getJSONObject("ids").getLong("subscription-adam-id"));
    assertEquals(1002, server.played.get(1).getJSONObject("ids").getLong("subscription-adam-id"));
    await(() -> store.readEvents().isEmpty());
  }
}
