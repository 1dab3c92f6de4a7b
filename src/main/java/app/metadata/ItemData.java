package app.metadata;

/**
 * One metadata frame of the playing item, as the queue is asked to load it.
 */
public final class ItemData {
}
