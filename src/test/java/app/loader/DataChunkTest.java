/*
 * Loads a chunk from an in-memory data source and checks that the chunk's consume hook receives
 * every byte in order, and that the loaded-byte count matches the response size.
 */
package app.loader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.net.Uri;
import com.google.android.exoplayer2.upstream.ByteArrayDataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import java.util.Arrays;
import java.util.Random;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DataChunkTest {

  @Test
  public void loadReadsTheWholeResponseThroughTheDataSource() throws Exception {
    byte[] response = new byte[40000];
    // Seeded with 7 so that each run sees the same 40000 bytes.
    new Random(7).nextBytes(response);
    byte[][] consumed = new byte[1][];
    DataChunk chunk = new DataChunk(new ByteArrayDataSource(response),
        new DataSpec(Uri.parse("http://127.0.0.1/chunk")), 4, null, 0, null, null) {
      @Override
      protected void consume(byte[] data, int limit) {
        // consume receives a buffer and the count of valid bytes in it. Copying only up to limit
        // keeps just the response, so the array comparison also fails if limit is wrong.
        consumed[0] = Arrays.copyOf(data, limit);
      }
    };

    chunk.load();

    assertEquals(40000, chunk.getBytesLoaded());
    assertArrayEquals(response, consumed[0]);
  }
}
