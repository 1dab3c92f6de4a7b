package decoder;

/**
 * Sequence counter of the samples queued to the native decoder since the last reset.
 */
public final class TimingState {
    public int count;
}
