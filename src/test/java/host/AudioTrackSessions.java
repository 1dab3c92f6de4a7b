package host;

import android.media.AudioTrack;
import android.os.SystemClock;
import java.util.concurrent.atomic.AtomicInteger;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Android gives each audio track a session id; Robolectric's tracks have none (0). Robolectric also
 * counts each frame written to a track as played at once, even before play(); Android's head stands
 * still while the track isn't playing, and only moves once it plays and the device's clock runs.
 */
@Implements(AudioTrack.class)
public class AudioTrackSessions extends ShadowAudioTrack {
  private static final AtomicInteger ids = new AtomicInteger();
  private final int id = ids.incrementAndGet();
  @RealObject private AudioTrack track;
  private int head;
  private long playingSince;

  @Implementation
  @Override
  protected void play() {
    super.play();
    playingSince = SystemClock.uptimeMillis();
  }

  @Implementation
  protected void pause() {
    getPlaybackHeadPosition(); // the head stays where the track stopped playing
    Shadow.directlyOn(track, AudioTrack.class, "pause");
  }

  @Implementation
  @Override
  protected int getPlaybackHeadPosition() {
    if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING && SystemClock.uptimeMillis() > playingSince) {
      head = super.getPlaybackHeadPosition();
    }
    return head;
  }

  @Implementation
  protected int getAudioSessionId() {
    return id;
  }
}
