package com.apple.android.music.playback.queue;

import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;

import com.apple.android.music.playback.reporting.PlayActivityEventBuilder;

import java.util.List;

/**
 * Defines the interface for playback queues.
 */
public interface PlaybackQueue {

  /**
   * Positions and indices are ints; entry ids are longs, as returned by getItemIdAt.
   */
  int getFirstPlayableIndex();

  int getCurrentIndex();

  boolean canRepeat();

  boolean canShuffle();

  int getCount();

  SQLiteDatabase getDatabase();

  boolean isEnabled(int offset);

  int getNextIndex(int mode);

  int getPreviousIndex(int mode);

  int getRepeatIndex(int mode);

  int getNextPlaybackIndex(int mode);

  app.media.model.PlaybackQueue getEntry(int position);

  long getItemIdAt(int position);

  String getContentIdAt(int index);

  int positionOfId(long offset);

  int indexOfId(long position);

  void reportItem(@NonNull PlayActivityEventBuilder eventBuilder, int position);

  void reload();

  /**
   * A whole PlaybackQueueItem is inserted at once, and it may hold several items.
   */
  void insertItem(@NonNull PlaybackQueueItem item, int offset);

  @NonNull
  List<app.media.model.PlaybackQueue> getQueueItems();

  /**
   * Moves are addressed by two long queue versions plus the target position.
   */
  void moveItem(long queueVersion, long queueVersion2, int newPosition);

  void removeById(long queueVersion);

  void setCurrentIndex(int position);

  void setRepeatMode(int mode);

  void setShuffleMode(int mode);

  void release();

  void prefetch(int n, int m);

  void addListener(@NonNull PlaybackQueueListener listener);

  void removeListener(@NonNull PlaybackQueueListener listener);

  /**
   * Most callbacks identify an entry by position. onItemFailed passes the failing
   * PlaybackQueueItem and its exception instead.
   */
  interface PlaybackQueueListener {

    void onIndexChanged(@NonNull PlaybackQueue queue, int position);

    void onQueueChanged(@NonNull PlaybackQueue queue);

    void onQueueError(@NonNull PlaybackQueue queue, @NonNull Exception e);

    void onItemAdded(@NonNull PlaybackQueue queue, int trackType, int startMode, int status);

    void onRepeatModeChanged(@NonNull PlaybackQueue queue, int mode);

    void onShuffleModeChanged(@NonNull PlaybackQueue queue, int mode);

    void onItemLoaded(@NonNull PlaybackQueue queue, @NonNull app.media.model.PlaybackQueue item);

    void onItemChanged(@NonNull PlaybackQueue queue, int position);

    void onItemFailed(
        @NonNull PlaybackQueue queue, @NonNull PlaybackQueueItem item, @NonNull Exception e);
  }
}
