/*
 * Decodes SubRip subtitle text into a SubripSubtitle of cues and their start and end times in
 * microseconds. decodeCues scans for a numeric index line, reads the timing line right after it,
 * and joins the following text lines up to a blank line or the end of input into one HTML-rendered
 * cue. The cue and time lists grow in step, so each cue, or the null that marks an end time,
 * shares its index with a time.
 */
package app.subtitle;

import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.SimpleSubtitleDecoder;
import com.google.android.exoplayer2.text.Subtitle;

import com.google.android.exoplayer2.util.LongArray;
import com.google.android.exoplayer2.util.ParsableByteArray;

public final class SubripDecoder extends SimpleSubtitleDecoder {

  /**
   * Groups 1 and 6 hold the whole start and end timestamps, each followed by groups for optional
   * hours, minutes, seconds and milliseconds; the end timestamp may be absent.
   */
  private static final Pattern timingPattern = Pattern.compile(
      "\\s*((?:(\\d+):)?(\\d+):(\\d+),(\\d+))\\s*-->\\s*((?:(\\d+):)?(\\d+):(\\d+),(\\d+))?\\s*");

  /**
   * Reused for every cue and cleared before each, so text from one cue never carries into the
   * next.
   */
  private final StringBuilder textBuilder;

  public SubripDecoder() {
    super("SubripDecoder");
    textBuilder = new StringBuilder();
  }

  @Override
  protected Subtitle decode(byte[] data, int length, boolean reset) {
    // The whole buffer of length bytes is decoded as one subtitle.
    return decodeCues(data, length, length, reset);
  }

  protected SubripSubtitle decodeCues(byte[] data, int size, int length, boolean reset) {
    ArrayList <Cue> output = new ArrayList <Cue> ();
    LongArray times = new LongArray();

    ParsableByteArray lineReader = new ParsableByteArray(data, length);

    String line;
    while ((line = lineReader.readLine()) != null) {
      if (line.length() == 0) {
        continue;
      }

      // Parse and check the index line.
      try {
        Integer.parseInt(line);
      } catch (NumberFormatException e) {
        // Non-index lines, such as text after a rejected timing line, are skipped until the next
        // index.
        continue;
      }

      // Input that ends right after an index line yields no cue for it.
      line = lineReader.readLine();
      if (line == null) {
        break;
      }
      Matcher matcher = timingPattern.matcher(line);
      boolean matchFound = matcher.matches();
      // A non-matching timing line drops the block; its text lines are skipped by the index check
      // unless one is itself a number.
      if (matchFound) {
        // Parse timing row.
        times.add(parseTimestampUs(matcher, 1));
        // With an end time two times are recorded, without one only the start, so that cue stays
        // until the next start time.
        if (!TextUtils.isEmpty(matcher.group(6))) {
          times.add(parseTimestampUs(matcher, 6));
          matchFound = true;
        } else {
          matchFound = false;
        }
        textBuilder.setLength(0);
        // isEmpty is true for null too, so text ends at a blank line or the end of input; lines
        // are trimmed and joined with <br> so Html.fromHtml keeps the break.
        while (!TextUtils.isEmpty(line = lineReader.readLine())) {
          if (textBuilder.length() > 0) {
            textBuilder.append("<br>");
          }
          textBuilder.append(line.trim());
        }

        final Spanned text = Html.fromHtml(textBuilder.toString());

        output.add(new Cue(text));
        if (matchFound) {
          // An end time was given, so the cue is followed by an empty slot.
          output.add(null);
        }
      }
    }

    // Lines "1", "00:00:01,500 --> 00:00:03,000", "Hello", "World" give times 1500000 and 3000000
    // with cues Hello/World and null.
    Cue[] cues = new Cue[output.size()];
    output.toArray(cues);
    long[] cueTimesUs = times.toArray();
    return new SubripSubtitle(cues, cueTimesUs);
  }

  /**
   * groupOffset is the whole-timestamp group; the next four are hours, 0 when absent, minutes,
   * seconds and milliseconds. "01:02:03,456" is 3600000 + 120000 + 3000 + 456 = 3723456 ms,
   * returned as 3723456000 microseconds.
   */
  private static long parseTimestampUs(Matcher matcher, int groupOffset) {
    String hours = matcher.group(groupOffset + 1);
    long timestampMs = hours != null ? Long.parseLong(hours) * 60 * 60 * 1000 : 0;
    timestampMs += Long.parseLong(matcher.group(groupOffset + 2)) * 60 * 1000;
    timestampMs += Long.parseLong(matcher.group(groupOffset + 3)) * 1000;
    timestampMs += Long.parseLong(matcher.group(groupOffset + 4));
    return timestampMs * 1000;
  }

}
