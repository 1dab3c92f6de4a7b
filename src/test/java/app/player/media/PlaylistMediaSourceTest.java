/*
 * Tests the layer that turns PlaybackQueueManager entries into ExoPlayer media. It uses a
 * PlaylistTimeline made from the queue, and a PlaylistMediaSource played to the end by a real
 * ExoPlayer against the test service. setUp stores the tokens and builds one queue per test on the
 * main looper, and play fills that queue and waits until its entries exist. The first test checks
 * that a timeline keeps its answers after the queue changes; the second checks that both songs'
 * streams play, in window order.
 */
package app.player.media;

import static host.ServerRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import app.cache.AssetCache;
import app.cache.AssetDownloadManager;
import app.metadata.MetadataRenderer;
import app.playback.PlaybackFactory;
import app.prefs.AuthPreferences;
import app.source.MediaSourceHolder;
import app.weldetro.EnvironmentFactory;
import app.weldetro.PlaybackEnvironment;
import com.apple.android.music.playback.queue.CatalogPlaybackQueueItemProvider;
import com.apple.android.music.playback.queue.PlaybackQueueManager;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import host.ServerRule;
import host.Start;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PlaylistMediaSourceTest {
  private final Context context = RuntimeEnvironment.getApplication();
  @Rule public final ServerRule service = new ServerRule();

  private PlaybackEnvironment environment;
  private PlaybackQueueManager queue;

  @Before
  public void setUp() {
    // The tokens are stored first, before anything built below makes a request to the service.
    AuthPreferences.getInstance(context).setDeveloperToken(Start.DEVELOPER_TOKEN);
    AuthPreferences.getInstance(context).setUserToken("user-token");
    environment = EnvironmentFactory.create(context);
    Handler main = new Handler(Looper.getMainLooper());
    // The same main-looper handler fills both handler arguments, so the queue's work runs on the
    // main looper.
    queue = new PlaybackQueueManager(environment, null, main, main);
  }

  /** Queues the ids as the player does (start mode 1), in place of what the queue held. */
  private void play(String... ids) throws InterruptedException {
    queue.insertItem(new CatalogPlaybackQueueItemProvider.Builder().setSubscriptionIds(1, ids).setStartIndex(0).build(), 1);
    // Waiting on both the count and the last entry means every id has an entry before the test
    // goes on.
    await("the queue", () -> queue.getCount() == ids.length && queue.getEntry(ids.length - 1) != null);
  }

  /** The player keeps each timeline it is handed: one made from the queue answers as the queue was when it was made. */
  @Test
  public void aTimelineKeepsItsAnswersAfterTheQueueHasChanged() throws Exception {
    play("1001", "1002");
    Timeline timeline = new PlaylistTimeline(queue, new SparseArray<>());
    // The uid of period 1 is kept so it can be looked up again after the queue has changed.
    Object second = timeline.getUidOfPeriod(1);
    // Replaces the queue with one song. The timeline made earlier must still answer for two.
    play("1003");
    assertEquals(2, timeline.getPeriodCount());
    assertEquals(1, timeline.getIndexOfPeriod(second));
    // With repeat off and no shuffle, the window after 0 is 1. This holds only because the
    // timeline still has its second window.
    assertEquals(1, timeline.getNextWindowIndex(0, Player.REPEAT_MODE_OFF, false));
    // Song 1002 is 3,000,000 µs, three seconds, as it was when the timeline was made.
    assertEquals(3_000_000L, timeline.getWindow(1, new Timeline.Window()).durationUs);
  }

  @Test
  public void playlistOfTwoSongsPlaysBothStreamsToTheEnd() throws Exception {
    play("1001", "1002");

    AssetCache cache = new AssetCache(environment);
    ConnectionSpeedTracker speed = new ConnectionSpeedTracker(context);
    AssetSource.ErrorListener errors = (code, message) -> { };
    MediaSourceHolder holder = new MediaSourceHolder(environment, errors);
    AssetRequestManager manager = new AssetRequestManager(environment, cache, new FlavorSelector(environment, speed), holder, errors);
    List<Metadata> metadata = new ArrayList<>();
    // The player is built with just this renderer, which hands each Metadata it outputs to the
    // list.
    ExoPlayer player = new ExoPlayer.Builder(context, new MetadataRenderer(metadata::add, Looper.getMainLooper())).build();
    List<String> played = new ArrayList<>();
    // Records the window index and the first format's MIME type of each track group whenever the
    // tracks change.
    player.addListener(new Player.EventListener() {
      @Override
      public void onTracksChanged(TrackGroupArray groups, TrackSelectionArray selections) {
        for (int i = 0; i < groups.length; i++) {
          played.add(player.getCurrentWindowIndex() + " " + groups.get(i).getFormat(0).sampleMimeType);
        }
      }
    });
    // The playback factory is given the same cache and speed tracker that the request manager was
    // built with.
    player.prepare(new PlaylistMediaSource(queue, new PlaybackFactory(environment, new AssetDownloadManager(cache), cache, speed),
        cache, manager, holder, null, environment, player));
    player.setPlayWhenReady(true);
    await("the end", () -> player.getPlaybackState() == Player.STATE_ENDED);

    Timeline timeline = player.getCurrentTimeline();
    // Two windows in queue order: 1001 at 4,000,000 µs and 1002 at 3,000,000 µs. At the end the
    // player stands on the last window, index 1.
    assertEquals(2, timeline.getWindowCount());
    assertEquals(4_000_000L, timeline.getWindow(0, new Timeline.Window()).durationUs);
    assertEquals(3_000_000L, timeline.getWindow(1, new Timeline.Window()).durationUs);
    assertEquals(1, player.getCurrentWindowIndex());
    // audio/mp4a-latm is ExoPlayer's MIME type for AAC, and both windows must show it. The list is
    // the failure message, so a miss shows what did play.
    assertTrue(played.toString(), played.contains("0 audio/mp4a-latm") && played.contains("1 audio/mp4a-latm"));
    // Each of the four segments opens with its ID3 timestamp tag, which the metadata renderer hands on.
    assertEquals(4, metadata.size());
    // Releasing the player ends its playback thread before the next test.
    player.release();
  }
}
