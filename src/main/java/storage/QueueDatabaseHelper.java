package storage;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.weldetro.PlaybackEnvironment;

/**
 * The queue's item cache: table provider_media_item holds the items each queue provider loaded,
 * keyed by the provider's queue key and the item's position in it.
 */
public final class QueueDatabaseHelper extends SQLiteOpenHelper {
  public static final String TABLE = "provider_media_item";

  public QueueDatabaseHelper(PlaybackEnvironment environment) {
    super(environment.getContext(), "playback_queue.db", null, 1);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE " + TABLE + " (provider_id INTEGER NOT NULL, position INTEGER NOT NULL,"
        + " id TEXT, type INTEGER, title TEXT, artist TEXT, artwork_url TEXT, duration INTEGER,"
        + " content_rating INTEGER, playable INTEGER, PRIMARY KEY (provider_id, position))");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    db.execSQL("DROP TABLE IF EXISTS " + TABLE);
    onCreate(db);
  }

  public void clear() {
    getWritableDatabase().delete(TABLE, null, null);
  }
}
