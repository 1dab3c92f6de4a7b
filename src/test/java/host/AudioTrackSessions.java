package host;

import android.media.AudioTrack;
import java.util.concurrent.atomic.AtomicInteger;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/** Android gives each audio track a session id; Robolectric's tracks have none (0). */
@Implements(AudioTrack.class)
public class AudioTrackSessions extends ShadowAudioTrack {
  private static final AtomicInteger ids = new AtomicInteger();
  private final int id = ids.incrementAndGet();

  @Implementation
  protected int getAudioSessionId() {
    return id;
  }
}
