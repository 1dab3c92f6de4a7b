package app.media.util;

import app.media.model.DownloadableItem;

import com.google.android.exoplayer2.C;

import java.util.regex.Pattern;

public final class DurationUtil {

  /**
   * A null item or a duration of -1 gives C.TIME_UNSET (Long.MIN_VALUE + 1). Otherwise the
   * duration is multiplied by 1000, so 90 becomes 90000.
   */
  public static long getDurationUs(DownloadableItem item) {
    if (item == null)
      return C.TIME_UNSET;
    else {
      long duration = item.getDuration();
      if (duration == -1)
        return C.TIME_UNSET;

      return duration * 1000L;
    }
  }

  private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("(\\{w\\})|(\\{h\\})|(\\{c\\})|(\\{f\\})");

}
