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
import java.io.IOException;
import musicservice.MusicServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AssetRequestManagerTest implements AssetRequestListener {
  private final Context context = RuntimeEnvironment.getApplication();
  private MusicServer server;
  private DownloadInfo info;
  private IOException error;

  @Before
  public void setUp() throws IOException {
    server = new MusicServer(MusicServer.DATA, "developer-token");
    System.setProperty(PlaybackEnvironment.SERVICE_URL_PROPERTY, server.url());
  }

  @After
  public void tearDown() {
    System.clearProperty(PlaybackEnvironment.SERVICE_URL_PROPERTY);
    server.stop();
  }

  /** An unsubscribed account's catalog song, asked for as RemoteMediaPeriod does. */
  private void request(String id) throws InterruptedException {
    PlaybackEnvironment environment = EnvironmentFactory.create(context);
    AssetSource.ErrorListener errors = (code, message) -> { };
    AssetRequestManager manager = new AssetRequestManager(environment, new AssetCache(environment),
        new FlavorSelector(environment, new ConnectionSpeedTracker(context)), new MediaSourceHolder(environment, errors), errors);
    CatalogItem item = new CatalogItem();
    item.id = id;
    item.type = 1;
    manager.requestAsset(item, this, true);
    PlaylistMediaSourceTest.await(() -> info != null || error != null);
  }

  @Test
  public void catalogSongsAssetIsItsPlainHlsStream() throws Exception {
    request("1001");
    assertEquals(7, info.getProtectionType());
    assertEquals(1001L, info.getStoreId());
    assertEquals(server.url() + "/v1/hls/1001/index.m3u8", info.getLocalPath());
  }

  @Test
  public void songTheServiceDoesNotKnowHasNoAsset() throws Exception {
    request("9999");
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
