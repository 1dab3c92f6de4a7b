/*
 * Writes an ExtendedException with Java serialization while its cause carries a DataSpec, and
 * expects the write to fail outright.
 */
package app.media.model;

import static org.junit.Assert.assertThrows;

import android.net.Uri;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource.HttpDataSourceException;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ExtendedExceptionTest {

  /** A source error holds its data spec, which can't be written: the write fails, not a half-written stream. */
  @Test
  public void causeThatCannotBeWrittenFailsTheWrite() throws Exception {
    // HttpDataSourceException keeps the DataSpec it is given, and DataSpec is not Serializable.
    // Writing the exception therefore reaches an object the stream cannot write.
    IOException cause = new HttpDataSourceException("connection refused",
        new DataSpec(Uri.parse("http://127.0.0.1/v1/hls/1001/index.m3u8")), HttpDataSourceException.TYPE_OPEN);
    ObjectOutputStream out = new ObjectOutputStream(new ByteArrayOutputStream());
    // ObjectOutputStream throws NotSerializableException when it meets that object, so the
    // assertion expects that exact type rather than any IOException.
    assertThrows(NotSerializableException.class, () -> out.writeObject(new ExtendedException(1, cause)));
  }
}
