/*
 * Decodes a small SubRip text and checks its cue times in microseconds, the cue text, and the
 * event lookups.
 */
package app.subtitle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.exoplayer2.text.Subtitle;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SubripDecoderTest {

  @Test
  public void subripTextGivesCuesAtTheirTimes() {
    // Cue 1 runs from 1.0 s to 2.5 s, and its text holds a bold tag. Cue 2 starts at 01:00:03,000
    // and has no end time.
    byte[] data = ("1\n00:00:01,000 --> 00:00:02,500\nHello\n<b>world</b>\n\n"
        + "2\n01:00:03,000 --> \nBye\n").getBytes(StandardCharsets.UTF_8);

    Subtitle subtitle = new SubripDecoder().decode(data, data.length, false);

    // There are three events, not four: 1,000,000 µs and 2,500,000 µs from cue 1, and
    // 3,603,000,000 µs (3600 s + 3 s) for cue 2's start. The missing end adds no event.
    assertEquals(3, subtitle.getEventTimeCount());
    assertEquals(1_000_000L, subtitle.getEventTime(0));
    assertEquals(2_500_000L, subtitle.getEventTime(1));
    assertEquals(3_603_000_000L, subtitle.getEventTime(2));
    // The bold tag is dropped from the text. 3,000,000 µs falls between the cues, so no cue shows
    // there.
    assertEquals("Hello\nworld", subtitle.getCues(1_500_000L).get(0).text.toString());
    assertTrue(subtitle.getCues(3_000_000L).isEmpty());
    // With no end time, Bye still shows at 3,700,000,000 µs, past its start.
    assertEquals("Bye", subtitle.getCues(3_700_000_000L).get(0).text.toString());
    // The lookup gives the first event after the time, so 2,500,000 µs itself gives index 2. There
    // is no event after the last one, so that lookup gives -1.
    assertEquals(2, subtitle.getNextEventTimeIndex(2_500_000L));
    assertEquals(-1, subtitle.getNextEventTimeIndex(3_603_000_000L));
    // The hours are optional.
    byte[] minutes = "1\n01:02,500 --> 01:03,000\nHi\n".getBytes(StandardCharsets.UTF_8);
    // 01:02,500 is read as minutes and seconds: 62.5 s, or 62,500,000 µs.
    assertEquals(62_500_000L, new SubripDecoder().decode(minutes, minutes.length, false).getEventTime(0));
  }
}
