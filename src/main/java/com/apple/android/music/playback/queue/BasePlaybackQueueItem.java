/*
 * Provides the shared base for queue items whose content loads in the background. prepare stores
 * the queue, environment, executor and listener, wraps the caller's handler looper with this
 * object as callback, and submits PrepareTask, which runs the subclass's loadItems on the
 * executor. Load results come back as Handler messages, so handleMessage calls the listener on
 * that looper's thread. Index, start index, offset, state and the three text fields are persisted
 * in one fixed order by both the Externalizable and the Parcel paths. Subclasses extend either
 * path by appending their own fields after calling the base.
 */
package com.apple.android.music.playback.queue;

import android.os.Handler;
import android.os.Message;
import android.os.Parcel;

import androidx.annotation.NonNull;

import app.weldetro.PlaybackEnvironment;
import app.media.model.DownloadableItem;
import com.apple.android.music.playback.reporting.PlayActivityEventBuilder;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.concurrent.ExecutorService;

public abstract class BasePlaybackQueueItem implements Handler.Callback, PlaybackQueueItem {

  private static final String TAG = "b";

  private static final long serialVersionUID = 4L;

  protected PlaybackQueue queue;
  protected PlaybackEnvironment environment;
  protected Handler handler;
  protected ExecutorService executor;
  protected PlaybackQueueItemListener listener;

  protected String title;
  protected String album;
  protected String artist;

  protected int index;
  protected int offset;
  protected int startIndex;
  protected int state;

  protected BasePlaybackQueueItem() {
    this(-1);
  }

  /**
   * Maps the value from getStatus to the reported container type: 1 gives 3, 3 gives 1, 2 and 4
   * map to themselves, and any other value gives 0.
   */
  private static int mapContainerType(int status) {
    switch (status) {
      case 1:
        return 3;
      case 2:
        return 2;
      case 3:
        return 1;
      case 4:
        return 4;
      default:
        return 0;
    }
  }

  /**
   * Maps an item's track type to the reported item type: 3 gives 10, 4 gives 11, 5 and 6 both give
   * 8, and every other value gives 1.
   */
  private static int mapItemType(int trackType) {
    switch (trackType) {
      case 3:
        return 10;
      case 4:
        return 11;
      case 5:
      case 6:
        return 8;
      default:
        return 1;
    }
  }

  /**
   * Gives media type 1 for track types 2, 3, 4, 6 and 7 and 0 otherwise; it reads the same track
   * type as mapItemType, independently of it.
   */
  private static int mapItemMediaType(int trackType) {
    switch (trackType) {
      case 2:
      case 3:
      case 4:
      case 6:
      case 7:
        return 1;
      default:
        return 0;
    }
  }

  @Override
  public void setOffset(int offset) {
    this.offset = offset;
  }

  @Override
  public void reportItem(@NonNull PlayActivityEventBuilder eventBuilder, int position) {
    // Nothing is added to the builder when the position has no item, for example a position at or
    // past getCount.
    final DownloadableItem item = getItem(position);
    if (item != null) {
      eventBuilder.withFeatureName(title);
      eventBuilder.withItemDuration(item.getDuration());
      eventBuilder.withContainerName(album);
      final int containerType = getStatus();
      eventBuilder.withPlaylistVersionHash(artist);
      final int sourceType = item.getSourceType();
      // Only source type 1 carries a purchase id; the id string is parsed as a long, so a
      // non-numeric id throws NumberFormatException here.
      if (sourceType == 1) {
        eventBuilder.withItemPurchaseId(Long.parseLong(item.getId()));
      }
      eventBuilder.withContainerType(mapContainerType(containerType));
      eventBuilder.withItemType(mapItemType(item.getTrackType()));
      eventBuilder.withItemMediaType(mapItemMediaType(item.getTrackType()));
    }
  }

  @Override
  public void prepare(@NonNull PlaybackQueue queue, @NonNull PlaybackEnvironment environment,
                      @NonNull ExecutorService executor, @NonNull Handler handler,
                      @NonNull PlaybackQueueItemListener listener) {
    this.queue = queue;
    this.environment = environment;
    // A new Handler on the same looper with this object as callback sends the load task's messages
    // to handleMessage instead of the caller's handler.
    this.handler = new Handler(handler.getLooper(), this);
    this.listener = listener;
    this.executor = executor;
    // All fields are assigned before submitting, because loadItems depends on queue, environment
    // and handler.
    executor.submit(new PrepareTask());
  }

  @Override
  public boolean isPlayable(int position) { return true; }

  @Override
  public boolean isLocal() { return false; }

  @Override
  public int getStartIndex() { return startIndex; }

  @Override
  public int getOffset() { return offset; }

  protected abstract void loadItems() throws IOException;

  @Override
  public int describeContents() { return 0; }

  @Override
  public int getState() { return state; }

  @Override
  public boolean handleMessage(Message msg) {
    // Message codes are 1 prepared, 2 error with the IOException in obj, 3 started and 4 progress
    // in arg1. After release clears the listener, known codes are still consumed but dropped;
    // unknown codes return false.
    switch (msg.what) {
      case 1:
        if (listener != null)
          listener.onPrepared(this);
        return true;
      case 2:
        if (listener != null)
          listener.onError(this, (IOException) msg.obj);
        return true;
      case 3:
        if (listener != null)
          listener.onStarted(this);
        return true;
      case 4:
        if (listener != null)
          listener.onProgress(this, msg.arg1);
        return true;
    }
    return false;
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    // Fields are read in exactly the order writeExternal writes them; changing one side without
    // the other shifts every later value.
    index = in.readInt();
    startIndex = in.readInt();
    offset = in.readInt();
    state = in.readInt();
    title = (String)in.readObject();
    album = (String)in.readObject();
    artist = (String)in.readObject();
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    out.writeInt(index);
    out.writeInt(startIndex);
    out.writeInt(offset);
    out.writeInt(state);
    out.writeObject(title);
    out.writeObject(album);
    out.writeObject(artist);
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Written in the same order that the Parcel constructor reads them back.
    dest.writeInt(index);
    dest.writeInt(startIndex);
    dest.writeInt(offset);
    dest.writeInt(state);
    dest.writeString(title);
    dest.writeString(album);
    dest.writeString(artist);
  }

  @Override
  public final void setIndex(int index) {
    this.index = index;
  }

  /**
   * Index and state start at -1 until setIndex or a subclass assigns them; the no-argument
   * constructor also passes -1 as the start index.
   */
  protected BasePlaybackQueueItem(int startIndex) {
    this.startIndex = startIndex;
    this.offset = 0;
    this.state = -1;
    this.index = -1;
  }

  @Override
  public int getIndex() { return index; }

  @Override
  public void release(boolean removed) {
    // Clearing the listener makes handleMessage drop any prepared or error message still queued
    // for this item.
    listener = null;
  }

  protected BasePlaybackQueueItem(Parcel source) {
    super();
    index = source.readInt();
    startIndex = source.readInt();
    offset = source.readInt();
    state = source.readInt();
    title = source.readString();
    album = source.readString();
    artist = source.readString();
  }

  /**
   * Runs loadItems on the executor. Only failures are posted here, as message 2; a successful load
   * must post message 1 itself, as CatalogPlaybackQueueItemProvider does.
   */
  protected final class PrepareTask implements Runnable {

    @Override
    public void run() {
      try {
        loadItems();
      } catch (IOException e) {
        handler.obtainMessage(2, e).sendToTarget();
      }
    }
  }
}
