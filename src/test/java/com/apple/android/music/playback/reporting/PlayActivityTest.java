package com.apple.android.music.playback.reporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import app.prefs.AuthPreferences;
import app.weldetro.EnvironmentFactory;
import app.weldetro.PlaybackEnvironment;
import host.JobRunner;
import java.io.IOException;
import java.util.function.BooleanSupplier;
import musicservice.MusicServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = JobRunner.class)
public class PlayActivityTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private MusicServer server;
  private ReportingDatabase store;

  @Before
  public void setUp() throws IOException {
    server = new MusicServer(MusicServer.DATA, "developer-token");
    System.setProperty(PlaybackEnvironment.SERVICE_URL_PROPERTY, server.url());
    AuthPreferences.getInstance(context).setDeveloperToken("developer-token");
    AuthPreferences.getInstance(context).setUserToken("user-token");
    store = new ReportingDatabase(EnvironmentFactory.create(context));
  }

  @After
  public void tearDown() {
    System.clearProperty(PlaybackEnvironment.SERVICE_URL_PROPERTY);
    server.stop();
  }

  private static void await(BooleanSupplier done) throws InterruptedException {
    for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  private void send(long songId) {
    PlaybackReportingListener.sendPlayActivityEvent(context, new PlayActivityEventBuilder().withReportingSource(1).withItemSubscriptionId(songId).build());
  }

  @Test
  public void refusedUploadsKeepTheEventsForTheNextUpload() throws Exception {
    server.refusePlays = true;
    send(1001);
    await(() -> store.readEvents().size() == 1);
    Thread.sleep(500);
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
