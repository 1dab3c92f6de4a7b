package app.measurement;

/**
 * A listener registered with the analytics client.
 */
public interface BaseEventListener {
}
