/*
 * Sets up one audio session in one of two modes, chosen once in the constructor from a playback
 * preference: a streaming AudioTrack whose session id is kept, or a native OpenSL ES engine with a
 * random uuid, a stored effect config and an effect controller. getSessionControl builds the
 * renderer on first call, choosing by whether sessionId is nonzero. Both lazy builders lock on the
 * AudioSession class object, so the lock is shared by every instance.
 */
package audio.session;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.audiofx.AudioEffect;
import android.os.Handler;

import app.prefs.PlaybackPreferences;

import audio.effects.EffectConfig;
import audio.effects.EffectController;
import audio.engine.EngineEffects;
import audio.render.OpenSlesAudioRenderer;
import audio.render.SvAudioRenderer;

import com.apple.android.music.renderer.javanative.SVOpenSLESEngine$SVOpenSLESEngineNative;
import com.apple.android.music.renderer.javanative.SVOpenSLESEngine$SVOpenSLESEnginePtr;

import java.util.UUID;

import com.google.android.exoplayer2.Renderer;

import com.google.android.exoplayer2.audio.AudioCapabilities;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;

/**
 * Audio session backed either by an AudioTrack session id or by a native OpenSL ES engine.
 * The renderer (session control) and the effect controller are created lazily.
 */
public class AudioSession {
    private Renderer sessionControl;
    private EffectController effectController;

    private int sessionId;
    private UUID uuid;

    private SVOpenSLESEngine$SVOpenSLESEnginePtr engine;
    private EffectConfig config;
    private AudioTrack audioTrack;

    public AudioSession(EffectConfig config, Context context) {
        // In the track mode only sessionId is set; uuid, config, engine and effectController stay
        // null.
        if (PlaybackPreferences.getInstance(context).isRenderV2Enabled()) {
            this.sessionId = openTrackSession();
        } else {
            this.uuid = UUID.randomUUID();
            this.config = config;
            this.engine = SVOpenSLESEngine$SVOpenSLESEngineNative.create();
            this.effectController = this.createEffectController();

        }

        // The renderer is created on demand by getSessionControl
        this.sessionControl = null;
    }

    /**
     * The track is 44100 Hz, 16-bit stereo, in stream mode, sized to the reported minimum buffer;
     * its session id becomes sessionId and so picks the renderer.
     */
    private int openTrackSession() {
        int bufferSize = AudioTrack.getMinBufferSize(
                44100,
                AudioFormat.CHANNEL_IN_STEREO,
                AudioFormat.ENCODING_PCM_16BIT);
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);

        return audioTrack.getAudioSessionId();
    }

    public UUID getUuid() {
        return uuid;
    }

    public Renderer getSessionControl(final Handler handler, final AudioRendererEventListener eventListener, Context context) {

        synchronized (AudioSession.class) {
            // Built once. Later calls return the same renderer and ignore the handler, listener
            // and context passed in.
            if (null == this.sessionControl) {
                // sessionId is never assigned in engine mode, so zero here selects the
                // engine-backed renderer.
                if (this.sessionId != 0) {
                    this.sessionControl = new SvAudioRenderer(AudioCapabilities.getCapabilities(context), this.sessionId, handler, eventListener);

                    // Let audio effect apps attach to this session
                    Intent intent = new Intent(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION);
                    // The id comes from the manager's shared session, not from this object; it
                    // matches this.sessionId only when this is that shared session.
                    intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, AudioSessionManager.getInstance().getSession().getSessionId());
                    intent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, context.getPackageName());
                    context.sendBroadcast(intent);

                } else {
                    // Plays through the native engine created in the constructor.
                    this.sessionControl = new OpenSlesAudioRenderer(handler, eventListener, this.engine);
                }
            }
        }

        return this.sessionControl;
    }

    /**
     * Built at most once, wrapping this.engine. With a config, the enabled flag is ANDed with the
     * config's, so the config can turn effects off but never on. Custom levels are applied only
     * when present, and boost only when the controller supports it.
     */
    public EffectController createEffectController() {
        synchronized (AudioSession.class) {
            if (null == this.effectController) {
                EngineEffects effects = new EngineEffects(this.engine);
                this.effectController = new EffectController(effects);

                if (null != this.config) {
                    this.effectController.setEnabled(this.effectController.isEnabled() && this.config.isEnabled());
                    this.effectController.setPreset(this.config.getPreset());
                    if (this.config.hasCustomLevels()) {
                        this.effectController.setCustomLevels(this.config.getCustomLevels());
                    }
                    if (this.effectController.supportsBoost()) {
                        this.effectController.setBoost(this.config.getBoost());
                    }
                }
            }
        }

        return this.effectController;
    }

    public int getSessionId() {
        return sessionId;
    }

    /**
     * findSession compares uuids only when this is false, as it is in engine mode.
     */
    public boolean hasSession() {
        return this.sessionId != 0;
    }
}
