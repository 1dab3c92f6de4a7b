/*
 * Builds a CatalogItem from the cursor's current row, reading only the columns that
 * QueueItemStore.insert writes.
 */
package app.media.model;

import android.database.Cursor;

/**
 * Reads the item at a cursor's position from the queue's item cache (QueueItemStore's columns).
 */
public final class ItemCursorMapper {
  private ItemCursorMapper() {
  }

  /**
   * The cursor must already sit on a row. getColumnIndexOrThrow throws IllegalArgumentException
   * when a column is absent. Fields without a column, such as album or release date, stay null or
   * zero, and the playable integer becomes hasPlayParams when it is nonzero.
   */
  public static CatalogItem fromCursor(Cursor cursor) {
    final CatalogItem item = new CatalogItem();
    item.id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
    item.type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
    item.name = cursor.getString(cursor.getColumnIndexOrThrow("title"));
    item.artistName = cursor.getString(cursor.getColumnIndexOrThrow("artist"));
    item.artworkUrl = cursor.getString(cursor.getColumnIndexOrThrow("artwork_url"));
    item.durationMillis = cursor.getLong(cursor.getColumnIndexOrThrow("duration"));
    item.contentRating = cursor.getInt(cursor.getColumnIndexOrThrow("content_rating"));
    item.hasPlayParams = cursor.getInt(cursor.getColumnIndexOrThrow("playable")) != 0;
    return item;
  }
}
