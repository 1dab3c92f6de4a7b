/*
 * Drives the app's player through the start command's runner with StartTest's helpers: run feeds a
 * list of commands and returns the printed lines, which hold reply lines for commands and event
 * lines for the player's state changes. Each reply call with the same command yields that
 * command's next reply in output order, as the repeated calls with different expected values show.
 * The later tests connect a MediaBrowserCompat to MediaPlaybackService, reach the media session
 * through SessionRouter, and read the posted notification through Robolectric's
 * NotificationManager shadow. State 3 is playing, 2 paused and 1 stopped, per the checks and
 * comments below.
 */
package host;

import static host.StartTest.FETCH;
import static host.StartTest.play;
import static host.StartTest.reply;
import static host.StartTest.run;
import static host.StartTest.until;
import static host.ServerRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaControllerCompat;
import app.meows.media.MediaPlaybackService;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Playback through the start command's runner: the channel's transport calls, the browse tree, the notification. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SessionRouter.Manager.class, SessionRouter.Controller.class, AudioTrackSessions.class})
public class PlaybackTest {
  @Test
  public void playsAndAnswersTheTransportCalls() throws Exception {
    // Script: play three songs, wait until 1001 plays, query its state, duration and position,
    // seek, pause, resume, set repeat, then send commands with nothing to act on or an unknown
    // name.
    List<String> output = run(FETCH, "signin user-token-1", "init_player", play(true, "1001", "1002", "1003"), until(6, "1001"),
        until(3, "1001"), "wait 2", "nowPlayingInfo", "currentPlayerState", "currentTrackDuration", "currentPlaybackPosition",
        "seekTo {\"seconds\":0.5}", until(3, "1001"), "wait 0.5", "currentPlaybackPosition", "pause", until(2, "1001"), "currentPlayerState",
        "resume", until(3, "1001"), "currentPlayerState", "setRepeat {\"mode\":\"repeatstate.all\"}", "getRepeatMode",
        "showAirPlay", "seekToOffset", "addPlay {\"ids\":[\"1001\"]}", "bogus", "play {}", "nowPlayingInfo");
    String info = reply(output, "nowPlayingInfo");
    // The reply is JSON, so the artwork URL's slashes come escaped as \/.
    assertTrue(info, info.contains("\"id\":\"1001\",\"url\":null,\"title\":\"Song 1001\"") && info.contains("artwork\\/1001\\/128x128.png"));
    assertEquals("3", reply(output, "currentPlayerState"));
    // 1001's duration is reported as 4.
    assertEquals("4", reply(output, "currentTrackDuration"));
    // Replies come in order: the position after 2 s of play is at least 1, and the one read after
    // the seek and half-second wait is 0.
    assertTrue(Integer.parseInt(reply(output, "currentPlaybackPosition")) >= 1);
    assertEquals("0", reply(output, "currentPlaybackPosition"));
    assertEquals("2", reply(output, "currentPlayerState"));
    assertEquals("3", reply(output, "currentPlayerState"));
    // repeatstate.all from setRepeat comes back under its MPMusicRepeatMode name.
    assertEquals("\"MPMusicRepeatModeAll\"", reply(output, "getRepeatMode"));
    assertEquals("0", reply(output, "showAirPlay"));
    // seekToOffset and addPlay reply with a command name rather than a result, and an unknown
    // command with not implemented.
    assertEquals("\"seekTo\"", reply(output, "seekToOffset"));
    assertEquals("\"addPlay\"", reply(output, "addPlay"));
    assertEquals("not implemented", reply(output, "bogus"));
    // After play with no ids, 1001 is still the song shown.
    assertTrue(reply(output, "nowPlayingInfo").contains("\"id\":\"1001\""));
  }

