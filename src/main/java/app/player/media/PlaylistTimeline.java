package app.player.media;

import android.util.SparseArray;

import app.media.util.DurationUtil;
import com.apple.android.music.playback.queue.PlaybackQueue;
import v0.v_2;

/**
 * Window index and period index both equal the queue position. Where a child timeline is stored
 * under that index, its values take precedence over the ones derived from the queue.
 */
final class PlaylistTimeline extends v_2 {
    private final PlaybackQueue queue;
    private final SparseArray<v_2> timelines;

    PlaylistTimeline(PlaybackQueue queue, SparseArray<v_2> timelines) {
        this.queue = queue;
        this.timelines = timelines;
    }

    @Override
    public int a() {
        return queue.getPosition();
    }

    @Override
    public int b(int windowIndex, int r, boolean z) {
        // The shuffle index is passed through unchanged, including -1. The repeat mode and flag
        // arguments are not used.
        int result = queue.getShuffleIndex(windowIndex);
        return result != -1 ? result : -1;
    }

    @Override
    public int d(Object o) {
        // The uid must be a Long, or the cast throws ClassCastException. Returns -1 when the id
        // maps to no entry or to a disabled one.
        Long id = (Long) o;
        int index = queue.positionOfId(id.longValue());
        app.media.model.PlaybackQueue entry = queue.getEntry(index);
        if (entry == null || !queue.isEnabled(index)) {
            return -1;
        }
        return index;
    }

    @Override
    public v_2.b_2 i(int periodIndex, v_2.b_2 period, boolean setIds) {
        app.media.model.PlaybackQueue entry = queue.getEntry(periodIndex);
        v_2 timeline = timelines.get(periodIndex);
        if (timeline != null) {
            timeline.i(0, period, setIds);
        }
        if (entry != null) {
            Long id = setIds ? entry.getQueueVersion() : null;
            // With a child timeline, duration and offset come from it. Without one, the duration
            // comes from DurationUtil and the offset is 0.
            long duration = timeline != null ? period.b() : DurationUtil.getDurationMillis(entry.getItem());
            long positionInWindow = timeline != null ? period.k() : 0;
            period.d(id, id, periodIndex, duration, positionInWindow);
        } else if (setIds) {
            period.a = -1L;
        }
        return period;
    }

    @Override
    public v_2.c_2 l(int windowIndex, v_2.c_2 window, boolean setTag, long defaultPositionProjectionUs) {
        app.media.model.PlaybackQueue entry = queue.getEntry(windowIndex);
        v_2 timeline = timelines.get(windowIndex);
        if (timeline != null) {
            timeline.l(0, window, setTag, defaultPositionProjectionUs);
        }
        if (entry != null) {
            long timeMillis = DurationUtil.getDurationMillis(entry.getItem());
            Long tag = setTag ? entry.getQueueVersion() : null;
            boolean seekable = false;
            // -9223372036854775807L is Long.MIN_VALUE + 1 and is used as a sentinel. A child
            // reporting it falls back to the item's DurationUtil value. Without a child, the
            // window is seekable unless the duration is the sentinel, and dynamic only when it is.
            long durationUs = timeline != null && window.i != -9223372036854775807L ? window.i : timeMillis;
            boolean dynamic = timeline != null ? window.e : timeMillis == -9223372036854775807L;
            if (timeline != null) {
                seekable = window.d;
            } else if (durationUs != -9223372036854775807L) {
                seekable = true;
            }
            window.b(tag, -9223372036854775807L, -9223372036854775807L, seekable, dynamic,
                    timeline != null ? window.h : 0, durationUs, windowIndex, windowIndex,
                    timeline != null ? window.j : 0);
        } else if (setTag) {
            // With no entry at the index, the uid is set to -1, but only when tags are requested.
            window.a = -1L;
        }
        return window;
    }

    @Override
    public int m() {
        return queue.getPosition();
    }
}
