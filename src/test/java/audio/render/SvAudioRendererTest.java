/*
 * Tests the audio renderers that an audio session hands the player, driving them by hand as
 * ExoPlayer's loop would. The renderer is called in 10 ms steps on Robolectric's paused main
 * looper, while ShadowAudioTrack counts the PCM bytes written. AacStream supplies silent AAC
 * samples and can change format on demand, and sessionRenderer takes the renderer from a fresh
 * AudioSessionManager session. The tests cover AAC output and the clock across pause, resume and
 * seek, a format change mid-stream, an error raised through the renderer's listener, and a decoder
 * whose configure returns null. They also cover the OpenSlesAudioRenderer that is chosen when a
 * preference turns renderv2 off.
 */
package audio.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioFormat;
import android.os.Handler;
import android.os.Looper;
import app.media.model.DrmException;
import app.prefs.PlaybackPreferences;
import audio.session.AudioSessionManager;
import com.apple.android.music.renderer.javanative.SVError;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.FormatHolder;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.RendererConfiguration;
import com.google.android.exoplayer2.audio.AacUtil;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.decoder.DecoderInputBuffer;
import com.google.android.exoplayer2.decoder.DecoderReuseEvaluation;
import com.google.android.exoplayer2.source.SampleStream;
import com.google.android.exoplayer2.util.MimeTypes;
import host.AudioTrackSessions;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Collections;
import nativeaudio.BufferUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = AudioTrackSessions.class)
public class SvAudioRendererTest {
  /**
   * 44.1 kHz stereo AAC, the format most tests play.
   */
  static final Format AAC = aac(44100, 2);

  /**
   * The initialization data is an AAC-LC AudioSpecificConfig built for the given rate and channel
   * count.
   */
  static Format aac(int sampleRate, int channels) {
    return new Format.Builder().setSampleMimeType(MimeTypes.AUDIO_AAC).setSampleRate(sampleRate).setChannelCount(channels)
        .setInitializationData(Collections.singletonList(AacUtil.buildAacLcAudioSpecificConfig(sampleRate, channels))).build();
  }

  /** AAC samples of 1024 frames from the stream's position, its format first, then its end. */
  static class AacStream implements SampleStream {
    /**
     * format is the current format and nextFormat is a change the test queues. nextUs is the next
     * sample's timestamp, and left is the number of samples before end of stream.
     */
    Format format;
    Format nextFormat;
    long nextUs;
    int left;
    boolean formatRead;

    AacStream(int count) {
      format = AAC;
      left = count;
    }

    @Override public boolean isReady() { return true; }
    @Override public void maybeThrowError() {}
    @Override public int skipData(long positionUs) { return 0; }

    @Override
    public int readData(FormatHolder formatHolder, DecoderInputBuffer buffer, int flags) {
      // A format is returned first of all, after the test queues nextFormat, or whenever the
      // caller demands one. A queued change replaces format, so later timestamps use its sample
      // rate.
      if (!formatRead || nextFormat != null || (flags & FLAG_REQUIRE_FORMAT) != 0) {
        format = nextFormat != null ? nextFormat : format;
        nextFormat = null;
        formatHolder.format = format;
        formatRead = true;
        return C.RESULT_FORMAT_READ;
      }
      // Once left reaches 0, every later read gives end of stream.
      if (left == 0) {
        buffer.setFlags(C.BUFFER_FLAG_END_OF_STREAM);
        return C.RESULT_BUFFER_READ;
      }
      buffer.setFlags(C.BUFFER_FLAG_KEY_FRAME);
      buffer.timeUs = nextUs;
      buffer.ensureSpaceForWrite(300);
      // 300 zero bytes fill each sample. The tests check the output's size and format, not its
      // content.
      buffer.data.put(new byte[300]);
      // Each sample is 1024 frames, so the timestamp moves by 1024 × 1,000,000 / rate µs. In long
      // division that is 23,219 µs at 44100 Hz and 21,333 µs at 48000 Hz.
      nextUs += 1024 * 1_000_000L / format.sampleRate;
      left--;
      return C.RESULT_BUFFER_READ;
    }
  }

