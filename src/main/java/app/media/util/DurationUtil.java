package app.media.util;

import app.media.model.DownloadableItem;

import java.util.regex.Pattern;

public final class DurationUtil {

  /**
   * A null item or a duration of -1 gives Long.MIN_VALUE + 1. Otherwise the duration is multiplied
   * by 1000, so 90 becomes 90000.
   */
  public static long getDurationMillis(DownloadableItem item) {
    if (item == null)
      return -9223372036854775807L;
    else {
      long duration = item.getDuration();
      if (duration == -1)
        return -9223372036854775807L;

      return duration * 1000L;
    }
  }

  private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("(\\{w\\})|(\\{h\\})|(\\{c\\})|(\\{f\\})");

}
