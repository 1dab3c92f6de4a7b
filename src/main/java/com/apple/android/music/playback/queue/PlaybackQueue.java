/*
 * Declares the contract of a playback queue: navigation between int indices, repeat and shuffle
 * modes, editing entries addressed by long ids, play activity reporting per item, and listener
 * registration. Queue items receive the queue in prepare and build a QueueItemStore from it. Each
 * entry is exposed as the model type that QueueEntry implements, which pairs an item with its id.
 */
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

  boolean isEnabled(int index);

  int getNextIndex(int currentIndex);

  int getPreviousIndex(int currentIndex);

  int getRepeatIndex(int position);

  int getNextPlaybackIndex(int position);

  app.media.model.PlaybackQueue getEntry(int index);

  long getItemIdAt(int index);

  String getContentIdAt(int index);

  int positionOfId(long id);

  int indexOfId(long id);

  void reportItem(@NonNull PlayActivityEventBuilder eventBuilder, int index);

  void reload();

  /**
   * The startMode passed on insertion also appears in the listener's onIndexChanged, onItemAdded
   * and onItemChanged callbacks.
   */
  void insertItem(@NonNull PlaybackQueueItem item, int startMode);

  @NonNull
  List<app.media.model.PlaybackQueue> getQueueItems();

  /**
   * Moves are addressed by two long entry ids plus the direction.
   */
  void moveItem(long idFrom, long idTo, int direction);

  void removeById(long id);

  void setCurrentIndex(int index);

  void setRepeatMode(int mode);

  void setShuffleMode(int mode);

  void release();

  void prefetch(int index, int mode);

  void addListener(@NonNull PlaybackQueueListener listener);

  void removeListener(@NonNull PlaybackQueueListener listener);

  /**
   * Callbacks a queue sends to registered listeners about index, content, mode and per-item load
   * changes; onItemFailed also receives the failing item and its exception.
   */
  interface PlaybackQueueListener {

    void onIndexChanged(@NonNull PlaybackQueue queue, int startMode);

    void onQueueChanged(@NonNull PlaybackQueue queue);

    void onQueueError(@NonNull PlaybackQueue queue, @NonNull Exception e);

    void onItemAdded(@NonNull PlaybackQueue queue, int trackType, int startMode, int status);

    void onRepeatModeChanged(@NonNull PlaybackQueue queue, int mode);

    void onShuffleModeChanged(@NonNull PlaybackQueue queue, int mode);

    void onItemLoaded(@NonNull PlaybackQueue queue, @NonNull app.media.model.PlaybackQueue item);

    void onItemChanged(@NonNull PlaybackQueue queue, int startMode);

    void onItemFailed(
        @NonNull PlaybackQueue queue, @NonNull PlaybackQueueItem item, @NonNull Exception e);
  }
}
