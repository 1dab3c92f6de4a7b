package host;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import app.weldetro.PlaybackEnvironment;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import musicservice.MusicServer;
import org.junit.rules.ExternalResource;

/** A test's stand-in music server, with the app's service URL pointed at it for the test. */
public class ServerRule extends ExternalResource {
  public MusicServer server;

  @Override
  protected void before() throws IOException {
    server = new MusicServer(MusicServer.DATA, Start.DEVELOPER_TOKEN);
    System.setProperty(PlaybackEnvironment.SERVICE_URL_PROPERTY, server.url());
  }

  @Override
  protected void after() {
    System.clearProperty(PlaybackEnvironment.SERVICE_URL_PROPERTY);
    server.stop();
  }

  /** Runs the main looper, its clock advancing, until done. */
  public static void await(String what, BooleanSupplier done) throws InterruptedException {
    await(what, 100, done);
  }

  /** Runs the main looper, its clock advancing in steps of stepMillis (0: at rest), until done. */
  public static void await(String what, long stepMillis, BooleanSupplier done) throws InterruptedException {
    for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean(); Thread.sleep(5)) {
      assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis));
    }
  }
}
