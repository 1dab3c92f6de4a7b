/*
 * Checks whether a Uri names a readable local file. A missing or empty scheme counts as local, so
 * a bare path such as /sdcard/a.mp4 qualifies.
 */
package app.media.util;

import android.net.Uri;

import androidx.annotation.NonNull;

import java.io.File;

public final class UriUtil {

  public static boolean isLocalUri(@NonNull Uri uri) {
    String scheme = uri.getScheme();
    return scheme == null || scheme.isEmpty() || "file".equals(scheme);

  }

  public static boolean isReadableFile(@NonNull Uri uri) {
    if (!isLocalUri(uri))
      return false;

    File file = new File(uri.getPath());
    return file.exists() && file.canRead();
  }
}
