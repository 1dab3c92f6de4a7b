/*
 * Asks AssetRequestManager for a catalog song's asset from the test service and checks what
 * reaches the listener. One test uses a song the service knows and one uses a song it doesn't. The
 * test class is itself the listener, and its callbacks store the outcome in fields that request
 * polls.
 */
package app.player.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import androidx.annotation.NonNull;
import app.cache.AssetCache;
import app.media.model.CatalogItem;
import app.media.model.DownloadInfo;
import app.media.model.DownloadableItem;
import app.media.model.NoAssetException;
import app.source.MediaSourceHolder;
import app.weldetro.EnvironmentFactory;
import app.weldetro.PlaybackEnvironment;
import host.ServerRule;
import java.io.IOException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AssetRequestManagerTest implements AssetRequestListener {
  private final Context context = RuntimeEnvironment.getApplication();
  @Rule public final ServerRule service = new ServerRule();
  /**
   * JUnit makes a new instance for each test, so both fields start null, and request waits until
   * either is set.
   */
  private DownloadInfo info;
  private IOException error;

  /** An unsubscribed account's catalog song, asked for as RemoteMediaPeriod does. */
  private void request(String id) throws InterruptedException {
    // Each request builds the environment, cache, flavor selector and media source holder afresh,
    // wired as in PlaylistMediaSourceTest. The error listener drops its reports, so only the
    // request's own callback decides the outcome.
    PlaybackEnvironment environment = EnvironmentFactory.create(context);
    AssetSource.ErrorListener errors = (code, message) -> { };
    AssetRequestManager manager = new AssetRequestManager(environment, new AssetCache(environment),
        new FlavorSelector(environment, new ConnectionSpeedTracker(context)), new MediaSourceHolder(environment, errors), errors);
    CatalogItem item = new CatalogItem();
    item.id = id;
    item.type = 1;
    manager.requestAsset(item, this, true);
    ServerRule.await("the asset", () -> info != null || error != null);
  }

  @Test
  public void catalogSongsAssetIsItsPlainHlsStream() throws Exception {
    request("1001");
    assertEquals(7, info.getProtectionType());
    assertEquals(1001L, info.getStoreId());
    // The local path is the service's own HLS playlist URL for song 1001, so the stream plays from
    // the service rather than from a stored file.
    assertEquals(service.server.url() + "/v1/hls/1001/index.m3u8", info.getLocalPath());
  }

  @Test
  public void songTheServiceDoesNotKnowHasNoAsset() throws Exception {
    request("9999");
    // The unknown id fails through onError with a NoAssetException rather than by throwing from
    // requestAsset.
    assertTrue(error instanceof NoAssetException);
  }

  @Override
  public void onSuccess(@NonNull DownloadableItem item, @NonNull DownloadInfo info) {
    this.info = info;
  }

  @Override
  public void onError(@NonNull DownloadableItem item, @NonNull IOException ex) {
    error = ex;
  }
}
