package com.apple.android.music.playback.queue;

import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;

import app.media.model.PlaybackQueueEntry;
import com.apple.android.music.playback.reporting.PlayActivityEventBuilder;

import java.util.List;

/**
 * Defines the interface for playback queues.
 */
public interface PlaybackQueue {

  /**
   * Positions and indices are ints; entry ids are longs, as returned by getEntryIdAt.
   */
  int getPosition();

  int getCurrentIndex();

  boolean isLoading();

  boolean isShuffled();

  int getCount();

  SQLiteDatabase getDatabase();

  boolean isEnabled(int offset);

  int getNextIndex(int mode);

  int getPreviousIndex(int mode);

  int getRepeatIndex(int mode);

  int getShuffleIndex(int mode);

  PlaybackQueueEntry getEntry(int position);

  long getEntryIdAt(int position);

  String getIdAt(int index);

  int positionOfId(long offset);

  int indexOfId(long position);

  void reportItem(@NonNull PlayActivityEventBuilder eventBuilder, int position);

  void reload();

  /**
   * A whole PlaybackQueueItem is inserted at once, and it may hold several items.
   */
  void insertItem(@NonNull PlaybackQueueItem item, int offset);

  @NonNull
  List<PlaybackQueueEntry> getItems();

  /**
   * Moves are addressed by two long queue versions plus the target position.
   */
  void moveItem(long queueVersion, long queueVersion2, int newPosition);

  void removeById(long queueVersion);

  void removeAt(int position);

  void setRepeatMode(int mode);

  void setShuffleMode(int mode);

  void clear();

  void swapItems(int n, int m);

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

    void onItemMoved(@NonNull PlaybackQueue queue, int fromPosition, int toPosition, int version);

    void onItemRemoved(@NonNull PlaybackQueue queue, int position);

    void onItemAdded(@NonNull PlaybackQueue queue, int position);

    void onItemLoaded(@NonNull PlaybackQueue queue, @NonNull PlaybackQueueEntry item);

    void onItemChanged(@NonNull PlaybackQueue queue, int position);

    void onItemFailed(
        @NonNull PlaybackQueue queue, @NonNull PlaybackQueueItem item, @NonNull Exception e);
  }
}
