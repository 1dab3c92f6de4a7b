package audio.session;

import android.content.Context;

import audio.effects.EffectConfig;

import java.util.UUID;

/**
 * Audio session manager holding the single shared {@link AudioSession}.
 */
public class AudioSessionManager {

    private AudioSession session;
    private static AudioSessionManager instance;

    private AudioSessionManager() {
        this.session = null;
    }

    /**
     * The class lock ensures concurrent first calls share one instance.
     */
    public static AudioSessionManager getInstance() {
        synchronized (AudioSessionManager.class) {
            if (null == instance) {
                instance = new AudioSessionManager();
            }
        }

        return instance;
    }

    /**
     * Returns the single shared session, or null before one is created. The uuid is compared only
     * when that session has no track session id; a different one throws IllegalArgumentException.
     */
    public AudioSession findSession(UUID uuid) {
        synchronized (AudioSessionManager.class) {
            if (this.session != null) {
                if (!this.session.hasSession() && !this.session.getUuid().equals(uuid)) {
                    throw new IllegalArgumentException("Invalid audioSession id");
                }
            }

            return this.session;
        }
    }

    /**
     * The first call wins. Later calls return the existing session and ignore their config and
     * context.
     */
    public AudioSession createSession(EffectConfig config, Context context) {
        // If there is no existing session yet. Create one
        synchronized (AudioSessionManager.class) {
            if (null == this.session) {
                this.session = new AudioSession(config, context);
            }

            return this.session;
        }
    }

    public AudioSession getSession() {

        synchronized (AudioSessionManager.class) {
            return this.session;
        }
    }
}
