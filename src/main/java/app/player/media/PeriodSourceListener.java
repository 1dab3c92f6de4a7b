/*
 * Receives timeline updates from one child media source of a playlist. Each instance is bound to
 * one queue position. It records the new timeline in a SparseArray shared with the playlist, under
 * that position, and then asks the playlist to process the queue again so it can read the latest
 * timelines.
 */
package app.player.media;

import android.util.SparseArray;

import com.apple.android.music.playback.queue.PlaybackQueue;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource;

/**
 * Stores the timeline a child source reports under its queue position and has the playlist report
 * its timeline again.
 */
final class PeriodSourceListener implements MediaSource.MediaSourceCaller {
    private final PlaylistMediaSource playlist;
    private final PlaybackQueue queue;
    private final int periodIndex;
    private final SparseArray<Timeline> timelines;

    PeriodSourceListener(PlaylistMediaSource playlist, PlaybackQueue queue, int periodIndex, SparseArray<Timeline> timelines) {
        this.playlist = playlist;
        this.queue = queue;
        this.periodIndex = periodIndex;
        this.timelines = timelines;
    }

    @Override
    public void onSourceInfoRefreshed(MediaSource source, Timeline timeline) {
        // The timeline is stored before the playlist is notified, so onQueueChanged already sees
        // it. A later refresh for the same position overwrites the earlier timeline.
        timelines.put(periodIndex, timeline);
        playlist.onQueueChanged(queue);
    }
}
