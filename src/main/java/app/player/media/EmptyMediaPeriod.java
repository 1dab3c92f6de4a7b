/*
 * Gives ExoPlayer a MediaPeriod with no tracks and nothing to load, whose only effect is the
 * InvalidQueueIndexException built from errorCode.
 */
package app.player.media;

import app.media.model.InvalidQueueIndexException;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.SeekParameters;
import com.google.android.exoplayer2.source.MediaPeriod;
import com.google.android.exoplayer2.source.SampleStream;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;

/**
 * Has no content. Every query returns a fixed empty value, prepare reports back at
 * once, and maybeThrowPrepareError throws InvalidQueueIndexException with the code given at construction.
 */
final class EmptyMediaPeriod implements MediaPeriod {
    /**
     * Read only when maybeThrowPrepareError builds its exception.
     */
    private final int errorCode;

    EmptyMediaPeriod(int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public void discardBuffer(long position, boolean toKeyframe) {
    }

    @Override
    public long seekToUs(long position) {
        // The same value as readDiscontinuity() and selectTracks() return.
        return C.TIME_UNSET;
    }

    @Override
    public long readDiscontinuity() {
        return C.TIME_UNSET;
    }

    @Override
    public long getBufferedPositionUs() {
        // The buffered and next-load positions both return -1 rather than an ExoPlayer C constant.
        return -1L;
    }

    @Override
    public long getNextLoadPositionUs() {
        return -1L;
    }

    @Override
    public boolean isLoading() {
        return false;
    }

    @Override
    public long selectTracks(ExoTrackSelection[] selections, boolean[] retainFlags, SampleStream[] streams, boolean[] resetFlags, long position) {
        return C.TIME_UNSET;
    }

    @Override
    public void maybeThrowPrepareError() throws InvalidQueueIndexException {
        throw new InvalidQueueIndexException(this.errorCode);
    }

    /**
     * onPrepared is called synchronously inside prepare, before this method returns.
     */
    @Override
    public void prepare(MediaPeriod.Callback callback, long position) {
        callback.onPrepared(this);
    }

    @Override
    public boolean continueLoading(long position) {
        // Returns false because there is nothing to load, and isLoading agrees.
        return false;
    }

    @Override
    public TrackGroupArray getTrackGroups() {
        return TrackGroupArray.EMPTY;
    }

    @Override
    public long getAdjustedSeekPositionUs(long position, SeekParameters seekParameters) {
        // Seeks are never adjusted; the requested position is returned as it is.
        return position;
    }

    @Override
    public void reevaluateBuffer(long position) {
    }

}
