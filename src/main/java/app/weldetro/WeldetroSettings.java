package app.weldetro;

/**
 * What the error-listener message hands to the player and the player on to its media sources
 * (also called ErrorListener and PlaybackErrorListener). No member of it is called.
 */
public interface WeldetroSettings {
}
