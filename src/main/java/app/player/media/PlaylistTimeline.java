package app.player.media;

import android.util.SparseArray;

import app.media.util.DurationUtil;
import com.apple.android.music.playback.queue.PlaybackQueue;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Timeline;

/**
 * Window index and period index both equal the queue position. Where a child timeline is stored
 * under that index, its values take precedence over the ones derived from the queue. The player
 * keeps each timeline and requires it never to change, so the queue's entries, their enabled flags
 * and next playback indices are those it held when the timeline was made.
 */
final class PlaylistTimeline extends Timeline {
    private final PlaybackQueue queue;
    private final SparseArray<Timeline> timelines;
    private final app.media.model.PlaybackQueue[] entries;
    private final boolean[] enabled;
    private final int[] nextPlaybackIndices;

    PlaylistTimeline(PlaybackQueue queue, SparseArray<Timeline> timelines) {
        this.queue = queue;
        this.timelines = timelines.clone();
        // Under the queue's own lock, so that the copy is of one state of the queue.
        synchronized (queue) {
            entries = new app.media.model.PlaybackQueue[queue.getCount()];
            enabled = new boolean[entries.length];
            nextPlaybackIndices = new int[entries.length];
            for (int i = 0; i < entries.length; i++) {
                entries[i] = queue.getEntry(i);
                enabled[i] = queue.isEnabled(i);
                nextPlaybackIndices[i] = queue.getNextPlaybackIndex(i);
            }
        }
    }

    private app.media.model.PlaybackQueue getEntry(int index) {
        return index >= 0 && index < entries.length ? entries[index] : null;
    }

    @Override
    public int getPeriodCount() {
        return entries.length;
    }

    @Override
    public int getNextWindowIndex(int windowIndex, int repeatMode, boolean shuffleModeEnabled) {
        // The queue's next playback index is passed through unchanged, including -1. The repeat mode and flag
        // arguments are not used.
        return nextPlaybackIndices[windowIndex];
    }

    @Override
    public int getIndexOfPeriod(Object uid) {
        // The uid must be a Long, or the cast throws ClassCastException. An id that none of the
        // entries has is looked up in the queue, which maps replaced ids to their replacement.
        // Returns -1 when the id maps to no entry or to a disabled one.
        Long id = (Long) uid;
        int index = entries.length - 1;
        while (index >= 0 && (entries[index] == null || entries[index].getEntryId() != id)) {
            index--;
        }
        index = index != -1 ? index : queue.positionOfId(id.longValue());
        app.media.model.PlaybackQueue entry = getEntry(index);
        if (entry == null || !enabled[index]) {
            return -1;
        }
        return index;
    }

    @Override
    public Timeline.Period getPeriod(int periodIndex, Timeline.Period period, boolean setIds) {
        app.media.model.PlaybackQueue entry = getEntry(periodIndex);
        Timeline timeline = timelines.get(periodIndex);
        if (timeline != null) {
            timeline.getPeriod(0, period, setIds);
        }
        if (entry != null) {
            Long id = setIds ? entry.getEntryId() : null;
            // With a child timeline, duration and offset come from it. Without one, the duration
            // comes from DurationUtil and the offset is 0.
            long duration = timeline != null ? period.getDurationUs() : DurationUtil.getDurationUs(entry.getItem());
            long positionInWindow = timeline != null ? period.getPositionInWindowUs() : 0;
            period.set(id, id, periodIndex, duration, positionInWindow);
        } else if (setIds) {
            period.id = -1L;
        }
        return period;
    }

    @Override
    public Timeline.Window getWindow(int windowIndex, Timeline.Window window, long defaultPositionProjectionUs) {
        app.media.model.PlaybackQueue entry = getEntry(windowIndex);
        Timeline timeline = timelines.get(windowIndex);
        if (timeline != null) {
            timeline.getWindow(0, window, defaultPositionProjectionUs);
        }
        if (entry != null) {
            long timeMillis = DurationUtil.getDurationUs(entry.getItem());
            Long tag = entry.getEntryId();
            boolean seekable = false;
            // C.TIME_UNSET is used as a sentinel. A child reporting it falls back to the item's
            // DurationUtil value. Without a child, the window is seekable unless the duration is
            // the sentinel, and dynamic only when it is.
            long durationUs = timeline != null && window.durationUs != C.TIME_UNSET ? window.durationUs : timeMillis;
            boolean dynamic = timeline != null ? window.isDynamic : timeMillis == C.TIME_UNSET;
            if (timeline != null) {
                seekable = window.isSeekable;
            } else if (durationUs != C.TIME_UNSET) {
                seekable = true;
            }
            window.set(tag, null, null, C.TIME_UNSET, C.TIME_UNSET, C.TIME_UNSET, seekable, dynamic,
                    null, timeline != null ? window.defaultPositionUs : 0, durationUs, windowIndex, windowIndex,
                    timeline != null ? window.positionInFirstPeriodUs : 0);
        } else {
            // With no entry at the index, the uid is set to -1.
            window.uid = -1L;
        }
        return window;
    }

    @Override
    public int getWindowCount() {
        return entries.length;
    }

    @Override
    public Object getUidOfPeriod(int periodIndex) {
        return entries[periodIndex].getEntryId();
    }
}
