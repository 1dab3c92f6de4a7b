/*
 * Playback control interface: load a queue, start, pause, stop, seek, set repeat, and read state.
 * Events come back through the nested Listener. Commands may return before they take effect, and
 * listeners are told of the resulting changes.
 */
package app.playback;

import androidx.annotation.NonNull;

import app.media.model.ExtendedException;
import app.media.model.PlaybackQueue;

import com.apple.android.music.playback.queue.PlaybackQueueItem;

import java.util.List;

public interface Player
{
    /**
     * When playWhenReady is true, playback starts after loading if the implementation obtains what
     * it needs to play.
     */
    void prepare(@NonNull PlaybackQueueItem provider, boolean playWhenReady);

    boolean isPlaying();


    /**
     * State codes 0, 1 and 2 map to stopped, playing and paused in MediaPlayerController.
     */
    int getPlaybackState();

    String getCurrentItemId();


    long getPosition();

    long getDuration();

    void seekTo(long positionMs);

    void play();

    void pause();

    float getPlaybackSpeed();

    void stop();

    void setRepeatMode(int repeatMode);


    void addListener(@NonNull Listener listener);

    /**
     * MediaPlayerController calls these on the looper of the event handler it was built with.
     */
    interface Listener
    {
        void onRepeatModeChanged(@NonNull Player player, int repeatMode);

        void onBufferingChanged(@NonNull Player player, boolean buffering);

        void onSeekDiscontinuity(@NonNull Player player, @NonNull PlaybackQueue item, long position);

        void onQueueChanged(@NonNull Player player, @NonNull List<PlaybackQueue> items);

        void onShuffleModeChanged(@NonNull Player player, int shuffleMode);

        /**
         * MediaPlayerController passes playWhenReady as value and the old and new states as first
         * and second.
         */
        void onPlaybackPropertiesChanged(@NonNull Player player, int value, int first, int second);

        void onItemTransition(@NonNull Player player, PlaybackQueue previousItem, PlaybackQueue currentItem);

        void onMediaItemChanged(@NonNull Player player, @NonNull PlaybackQueue item);

        void onPlaybackStateChanged(@NonNull Player player, int oldState, int newState);

        void onError(@NonNull Player player, @NonNull ExtendedException error);

        void onEnded(@NonNull Player player);

        void onStopped(@NonNull Player player);
    }
}
