/*
 * Declares a queue item that loads its content asynchronously after prepare and reports back
 * through PlaybackQueueItemListener, as BasePlaybackQueueItem implements it. Extending both
 * Parcelable and Externalizable lets an item be stored or passed either way.
 */
package com.apple.android.music.playback.queue;

import android.os.Handler;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import app.weldetro.PlaybackEnvironment;
import app.media.model.DownloadableItem;
import com.apple.android.music.playback.reporting.PlayActivityEventBuilder;

import java.io.Externalizable;
import java.io.IOException;
import java.util.concurrent.ExecutorService;

/**
 * Defines the interface for items in the {@link PlaybackQueue}.
 */
public interface PlaybackQueueItem extends Parcelable, Externalizable {

  void prepare(@NonNull PlaybackQueue queue, @NonNull PlaybackEnvironment environment,
               @NonNull ExecutorService executor, @NonNull Handler handler,
               @NonNull PlaybackQueueItemListener listener);

  String getContentId();

  int getStartIndex();

  int getIndex();

  void setIndex(int index);

  int getOffset();

  void setOffset(int offsetInMilliseconds);

  int getCount();

  int getState();

  boolean isLocal();

  boolean isPlayable(int position);

  DownloadableItem getItem(int index);

  int getStatus();

  void release(boolean removed);

  void reportItem(@NonNull PlayActivityEventBuilder eventBuilder, int position);

  /**
   * BasePlaybackQueueItem invokes these from its handler on the looper passed to prepare; onError
   * receives the IOException from the failed load.
   */
  interface PlaybackQueueItemListener {

    void onPrepared(@NonNull PlaybackQueueItem item);

    void onStarted(@NonNull PlaybackQueueItem item);

    void onProgress(@NonNull PlaybackQueueItem item, int progress);

    void onError(@NonNull PlaybackQueueItem item, IOException e);
  }
}