  @Test
  public void skipsMoveThroughTheQueueAndItPlaysOnInOrderToItsEnd() throws Exception {
    // forward skips to 1002 and previous back to 1001; the until steps after previous let the
    // queue play on through 1002 and 1003.
    List<String> output = run(FETCH, "signin user-token-1", "init_player", play(true, "1001", "1002", "1003"), until(6, "1001"),
        until(3, "1001"), "forward", until(6, "1002"), until(3, "1002"), "wait 2", "nowPlayingInfo", "currentPlayerState",
        "currentPlaybackPosition", "previous", until(6, "1001"), until(3, "1001"), "wait 2", "nowPlayingInfo", "currentPlayerState",
        "currentPlaybackPosition", until(3, "1002"), until(3, "1003"));
    // After each skip the song skipped to plays: its state is playing and its position moves.
    for (String id : List.of("1002", "1001")) {
      assertTrue(reply(output, "nowPlayingInfo").contains("\"id\":\"" + id + "\""));
      assertEquals("3", reply(output, "currentPlayerState"));
      assertTrue(Integer.parseInt(reply(output, "currentPlaybackPosition")) >= 1);
    }
    // The songs the session queued after the first two play on when the player's own run out.
    List<String> after = output.subList(output.indexOf("reply previous \"previous\""), output.size());
    // distinct collapses repeated state-3 events for a song; the order shows 1001, 1002 and 1003
    // played in turn after the skip back.
    assertEquals(List.of("event {\"state\":3,\"id\":\"1001\"}", "event {\"state\":3,\"id\":\"1002\"}",
        "event {\"state\":3,\"id\":\"1003\"}"), after.stream().filter(l -> l.startsWith("event {\"state\":3"))
        .distinct().collect(java.util.stream.Collectors.toList()));
  }

  @Test
  public void aSecondPlayReplacesTheQueueAndGoToMovesInIt() throws Exception {
    // A queue's stamp counts whole seconds of real time: the second play comes more than a second after the first.
    List<String> output = run(FETCH, "signin user-token-1", "init_player", play(true, "1001", "1002"), "wait 4",
        play(true, "1003", "1002"), until(3, "1003"), "nowPlayingInfo", "goTo {\"moveIndex\":1}", until(3, "1002"), "nowPlayingInfo");
    // The second play's 1003 is current, so the first queue was replaced; goTo index 1 replies 0
    // and moves to 1002, the second song of the new queue.
    assertTrue(reply(output, "nowPlayingInfo").contains("\"id\":\"1003\""));
    assertEquals("0", reply(output, "goTo"));
    assertTrue(reply(output, "nowPlayingInfo").contains("\"id\":\"1002\""));
  }

  @Test
  public void thePlayerRepeatsAsSet() throws Exception {
    // The first song (3 s) is still current after 5 s; with all repeated, the first comes again after the last.
    List<String> output = run(FETCH, "signin user-token-1", "init_player", play(true, "1002", "1001"), until(6, "1002"), until(3, "1002"),
        "setRepeat {\"mode\":\"repeatstate.one\"}", "wait 5", "nowPlayingInfo", "setRepeat {\"mode\":\"repeatstate.all\"}",
        until(3, "1001"), until(3, "1002"));
    // With repeat one, 1002 is still current after 5 s though it lasts 3.
    assertTrue(reply(output, "nowPlayingInfo").contains("\"id\":\"1002\""));
  }

  @Test
  public void dismissingTheNotificationStopsPlaybackAndResumePlaysAgain() throws Exception {
    List<String> output = run(FETCH, "signin user-token-1", "init_player", play(true, "1001", "1002", "1003"), until(6, "1001"),
        until(3, "1001"), "pause", until(2, "1001"), "notification delete", until(1, null), "wait 4", "currentPlayerState", "resume", until(6, "1001"), until(3, "1001"), "wait 2",
        "currentPlayerState", "currentPlaybackPosition");
    // Stopped, it stays stopped: no other song buffers or plays. Resumed, the song plays on.
    List<String> stopped = output.subList(output.indexOf("event {\"state\":1,\"id\":null}"), output.indexOf("reply resume \"resume\""));
    // Between the stop event and the resume reply no event may carry state 3 (playing) or 6
    // (buffering).
    assertTrue(stopped.toString(), stopped.stream().noneMatch(line -> line.matches("event \\{\"state\":[36],.*")));
    // After four seconds stopped the state still reads 1; after resume it reads 3 and the position
    // moves again.
    assertEquals("1", reply(output, "currentPlayerState"));
    assertEquals("3", reply(output, "currentPlayerState"));
    assertTrue(Integer.parseInt(reply(output, "currentPlaybackPosition")) >= 1);
  }

