package app.subtitle;

import java.util.Collections;
import java.util.List;

import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.Subtitle;

import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Util;

/**
 * cues[i] applies from cueTimesUs[i]; a null cue marks a span where nothing is shown. Both arrays
 * must stay index-aligned.
 */
final class SubripSubtitle implements Subtitle {

  private final Cue[] cues;
  private final long[] cueTimesUs;

  public SubripSubtitle(Cue[] cues, long[] cueTimesUs) {
    this.cues = cues;
    this.cueTimesUs = cueTimesUs;
  }

  // Index of the first cue time at or after timeUs, or -1 if there is none.
  @Override
  public int getNextEventTimeIndex(long timeUs) {
    int index = Util.binarySearchCeil(cueTimesUs, timeUs, false, false);
    return index < cueTimesUs.length ? index : -1;
  }

  // Number of cue times.
  @Override
  public int getEventTimeCount() {
    return cueTimesUs.length;
  }

  // Cues shown at timeUs.
  @Override
  public List <Cue> getCues(long timeUs) {
    int index = Util.binarySearchFloor(cueTimesUs, timeUs, true, false);
    // A -1 index and a null slot both mean no cue is visible.
    if (index == -1 || cues[index] == null) {
      return Collections.emptyList();
    } else {
      return Collections.singletonList(cues[index]);
    }
  }

  // Cue time at the given index.
  @Override
  public long getEventTime(int index) {
    Assertions.checkArgument(index >= 0);
    Assertions.checkArgument(index < cueTimesUs.length);
    return cueTimesUs[index];
  }

}
