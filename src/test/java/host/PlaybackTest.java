package host;

import static host.StartTest.FETCH;
import static host.StartTest.play;
import static host.StartTest.reply;
import static host.StartTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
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
    List<String> output = run(FETCH, "signin user-token-1", "init_player", play(true, "1001", "1002", "1003"), "wait 2",
        "nowPlayingInfo", "currentPlayerState", "currentTrackDuration", "currentPlaybackPosition", "seekTo {\"seconds\":0.5}", "wait 0.5",
        "currentPlaybackPosition", "pause", "currentPlayerState", "resume", "currentPlayerState", "setRepeat {\"mode\":\"repeatstate.all\"}", "getRepeatMode",
        "showAirPlay", "seekToOffset", "addPlay {\"ids\":[\"1001\"]}", "bogus", "play {}", "nowPlayingInfo");
    String info = reply(output, "nowPlayingInfo");
    assertTrue(info, info.contains("\"id\":\"1001\",\"url\":null,\"title\":\"Song 1001\"") && info.contains("artwork\\/1001\\/128x128.png"));
    assertTrue(output.contains("event {\"state\":3,\"id\":\"1001\"}"));
    assertEquals("3", reply(output, "currentPlayerState"));
    assertEquals("4", reply(output, "currentTrackDuration"));
    assertTrue(Integer.parseInt(reply(output, "currentPlaybackPosition")) >= 1);
    assertEquals("0", reply(output, "currentPlaybackPosition"));
    assertEquals("2", reply(output, "currentPlayerState"));
    assertEquals("3", reply(output, "currentPlayerState"));
    assertEquals("\"MPMusicRepeatModeAll\"", reply(output, "getRepeatMode"));
    assertEquals("0", reply(output, "showAirPlay"));
    assertEquals("\"seekTo\"", reply(output, "seekToOffset"));
    assertEquals("\"addPlay\"", reply(output, "addPlay"));
    assertEquals("not implemented", reply(output, "bogus"));
    assertTrue(reply(output, "nowPlayingInfo").contains("\"id\":\"1001\""));
  }

  @Test
  public void skipsMoveThroughTheQueueAndItPlaysOnInOrderToItsEnd() throws Exception {
    List<String> output = run(FETCH, "signin user-token-1", "init_player", play(true, "1001", "1002", "1003"), "wait 1",
        "forward", "wait 1", "nowPlayingInfo", "previous", "wait 1", "nowPlayingInfo", "wait 14");
    assertTrue(reply(output, "nowPlayingInfo").contains("\"id\":\"1002\""));
    assertTrue(reply(output, "nowPlayingInfo").contains("\"id\":\"1001\""));
    // The songs the session queued after the first two play on when the player's own run out.
    List<String> after = output.subList(output.indexOf("reply previous \"previous\""), output.size());
    assertEquals(List.of("event {\"state\":3,\"id\":\"1001\"}", "event {\"state\":3,\"id\":\"1002\"}",
        "event {\"state\":3,\"id\":\"1003\"}"), after.stream().filter(l -> l.startsWith("event {\"state\":3"))
        .distinct().collect(java.util.stream.Collectors.toList()));
  }

  @Test
  public void aSecondPlayReplacesTheQueueAndGoToMovesInIt() throws Exception {
    // A queue's stamp counts whole seconds of real time: the second play comes more than a second after the first.
    List<String> output = run(FETCH, "signin user-token-1", "init_player", play(true, "1001", "1002"), "wait 4",
        play(true, "1003", "1002"), "wait 1", "nowPlayingInfo", "goTo {\"moveIndex\":1}", "wait 1", "nowPlayingInfo");
    assertTrue(reply(output, "nowPlayingInfo").contains("\"id\":\"1003\""));
    assertEquals("0", reply(output, "goTo"));
    assertTrue(reply(output, "nowPlayingInfo").contains("\"id\":\"1002\""));
  }

  @Test
  public void thePlayerRepeatsAsSet() throws Exception {
    List<String> output = run(FETCH, "signin user-token-1", "init_player", play(true, "1002", "1001"), "wait 1",
        "setRepeat {\"mode\":\"repeatstate.one\"}", "wait 5", "nowPlayingInfo", "setRepeat {\"mode\":\"repeatstate.all\"}", "wait 12");
    // The first song (3 s) is still playing after 6 s; with all repeated, the first comes again after the last.
    assertTrue(reply(output, "nowPlayingInfo").contains("\"id\":\"1002\""));
    reply(output, "setRepeat");
    List<String> playing = new ArrayList<>();
    for (String line : output.subList(output.indexOf("reply setRepeat \"setRepeat\""), output.size())) {
      if (line.startsWith("event {\"state\":3,\"id\":\"") && !line.substring(23, 27).equals(playing.isEmpty() ? "" : playing.get(playing.size() - 1))) {
        playing.add(line.substring(23, 27));
      }
    }
    assertTrue(playing.toString(), String.join(" ", playing).contains("1001 1002"));
  }

  @Test
  public void browserListsTheSongsAndTheNotificationShowsTheSongWithWorkingActions() throws Exception {
    run(FETCH, "signin user-token-1", "init_player", play(true, "1001", "1002", "1003"), "wait 1");
    Context app = RuntimeEnvironment.getApplication();
    List<MediaBrowserCompat.MediaItem> children = new ArrayList<>();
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
    for (int i = 0; i < 50 && children.isEmpty(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
    assertEquals(3, children.size());
    assertEquals("Song 1002", children.get(1).getDescription().getTitle().toString());

    Notification notification = null;
    for (int i = 0; i < 100 && (notification == null || notification.getLargeIcon() == null); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
      notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(412);
    }
    assertNotNull(notification.getLargeIcon());
    assertEquals("Song 1001", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals(3, notification.actions.length);
    assertEquals("Pause", notification.actions[1].title.toString());
    notification.actions[1].actionIntent.send();
    for (int i = 0; i < 50; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
    notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(412);
    assertEquals("Play", notification.actions[1].title.toString());
  }
}
