package app.weldetro;

/**
 * Set with its handler through PlaybackPlayer.setEventHandler. No member of it is called.
 */
public interface PlaybackEventListener {
}
