/*
 * Supplies queue items for a set of catalog ids. It loads them from rows already stored for this
 * item in QueueItemStore or, when none exist, from the catalog web service. loadItems runs on the
 * executor through the base PrepareTask; after a network fetch it keeps the parsed items in memory
 * and submits RefreshTask, which stores them and swaps the list for a database cursor. getItem and
 * getCount read whichever source is present, preferring the cursor, and hold the same object lock
 * as that swap. The ids and kinds survive Parcel and Externalizable round trips, but loaded items
 * do not.
 */
package com.apple.android.music.playback.queue;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import app.media.model.CatalogItem;
import app.media.model.CatalogResponse;
import app.media.model.DownloadableItem;
import app.media.model.InvalidResponseException;
import app.media.model.ItemCursorMapper;
import app.media.store.QueueItemStore;
import app.media.util.JsonResponseParser;
import app.media.util.StorefrontFetcher;
import app.weldetro.PlaybackEnvironment;
import com.apple.android.music.playback.reporting.PlayActivityEventBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class CatalogPlaybackQueueItemProvider
    extends com.apple.android.music.playback.queue.BasePlaybackQueueItem {

  private static final long serialVersionUID = 1L;
  public static final Parcelable.Creator<CatalogPlaybackQueueItemProvider> CREATOR =
      new Parcelable.Creator<CatalogPlaybackQueueItemProvider>() {
        @Override
        public CatalogPlaybackQueueItemProvider createFromParcel(Parcel source) {
          return new CatalogPlaybackQueueItemProvider(source);
        }

        @Override
        public CatalogPlaybackQueueItemProvider[] newArray(int size) {
          return new CatalogPlaybackQueueItemProvider[size];
        }
      };

  private static final Uri BASE_URI =
      Uri.parse("https://api.music.apple.com/v1/catalog/");

  private String[] itemIds;
  private int mediaKind = 0;
  private int collectionKind = 0;

  /**
   * Written on the executor thread by loadItems and refreshItems and read from other threads,
   * hence volatile; status holds the resource kind from a single-id response.
   */
  private volatile int status = 0;
  private volatile String contentId = null;
  private volatile List<CatalogItem> items;
  private volatile Cursor cursor;

  public CatalogPlaybackQueueItemProvider() { }

  /**
   * Builds and opens the request, and the caller owns the returned connection and must disconnect
   * it. Ids are joined with commas, so ids a, b and c become the ids parameter a,b,c.
   */
  private HttpURLConnection openCatalogConnection(String storefront) throws IOException {
    final StringBuilder sb = new StringBuilder();
    int n;
    for (n = 0; n < itemIds.length; n++) {
      final String id = itemIds[n];
      sb.append(id);
      if (n < itemIds.length - 1) sb.append(',');
    }
    final Uri.Builder b = Uri.parse(PlaybackEnvironment.serviceUrl(BASE_URI.toString())).buildUpon();
    b.appendPath(storefront);
    // The path segment follows the kinds: collection kind 0 uses the media kind (1 gives songs, 2
    // gives music-videos, otherwise no segment), 1 gives albums, 2 gives playlists, and other
    // values add none. Builder only ever sets collection kind 0.
    switch (collectionKind) {
      case 0:
        switch (mediaKind) {
          case 1:
            b.appendPath("songs");
            break;
          case 2:
            b.appendPath("music-videos");
            break;
          default:
            break;
        }
        break;
      case 1:
        b.appendPath("albums");
        break;
      case 2:
        b.appendPath("playlists");
        break;
      default:
        break;
    }
    b.appendQueryParameter("ids", sb.toString());
    final String url = b.build().toString();
    final HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    // Connect and read timeouts are both 10000 ms.
    c.setConnectTimeout(10000);
    c.setReadTimeout(10000);
    c.setRequestProperty("Accept", "*/*");
    c.setRequestProperty("User-Agent", environment.getUserAgent());
    c.addRequestProperty("Authorization", "Bearer " + environment.getDeveloperToken());
    c.connect();
    return c;
  }

  /**
   * Accepts null and swallows any exception, so cleanup cannot replace an error that is already
   * being thrown.
   */
  private void disconnectQuietly(HttpURLConnection c) {
    if (c == null) return;
    try {
      c.disconnect();
    } catch (Exception x) {
      // ignore
    }
  }

  @Override
  protected void loadItems() throws IOException {
    // An IOException thrown from here reaches the listener through PrepareTask as message 2.
    if (itemIds == null || itemIds.length == 0) {
      throw new IOException(new IllegalArgumentException("Subscription item ids cannot be empty"));
    }
    // Rows stored earlier for this item take precedence; the network is used only when this query
    // returns none.
    cursor = new QueueItemStore(queue).query(this);
    if (cursor.getCount() == 0) {
      cursor.close();
      cursor = null;
      if (!environment.canUseNetwork()) {
        throw new InvalidResponseException("Network is unreachable with current settings");
      }
      final String storeFront = StorefrontFetcher.fetchStorefront(environment);
      if (storeFront == null) {
        throw new IOException(new IllegalStateException("User store front identifier cannot be null"));
      }
      final HttpURLConnection c = openCatalogConnection(storeFront);
      final int statusCode;
      try {
        statusCode = c.getResponseCode();
      } catch (IOException x) {
        disconnectQuietly(c);
        throw x;
      }
      // Any status outside 200 to 299 fails the load with a bare IOException after the connection
      // is released.
      if (statusCode < 200 || statusCode > 299) {
        disconnectQuietly(c);
        throw new IOException();
      }
      Map<String, CatalogResponse> response = Collections.emptyMap();
      InputStream in = null;
      try {
        in = c.getInputStream();
        response = JsonResponseParser.parseItemMap(in);
      } finally {
        if (in != null) {
          try {
            in.close();
          } catch (IOException x) {
            // ignore
          }
        }
        disconnectQuietly(c);
      }
      // With one id, the response's resource kind and content id describe the container; if that
      // id is missing from the response, status, contentId and items keep their earlier values.
      if (itemIds.length == 1) {
        final CatalogResponse r = response.get(itemIds[0]);
        if (r != null) {
          status = r.getResourceKind();
          contentId = r.getContentId();
          items = r.getItems();
        }
      } else {
        // With several ids there is no single container, so status is 0 and contentId null. Items
        // are concatenated in id order, skipping ids the response lacks; ids x and y with 2 and 3
        // items give a list of 5.
        status = 0;
        contentId = null;
        items = new ArrayList<>(itemIds.length);
        for (String id : itemIds) {
          final CatalogResponse r = response.get(id);
          if (r != null) {
            items.addAll(r.getItems());
          }
        }
      }
      if (items != null && !items.isEmpty()) {
        // submit returns at once, so storing the items runs as a separate executor task and does
        // not hold back the prepared message below.
        executor.submit(new RefreshTask());
      }
    }
    // The prepared message is posted on every path that reaches here: cached rows, fetched items
    // or an empty result.
    handler.sendEmptyMessage(1);
  }

  @Override
  public String getContentId() {
    return contentId;
  }

  @Override
  public DownloadableItem getItem(int position) {
    // Synchronized with refreshItems, so the range check and moveToPosition see one consistent
    // source. The cursor wins over the list, and positions out of range return null.
    synchronized (this) {
      if (cursor != null && position >= 0 && position < cursor.getCount()) {
        cursor.moveToPosition(position);
        return ItemCursorMapper.fromCursor(cursor);
      } else if (items != null && position >= 0 && position < items.size()) {
        return items.get(position);
      }
      return null;
    }
  }

  @Override
  public int getCount() {
    synchronized (this) {
      if (cursor != null) {
        return cursor.getCount();
      } else if (items != null) {
        return items.size();
      }
      return 0;
    }
  }

  @Override
  public int getStatus() {
    return status;
  }

  @Override
  public void release(boolean cleanUp) {
    super.release(cleanUp);
    // Closes the cursor but leaves the field set; when cleanUp is true, this item's stored rows
    // are also deleted.
    if (cursor != null) {
      cursor.close();
    }
    if (cleanUp && queue != null) {
      new QueueItemStore(queue).delete(this);
    }
  }

  @Override
  public void reportItem(@NonNull PlayActivityEventBuilder eventBuilder, int position) {
    super.reportItem(eventBuilder, position);
    final DownloadableItem item = getItem(position);
    if (item != null) {
      final String subscriptionId = getContentId();
      // Status 2 reports the content id as a string global id. Other statuses parse it as a long
      // container id, which throws NumberFormatException for a non-numeric id.
      if (status == 2) {
        eventBuilder.withPlaylistGlobalId(subscriptionId);
      } else {
        if (subscriptionId != null) {
          eventBuilder.withContainerAdamId(Long.parseLong(subscriptionId));
        }
      }
      final String itemSubscriptionId = item.getId();
      if (itemSubscriptionId != null) {
        eventBuilder.withItemSubscriptionId(
            Long.parseLong(itemSubscriptionId));
      }
    }
  }

  /**
   * Returns early when there is nothing to store. If the insert changes rows, the cursor replaces
   * the list under the lock, so readers switch sources in one step; if no rows change, the
   * in-memory list stays in use.
   */
  void refreshItems() {
    if (items == null || items.isEmpty()) return;
    final QueueItemStore store = new QueueItemStore(queue);
    final int updateCount = store.insert(this, items);
    if (updateCount != 0) {
      synchronized (this) {
        cursor = store.query(this);
        items = null;
      }
    }
  }


  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    super.readExternal(in);
    itemIds = (String[]) in.readObject();
    collectionKind = in.readInt();
    mediaKind = in.readInt();
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    super.writeExternal(out);
    out.writeObject(itemIds);
    out.writeInt(collectionKind);
    out.writeInt(mediaKind);
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    // The length is written ahead of the array so the Parcel constructor can size the array before
    // readStringArray fills it.
    dest.writeInt(itemIds.length);
    dest.writeStringArray(itemIds);
    dest.writeInt(collectionKind);
    dest.writeInt(mediaKind);
  }

  /**
   * Copies the builder's settings over the base defaults; state and index stay -1.
   */
  private CatalogPlaybackQueueItemProvider(Builder builder) {
    super();
    itemIds = builder.itemIds;
    collectionKind = builder.collectionKind;
    mediaKind = builder.mediaKind;
    offset = builder.offset;
    startIndex = builder.startIndex;
  }

  private CatalogPlaybackQueueItemProvider(Parcel source) {
    super(source);
    itemIds = new String[source.readInt()];
    source.readStringArray(itemIds);
    collectionKind = source.readInt();
    mediaKind = source.readInt();
  }

  /**
   * Collects the settings for build; offset has no setter, so a built item starts at offset 0.
   */
  public static final class Builder {

    String[] itemIds;
    int mediaKind, collectionKind;
    /**
     * startIndex -1 is kept unless setStartIndex is called.
     */
    int startIndex = -1, offset = 0;

    public PlaybackQueueItem build() {
      return new CatalogPlaybackQueueItemProvider(this);
    }

    /**
     * Always sets collection kind 0, so the request path depends only on the media kind given
     * here; the varargs array is stored as passed.
     */
    public Builder setSubscriptionIds(int mediaKind, String... ids) {
      this.collectionKind = 0;
      this.mediaKind = mediaKind;
      this.itemIds = ids;
      return this;
    }

    public Builder setStartIndex(int index) {
      this.startIndex = index;
      return this;
    }
  }

  private final class RefreshTask implements Runnable {

    @Override
    public void run() {
      refreshItems();
    }
  }
}
