/*
 * Drives a whole player built by PlayerFactory against the test service held by ServerRule,
 * through a queue of catalog songs. After each transport command it checks the state, the current
 * item, the duration and the position. A Recorder listener appends events to a shared list, and
 * several waits scan that list for order. All steps run in sequence on one player: play, pause,
 * resume, seek, move to the next song, reach the end, play again, pause on a noisy-audio
 * broadcast, stop, and resume.
 */
package app.playback;

import static host.ServerRule.await;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import androidx.annotation.NonNull;
import app.auth.TokenProvider;
import app.media.model.ExtendedException;
import app.media.model.PlaybackQueue;
import com.apple.android.music.playback.queue.CatalogPlaybackQueueItemProvider;
import host.AudioTrackSessions;
import host.ServerRule;
import host.Start;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = AudioTrackSessions.class)
public class PlayerTest {
  private final Context context = RuntimeEnvironment.getApplication();
  /**
   * Callbacks add to this list while await conditions scan it. A copy-on-write list lets both
   * happen without a ConcurrentModificationException.
   */
  private final List<String> events = new CopyOnWriteArrayList<>();
  @Rule public final ServerRule service = new ServerRule();
  private Player player;

  /**
   * Waits for done, reads the position once, then waits for the position to grow past that
   * reading. A state that only claims playback is not enough; the position must really move.
   */
  private void awaitPosition(String what, BooleanSupplier done) throws InterruptedException {
    await(what, done);
    long position = player.getPosition();
    await(what + " and advancing", () -> player.getPosition() > position);
  }

  @Test
  public void playsTheCatalogSongsOneAfterAnotherUnderTheTransportCommands() throws Exception {
    player = PlayerFactory.create(context, new Handler(Looper.getMainLooper()), new TokenProvider() {
      @Override public String getDeveloperToken() { return Start.DEVELOPER_TOKEN; }
      @Override public String getUserToken() { return "user-token"; }
    });
    player.addListener(new Recorder());
    // As MediaQueueCallback builds it; the catalog doesn't know 9999.
    player.prepare(new CatalogPlaybackQueueItemProvider.Builder()
        .setSubscriptionIds(1, "1002", "9999", "1001").setStartIndex(0).build(), true);
    // The playing state is 1. Song 1002 is first because it heads the id list and the start index
    // is 0.
    awaitPosition("the first song", () -> player.getPlaybackState() == 1 && player.getPosition() > 0);
    // Both indexOf calls find first occurrences, so this passes once the first "buffering false"
    // comes after the first "buffering true".
    await("buffering false after buffering true", () -> events.indexOf("buffering true") < events.indexOf("buffering false"));
    assertEquals("1002", player.getCurrentItemId());
    // 3000 here and 4000 for 1001 below match the 3,000,000 µs and 4,000,000 µs windows in
    // PlaylistMediaSourceTest, so the player reports milliseconds.
    assertEquals(3000, player.getDuration());

    player.pause();
    await("pause", () -> player.getPlaybackState() == 2);
    // The position stops once the playback thread has the pause: it holds while the clock runs.
    long[] held = {-1};
    // The left operand is read before the assignment, so each poll compares the previous reading
    // with a new one. For example, -1 against 1234 fails and stores 1234. The next poll passes
    // only if the position is still 1234.
    await("the position to hold", () -> held[0] == (held[0] = player.getPosition()));
    player.play();
    awaitPosition("resume", () -> player.getPlaybackState() == 1);
    // Seeking to 2500 ms in a 3000 ms song leaves half a second. The wait for 1001 that follows
    // therefore shows the player moves on by itself at the song's end.
    player.seekTo(2500);
    await("seek", () -> player.getPosition() >= 2500);

    await("the next song", () -> "1001".equals(player.getCurrentItemId()));
    assertEquals(4000, player.getDuration());
    awaitPosition("the next song playing", () -> player.getPosition() > 0);
    // "state 1>0" is logged when playback goes from the playing state to 0, which here follows the
    // last song.
    await("the end of the queue", () -> events.contains("state 1>0"));
    // 9999 never shows: the unknown id is dropped, so the items go 1002, 1001, then null at the
    // end. The "state 1>0" entry also passes the filter, but the first three entries are all
    // items, so it comes after "item null". limit(3) drops the events of the replay.
    assertEquals("[item 1002, item 1001, item null]", events.stream()
        .filter(e -> e.startsWith("item") || e.equals("state 1>0")).limit(3).collect(java.util.stream.Collectors.toList()).toString());

    // The queue starts over, paused, at its first song.
    await("the first song ready again", () -> "1002".equals(player.getCurrentItemId())
        && events.lastIndexOf("buffering false") > events.indexOf("state 1>0"));
    player.play();
    awaitPosition("play again", () -> player.getPlaybackState() == 1);
    // This broadcast is the platform's notice that audio output is about to become noisy. The
    // player must pause on it.
    context.sendBroadcast(new Intent("android.media.AUDIO_BECOMING_NOISY"));
    await("becoming noisy pauses", () -> player.getPlaybackState() == 2);
    player.play();
    awaitPosition("play after noise", () -> player.getPlaybackState() == 1);
    // Read before stop, so the later wait can check that play resumes at or past this point rather
    // than from zero.
    long stoppedAt = player.getPosition();
    player.stop();
    await("stop", () -> player.getPlaybackState() == 0);
    // The stopped song's position is saved, and playing again resumes there.
    player.play();
    await("resume where it stopped", () -> player.getPlaybackState() == 1 && player.getPosition() >= stoppedAt);
    assertEquals("1002", player.getCurrentItemId());
    player.stop();
    await("stop again", () -> player.getPlaybackState() == 0);
  }

  /**
   * Keeps only the buffering, item, state and error callbacks, as strings. The other callbacks are
   * empty because no step here checks them.
   */
  private final class Recorder implements Player.Listener {
    @Override public void onBufferingChanged(@NonNull Player p, boolean buffering) { events.add("buffering " + buffering); }
    @Override public void onItemTransition(@NonNull Player p, PlaybackQueue previousItem, PlaybackQueue currentItem) {
      events.add("item " + (currentItem == null ? null : currentItem.getItem().getId()));
    }
    @Override public void onPlaybackStateChanged(@NonNull Player p, int oldState, int newState) { events.add("state " + oldState + ">" + newState); }
    @Override public void onError(@NonNull Player p, @NonNull ExtendedException error) { events.add("error " + error.getCause()); }
    @Override public void onRepeatModeChanged(@NonNull Player p, int repeatMode) {}
    @Override public void onSeekDiscontinuity(@NonNull Player p, @NonNull PlaybackQueue item, long position) {}
    @Override public void onQueueChanged(@NonNull Player p, @NonNull List<PlaybackQueue> items) {}
    @Override public void onShuffleModeChanged(@NonNull Player p, int shuffleMode) {}
    @Override public void onPlaybackPropertiesChanged(@NonNull Player p, int value, int first, int second) {}
    @Override public void onMediaItemChanged(@NonNull Player p, @NonNull PlaybackQueue item) {}
    @Override public void onEnded(@NonNull Player p) {}
    @Override public void onStopped(@NonNull Player p) {}
  }
}
