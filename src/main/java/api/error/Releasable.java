package api.error;

/**
 * An object that can be cancelled.
 */
public interface Releasable {
    /**
     * Cancels this object.
     */
    void cancel();
}