  @Test
  public void theSessionQueueShowsTheSongsAndTakesRemovalsAndSkipsAsTheQueueEmpties() throws Exception {
    // Skipping to the last song makes 1003 the selected one before the controller starts removing.
    run(FETCH, "signin user-token-1", "init_player", play(true, "1001", "1002", "1003"), until(3, "1001"), "forward", until(3, "1002"),
        "forward", until(3, "1003"));
    Context app = RuntimeEnvironment.getApplication();
    MediaBrowserCompat browser = new MediaBrowserCompat(app, new ComponentName(app, MediaPlaybackService.class),
        new MediaBrowserCompat.ConnectionCallback(), null);
    browser.connect();
    // Step 0 leaves the looper's clock still: only due tasks run, so playback time does not
    // advance while these checks wait.
    await("the browser", 0, browser::isConnected);
    MediaControllerCompat controller = new MediaControllerCompat(app, browser.getSessionToken());
    await("the whole queue", 0, () -> queue(controller).equals(List.of("1001", "1002", "1003")));
    // An unknown song is no removal; the selected last song's removal selects the one before it, which prepare loads.
    controller.removeQueueItem(new MediaDescriptionCompat.Builder().setMediaId("1004").build());
    controller.removeQueueItem(new MediaDescriptionCompat.Builder().setMediaId("1003").build());
    controller.getTransportControls().prepare();
    // The metadata comes from the values SessionRouter stored, read back through its Controller
    // shadow.
    await("the song before the removed one", 0, () -> "1002".equals(controller.getMetadata().getDescription().getMediaId()));
    assertEquals(List.of("1001", "1002"), queue(controller));
    // Shuffled, the queue shows the selected song; the skips take an empty queue.
    controller.getTransportControls().setShuffleMode(1);
    // With shuffle on, removing 1001 leaves the queue showing only 1002, the selected song.
    controller.removeQueueItem(new MediaDescriptionCompat.Builder().setMediaId("1001").build());
    await("the shuffled queue", 0, () -> queue(controller).equals(List.of("1002")));
    controller.removeQueueItem(new MediaDescriptionCompat.Builder().setMediaId("1002").build());
    // Both skips run against an empty queue; the test only requires that the queue then reads
    // empty.
    controller.getTransportControls().skipToNext();
    controller.getTransportControls().skipToPrevious();
    await("the empty queue", 0, () -> queue(controller).isEmpty());
  }

  // The session queue as media ids, in the order the controller returns them.
  private static List<String> queue(MediaControllerCompat controller) {
    List<String> ids = new ArrayList<>();
    controller.getQueue().forEach(item -> ids.add(item.getDescription().getMediaId()));
    return ids;
  }

  @Test
  public void browserListsTheSongsAndTheNotificationShowsTheSongWithWorkingActions() throws Exception {
    run(FETCH, "signin user-token-1", "init_player", play(true, "1001", "1002", "1003"), until(6, "1001"), until(3, "1001"));
    Context app = RuntimeEnvironment.getApplication();
    List<MediaBrowserCompat.MediaItem> children = new ArrayList<>();
    // An array holds the browser so the connection callback, created before the browser exists,
    // can subscribe through it.
    MediaBrowserCompat[] browser = new MediaBrowserCompat[1];
    browser[0] = new MediaBrowserCompat(app, new ComponentName(app, MediaPlaybackService.class), new MediaBrowserCompat.ConnectionCallback() {
      @Override
      public void onConnected() {
        browser[0].subscribe(browser[0].getRoot(), new MediaBrowserCompat.SubscriptionCallback() {
          @Override
          public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> items) {
            children.addAll(items);
          }
        });
      }
    }, null);
    browser[0].connect();
    // onChildrenLoaded fills children once the subscription to the root delivers the three songs.
    await("the browser's songs", 0, () -> !children.isEmpty());
    assertEquals(3, children.size());
    assertEquals("Song 1002", children.get(1).getDescription().getTitle().toString());

    // Waits for the large icon as well, not just for the notification to be posted.
    await("the notification's artwork", 0, () -> notification(app) != null && notification(app).getLargeIcon() != null);
    Notification notification = notification(app);
    assertEquals("Song 1001", notification.extras.getString(Notification.EXTRA_TITLE));
    // Three actions with Pause in the middle while playing; sending it pauses, and the same slot
    // then reads Play.
    assertEquals(3, notification.actions.length);
    assertEquals("Pause", notification.actions[1].title.toString());
    notification.actions[1].actionIntent.send();
    await("the pause action", 0, () -> notification(app).actions[1].title.toString().equals("Play"));
  }

  private static Notification notification(Context app) {
    // Null until a notification with id 412 has been posted.
    return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(412);
  }
}
