/*
 * Keeps one queue provider's item cache rows in the queue's SQLite database, keyed by the
 * provider's index. insert replaces all of a provider's rows in one transaction and numbers them
 * from zero. query returns the rows ordered by that number, and ItemCursorMapper turns each row
 * back into an item.
 */
package app.media.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.apple.android.music.playback.queue.PlaybackQueue;
import com.apple.android.music.playback.queue.PlaybackQueueItem;

import java.util.List;

import app.media.model.CatalogItem;
import storage.QueueDatabaseHelper;

/**
 * A provider's rows in the queue's item cache, in their position order.
 */
public final class QueueItemStore {
  private static final String WHERE_PROVIDER = "provider_id = ?";

  private final SQLiteDatabase db;

  public QueueItemStore(PlaybackQueue queue) {
    this.db = queue.getDatabase();
  }

  /**
   * Supplies the provider's index as the single selection argument for provider_id.
   */
  private static String[] keyOf(PlaybackQueueItem provider) {
    return new String[] {String.valueOf(provider.getIndex())};
  }

  public Cursor query(PlaybackQueueItem provider) {
    return db.query(QueueDatabaseHelper.TABLE, null, WHERE_PROVIDER, keyOf(provider), null, null,
        "position");
  }

  /**
   * Replaces the provider's rows by the items; returns the number of rows written.
   */
  public int insert(PlaybackQueueItem provider, List<CatalogItem> items) {
    // count is both the number of rows written and the position given to the next row, so three
    // items get positions 0, 1 and 2.
    int count = 0;
    db.beginTransaction();
    try {
      // The delete runs inside the transaction. A failure before setTransactionSuccessful rolls
      // back both the deletion and the new rows, which leaves the old rows in place.
      delete(provider);
      // One ContentValues object is reused, and each key is overwritten for every item, so no
      // value carries over from the previous row.
      final ContentValues values = new ContentValues();
      for (CatalogItem item : items) {
        values.put("provider_id", provider.getIndex());
        values.put("position", count);
        values.put("id", item.id);
        values.put("type", item.type);
        values.put("title", item.name);
        values.put("artist", item.artistName);
        values.put("artwork_url", item.artworkUrl);
        values.put("duration", item.durationMillis);
        values.put("content_rating", item.contentRating);
        values.put("playable", item.hasPlayParams ? 1 : 0);
        // db.insert returns -1 on failure instead of throwing, so a failed row is skipped without
        // aborting the transaction.
        if (db.insert(QueueDatabaseHelper.TABLE, null, values) != -1) {
          count++;
        }
      }
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
    return count;
  }

  public void delete(PlaybackQueueItem provider) {
    db.delete(QueueDatabaseHelper.TABLE, WHERE_PROVIDER, keyOf(provider));
  }
}
