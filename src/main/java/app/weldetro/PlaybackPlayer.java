/*
 * Defines the contract of a queue-based media player: loading and reloading a queue from a
 * PlaybackQueueItem, transport control, queue edits, repeat, shuffle and playback modes, video and
 * text output, play-activity reporting, and getters for state and position. Observers register
 * through addListener and receive PlayerListener callbacks. An error listener typed as
 * WeldetroSettings is set through setErrorListener. States and modes travel as plain ints, so
 * callers and implementations must agree on their values.
 */
package app.weldetro;

import android.os.Handler;
import android.view.Surface;

import androidx.annotation.NonNull;

import app.media.model.ExtendedException;
import app.media.model.PlaybackQueue;
import app.media.model.TrackInfo;
import app.metadata.ItemData;
import com.apple.android.music.playback.queue.PlaybackQueueItem;
import com.apple.android.music.playback.reporting.PlayActivityEventBuilder;

import java.util.List;
import java.util.Set;

/**
 * The player that MediaPlayerController drives: PlaybackController. Its calls run on the thread of
 * the handler it was made with, and so do its listeners' callbacks.
 */
public interface PlaybackPlayer {
    /**
     * The interface offers no way to remove a listener once it has been added.
     */
    void addListener(@NonNull PlayerListener listener);

    void setEventHandler(PlaybackEventListener listener, Handler handler);

    void setErrorListener(WeldetroSettings listener);

    void loadQueueAt(@NonNull PlaybackQueueItem provider, int index, boolean playWhenReady);

    void loadQueue(@NonNull PlaybackQueueItem provider, int index);

    void reloadQueue();

    void play();

    void pause();

    void stop();

    void release();

    void seekTo(long position);

    void setQueueIndex(int offset);

    /**
     * skipToItem, moveItem and removeItem name items by long id, while setQueueIndex and getItemAt
     * take int positions.
     */
    void skipToItem(long itemId);

    void moveItem(long idFrom, long idTo, int direction);

    void removeItem(long itemId);

    void setRepeatMode(int mode);

    void setShuffleMode(int mode);

    void setPlaybackMode(int mode);

    void setVolume(float volume);

    void setVideoSurface(Surface surface);

    void selectTextTrack(TrackInfo track);

    void reportPlayback(@NonNull PlayActivityEventBuilder event, int index);

    PlaybackQueue getItemAt(int index);

    PlaybackQueue getCurrentItem();

    int getPlaybackState();

    int getCurrentIndex();

    long getCurrentPosition();

    long getPosition();

    long getBufferedPosition();

    String getSessionId();

    float getPlaybackSpeed();

    boolean isBuffering();

    boolean isDynamic();

    /**
     * The callbacks, named as their listeners implement them.
     */
    interface PlayerListener {
        /**
         * Every callback passes the player first, so one listener registered on several players
         * can tell which one fired; changes carry both the old and the new value.
         */
        void onPlaybackStateChanged(@NonNull PlaybackPlayer player, int oldState, int newState);

        void onFinished(@NonNull PlaybackPlayer player);

        void onItemError(@NonNull PlaybackPlayer player, @NonNull ExtendedException error);

        void onIndexChanged(@NonNull PlaybackPlayer player, int oldIndex, int newIndex);

        void onBufferingChanged(@NonNull PlaybackPlayer player, boolean buffering);

        void onQueueUpdated(@NonNull PlaybackPlayer player, @NonNull List<PlaybackQueue> items);

        void onStateChanged(@NonNull PlaybackPlayer player, int version, int fromPosition, int toPosition);

        void onRepeatModeChanged(@NonNull PlaybackPlayer player, int repeatMode);

        void onShuffleModeChanged(@NonNull PlaybackPlayer player, int shuffleMode);

        void onItemStopped(@NonNull PlaybackPlayer player, @NonNull PlaybackQueue item, long position);

        void onMetadataLoaded(@NonNull PlaybackPlayer player, @NonNull List<ItemData> data);

        void onItemLoaded(@NonNull PlaybackPlayer player, @NonNull PlaybackQueue item);

        void onVideoSizeChanged(@NonNull PlaybackPlayer player, int width, int height, float pixelWidthHeightRatio);

        void onSeekStarted(@NonNull PlaybackPlayer player, long fromPosition, long toPosition);

        void onSeekProcessed(@NonNull PlaybackPlayer player, long fromPosition, long toPosition);

        void onTextTracksChanged(@NonNull PlaybackPlayer player, @NonNull Set<TrackInfo> textTracks);
    }
}
