/*
 * Tests play-activity reporting from event to upload. One test runs the start command on the
 * example script and reads the played lines that Start.run prints. The other sends events straight
 * to PlaybackReportingListener and watches both the ReportingDatabase store and the server's
 * played list. Both wait through ServerRule.await, whose main-looper clock advances in 100 ms
 * steps, so the 90 s upload delay passes in looper time rather than real time.
 */
package com.apple.android.music.playback.reporting;

import static host.ServerRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import app.prefs.AuthPreferences;
import app.weldetro.EnvironmentFactory;
import host.AudioTrackSessions;
import host.ServerRule;
import host.SessionRouter;
import host.Start;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import musicservice.MusicServer;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SessionRouter.Manager.class, SessionRouter.Controller.class, AudioTrackSessions.class})
public class PlayActivityTest {
  private final Context context = RuntimeEnvironment.getApplication();
  @Rule public final ServerRule service = new ServerRule();

  // Checks one uploaded event: the start position must be 0 for every event, and an end with
  // reason 7 must stop within 999 of the duration, e.g. an end at 3500 against 4000 passes with a
  // gap of 500.
  private static void assertEvent(JSONObject event, int type, long songId, long duration, int reason) throws Exception {
    assertEquals(event.toString(), type, event.getInt("event-type"));
    assertEquals(songId, event.getJSONObject("ids").getLong("subscription-adam-id"));
    assertEquals(0, event.getLong("start-position-in-milliseconds"));
    assertEquals(duration, event.getLong("media-duration-in-milliseconds"));
    if (type == 0) {
      assertEquals(reason, event.getInt("end-reason-type"));
      assertTrue(event.toString(), reason != 7 || Math.abs(event.getLong("end-position-in-milliseconds") - duration) < 999);
    }
  }

  /** README's play-activity example through the start: two songs to their end while the server refuses, then a resume and a pause. */
  @Test
  public void playedSongsGoOutOnceTheServerAcceptsAndLeaveTheStoreEmpty() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // All that Start.run prints is collected in out through an autoflushing PrintStream.
    Start.run(new BufferedReader(new FileReader("play-activity-example.txt")), new PrintStream(out, true));
    List<String> lines = List.of(out.toString().split("\n"));
    int resumed = lines.indexOf("reply resume \"resume\"");
    // If the resume reply is missing, indexOf gives -1 and subList throws, failing the test before
    // any event is read.
    assertTrue(out.toString(), lines.subList(0, resumed).stream().noneMatch(line -> line.startsWith("played ")));
    List<JSONObject> played = new ArrayList<>();
    for (String line : lines.subList(resumed, lines.size())) {
      if (line.startsWith("played ")) {
        // Seven characters strip the "played " prefix, leaving the event's JSON.
        played.add(new JSONObject(line.substring(7)));
      }
    }
    // Six events in upload order: start and end of 1001 and of 1002, with end reason 7 and
    // durations 4000 and 3000, then the resumed 1001's start and its end with reason 3.
    assertEquals(out.toString(), 6, played.size());
    assertEvent(played.get(0), 1, 1001, 4000, 0);
    assertEvent(played.get(1), 0, 1001, 4000, 7);
    assertEvent(played.get(2), 1, 1002, 3000, 0);
    assertEvent(played.get(3), 0, 1002, 3000, 7);
    assertEvent(played.get(4), 1, 1001, 4000, 0);
    assertEvent(played.get(5), 0, 1001, 4000, 3);
    // A store over a new environment reads the same saved events; empty means every event was
    // uploaded.
    ReportingDatabase store = new ReportingDatabase(EnvironmentFactory.create(context));
    await("an empty store", () -> store.readEvents().isEmpty());
  }

  private void send(int type, int reason, long songId) {
    // Builds an event from just its type, end reason and song id and hands it to the reporting
    // listener.
    PlaybackReportingListener.sendPlayActivityEvent(context,
        new PlayActivityEventBuilder().withEventType(type).withEndReasonType(reason).withItemSubscriptionId(songId).build());
  }

  /** Starts go out at once, ends other than pauses with the next upload or 90 s later; a refused upload keeps them. */
  @Test
  public void uploadsGoOutAsTheEventAsksAndRefusedOnesStayStored() throws Exception {
    MusicServer server = service.server;
    AuthPreferences.getInstance(context).setDeveloperToken(Start.DEVELOPER_TOKEN);
    AuthPreferences.getInstance(context).setUserToken("user-token");
    ReportingDatabase store = new ReportingDatabase(EnvironmentFactory.create(context));
    send(0, 7, 1001);
    await("the stored end", () -> store.readEvents().size() == 1);
    // Advances the looper's clock by 89 s; the real 500 ms sleep then gives an upload that started
    // too early time to arrive before the count is checked.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(89));
    Thread.sleep(500);
    assertEquals(0, server.played.size());
    // The await's 100 ms steps carry the clock past 90 s, and the stored end goes out.
    await("the upload 90 s later", () -> server.played.size() == 1);

    server.refusePlays = true;
    // A start is sent at once, but the refused upload leaves it stored and the server's count at
    // 1.
    send(1, 0, 1002);
    await("the stored start", () -> store.readEvents().size() == 1);
    Thread.sleep(1000);
    assertEquals(1, store.readEvents().size());
    assertEquals(1, server.played.size());

    server.refusePlays = false;
    // An end with reason 3, as the example's pause has, goes out without the wait and takes the
    // stored start 1002 with it, which reaches the server first.
    send(0, 3, 1003);
    await("both uploaded", () -> server.played.size() == 3);
    assertEquals(1002, server.played.get(1).getJSONObject("ids").getLong("subscription-adam-id"));
    assertEquals(1003, server.played.get(2).getJSONObject("ids").getLong("subscription-adam-id"));
    await("an empty store", () -> store.readEvents().isEmpty());
  }
}
