package app.subtitle;

import java.util.Collections;
import java.util.List;

import m1.d_2;

import w1.p_2;

/**
 * cues[i] applies from cueTimesUs[i]; a null cue marks a span where nothing is shown. Both arrays
 * must stay index-aligned.
 */
final class SubripSubtitle implements d_2 {

  private final m1.a_2[] cues;
  private final long[] cueTimesUs;

  public SubripSubtitle(m1.a_2[] cues, long[] cueTimesUs) {
    this.cues = cues;
    this.cueTimesUs = cueTimesUs;
  }

  // Index of the first cue time at or after timeUs, or -1 if there is none.
  @Override
  public int a(long timeUs) {
    int index = p_2.q(cueTimesUs, timeUs, false, false);
    return index < cueTimesUs.length ? index : -1;
  }

  // Number of cue times.
  @Override
  public int b() {
    return cueTimesUs.length;
  }

  // Cues shown at timeUs.
  @Override
  public List <m1.a_2> b(long timeUs) {
    int index = p_2.f(cueTimesUs, timeUs, true, false);
    // A -1 index and a null slot both mean no cue is visible.
    if (index == -1 || cues[index] == null) {
      return Collections.emptyList();
    } else {
      return Collections.singletonList(cues[index]);
    }
  }

  // Cue time at the given index.
  @Override
  public long a(int index) {
    w1.a_2.c(index >= 0);
    w1.a_2.c(index < cueTimesUs.length);
    return cueTimesUs[index];
  }

}