  final Context context = RuntimeEnvironment.getApplication();
  Format reported;
  final AudioRendererEventListener listener = new AudioRendererEventListener() {
    @Override public void onAudioInputFormatChanged(Format format, DecoderReuseEvaluation evaluation) {
      reported = format;
    }
  };
  long pcmBytes;
  AudioFormat pcmFormat;

  @Before
  public void freshSession() {
    // Clearing both singletons gives each test a new session and a new preferences object, so the
    // preference the last test writes takes effect.
    ReflectionHelpers.setStaticField(AudioSessionManager.class, "instance", null);
    ReflectionHelpers.setStaticField(PlaybackPreferences.class, "instance", null);
    // Every buffer the shadow AudioTrack receives adds its length to pcmBytes and records its
    // format. That is the sink output the tests check.
    ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
      pcmBytes += data.length;
      pcmFormat = format;
    });
  }

  /** The player's first renderer, as the player gets it from the audio session. */
  Renderer sessionRenderer() {
    // The listener's format reports go through a main-looper handler, so they arrive only when
    // play idles the looper.
    return AudioSessionManager.getInstance().createSession(null, context)
        .getSessionControl(new Handler(Looper.getMainLooper()), listener, context);
  }

  /** Renders for ms milliseconds as the player's loop does, letting queued messages run. */
  static void play(Renderer renderer, long ms) throws Exception {
    // Each step renders at the renderer's own clock position and then advances the paused main
    // looper 10 ms, so 300 ms is 30 steps.
    for (long t = 0; t < ms; t += 10) {
      renderer.render(renderer.getMediaClock().getPositionUs(), 0);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }
  }

  /** The sink's clock, read while paused so that it stands still. */
  static long pausedPositionUs(Renderer renderer) {
    renderer.stop();
    return renderer.getMediaClock().getPositionUs();
  }

  @Test
  public void playsAacSamplesToItsSinkAndKeepsTheClock() throws Exception {
    Renderer renderer = sessionRenderer();
    assertTrue(renderer instanceof SvAudioRenderer);
    assertEquals(C.FORMAT_HANDLED, renderer.getCapabilities().supportsFormat(AAC));
    assertEquals(C.FORMAT_UNSUPPORTED_TYPE, renderer.getCapabilities().supportsFormat(
        new Format.Builder().setSampleMimeType(MimeTypes.AUDIO_MPEG).build()));
    AacStream stream = new AacStream(100);
    renderer.enable(RendererConfiguration.DEFAULT, new Format[] {AAC}, stream, 0, false, true, 0, 0);
    renderer.start();
    play(renderer, 300);

    // Each sample comes out as 1024 stereo 16-bit frames, and the clock stands where they end.
    assertTrue(pcmBytes > 0);
    // One sample is 1024 frames × 2 channels × 2 bytes = 4096 bytes, so whole samples give a
    // multiple of 4096.
    assertEquals(0, pcmBytes % 4096);
    assertEquals(44100, pcmFormat.getSampleRate());
    long paused = pausedPositionUs(renderer);
    // Bytes / 4 gives frames, and frames × 1,000,000 / 44100 gives µs. For example, 10 samples are
    // 40,960 bytes, 10,240 frames and 232,199 µs.
    assertEquals(pcmBytes / 4 * 1_000_000 / 44100, paused);
    // 300 ms pass with the renderer stopped and no render calls, and the clock must not move.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    assertEquals(paused, renderer.getMediaClock().getPositionUs());

    renderer.start();
    play(renderer, 200);
    assertTrue(pausedPositionUs(renderer) > paused);

    // A seek restarts the clock at the new position, with no audio from before it.
    stream.nextUs = 5_000_000;
    renderer.resetPosition(5_000_000);
    assertEquals(5_000_000, renderer.getMediaClock().getPositionUs());
    renderer.start();
    play(renderer, 20);
    long afterSeek = pausedPositionUs(renderer);
    // 20 ms of rendering must leave the clock just past 5 s and under 5.1 s, which shows no audio
    // from before the seek was played.
    assertTrue(afterSeek > 5_000_000 && afterSeek < 5_100_000);

    // Marking the stream final lets the remaining samples drain, so the renderer can report ended
    // after the stream's end.
    renderer.setCurrentStreamFinal();
    renderer.start();
    play(renderer, 1000);
    // All 100 samples have been read.
    assertEquals(0, stream.left);
    assertTrue(renderer.isEnded());
  }

  @Test
  public void aNewFormatMidStreamIsReportedAndPlayedAfterTheOldOneDrains() throws Exception {
    Renderer renderer = sessionRenderer();
    AacStream stream = new AacStream(100);
    renderer.enable(RendererConfiguration.DEFAULT, new Format[] {AAC}, stream, 0, false, true, 0, 0);
    renderer.start();
    play(renderer, 100);
    // Queued after 100 ms, the 48 kHz mono format is returned at the next read, ahead of further
    // samples.
    stream.nextFormat = aac(48000, 1);
    play(renderer, 300);

    // reported is the very object the stream holds after the change, so the listener got the new
    // format. The sink's last buffers use the new rate and channel count.
    assertSame(stream.format, reported);
    assertEquals(48000, pcmFormat.getSampleRate());
    assertEquals(1, pcmFormat.getChannelCount());
  }

  @Test
  public void decoderErrorsSurfaceAtTheNextRender() throws Exception {
    Renderer renderer = sessionRenderer();
    renderer.enable(RendererConfiguration.DEFAULT, new Format[] {AAC}, new AacStream(10), 0, false, true, 0, 0);
    ((RendererListener) renderer).onError(-22, "no key", 7);
    // Idling the main looper after onError lets any work it queued there run before the next
    // render.
    shadowOf(Looper.getMainLooper()).idle();
    try {
      // This render must throw an ExoPlaybackException whose renderer exception is a DrmException.
      renderer.render(0, 0);
      fail();
    } catch (ExoPlaybackException e) {
      assertTrue(e.getRendererException() instanceof DrmException);
    }
    // Only the first error is raised.
    renderer.render(0, 0);
  }

  @Test
  public void aDecoderConfiguredWithNoErrorObjectPlays() throws Exception {
    Renderer renderer = sessionRenderer();
    // This decoder runs the normal configure step but returns null instead of an error object.
    // With the renderer as its listener, it replaces the renderer's nativeDecoder before enable.
    BufferUtils decoder = new BufferUtils() {
      @Override public SVError configure(ByteBuffer codecData) {
        super.configure(codecData);
        return null;
      }
    };
    decoder.setListener((RendererListener) renderer);
    ReflectionHelpers.setField(renderer, "nativeDecoder", decoder);
    renderer.enable(RendererConfiguration.DEFAULT, new Format[] {AAC}, new AacStream(10), 0, false, true, 0, 0);
    renderer.start();
    play(renderer, 100);

    assertTrue(pcmBytes > 0);
  }

  @Test
  public void withRenderV2OffTheSessionPlaysThroughOpenSles() throws Exception {
    // Writing false under key_renderv2_enabled before the session is built makes the session hand
    // out an OpenSlesAudioRenderer. commit writes synchronously, so the setting is in place.
    context.getSharedPreferences("com.apple.android.music.playback_preferences", Context.MODE_PRIVATE)
        .edit().putBoolean("key_renderv2_enabled", false).commit();
    Renderer renderer = sessionRenderer();
    assertTrue(renderer instanceof OpenSlesAudioRenderer);
    AacStream stream = new AacStream(20);
    renderer.enable(RendererConfiguration.DEFAULT, new Format[] {AAC}, stream, 0, false, true, 0, 0);
    renderer.setCurrentStreamFinal();
    renderer.start();
    play(renderer, 200);

    assertSame(AAC, reported);
    long positionUs = renderer.getMediaClock().getPositionUs();
    // 20 samples are about 464 ms of audio (20 × 23,219 µs). After 200 ms of steps, the clock lies
    // between 100 ms and 200 ms, well short of the stream's end, so the renderer is not yet ended.
    assertTrue(positionUs > 100_000 && positionUs <= 200_000);
    assertFalse(renderer.isEnded());
    // 400 ms more brings the total past 464 ms, so every sample is read and the renderer ends.
    play(renderer, 400);
    assertEquals(0, stream.left);
    assertTrue(renderer.isEnded());
  }
}
