/*
 * Keeps play-activity events in one SQLite table so they can be read back as a batch and then
 * removed. insertEvent flattens each event into a row. readEvents rebuilds a builder from every
 * row and builds the event. clearEvents deletes all rows. The instanceId UUID is stored as a
 * 16-byte blob and the extras map as Java-serialized bytes. A schema version bump drops the table
 * and recreates it, so any events still stored are lost.
 */
package com.apple.android.music.playback.reporting;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.Nullable;

import app.weldetro.PlaybackEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Holds events waiting to be sent, one row each. Several columns hold builder fields of another
 * name: eventEndReasonType holds endReasonType, recommendationId holds containerName and
 * timedMetadata holds payload. readEvents and insertEvent must keep the same pairs.
 */
@SuppressWarnings("WeakerAccess")
public class ReportingDatabase extends SQLiteOpenHelper
{
    private static final String TABLE_NAME = "pafevents";
        
    /**
     * When this number rises above the version stored in an existing file, SQLiteOpenHelper runs
     * onUpgrade, which deletes every stored row rather than migrating it.
     */
    private static final int VERSION = 9;

    ReportingDatabase(PlaybackEnvironment env)
    {
        // The file name comes from the environment. Passing null for the cursor factory makes
        // SQLite use its default cursors.
        super(env.getContext(), env.getEventsDbName(), null, VERSION);
    }

    @Nullable
    private static UUID uuidFromBytes(byte[] bytes)
    {
        // Any length other than 16 gives null, so a malformed blob leaves instanceId unset instead
        // of making ByteBuffer throw an underflow.
        if(bytes.length != 16)
            return null;

        ByteBuffer buf = ByteBuffer.wrap(bytes);
        // Reads two longs in ByteBuffer's default big-endian order, most significant half first.
        // This matches the order bytesFromUuid writes them.
        return new UUID(buf.getLong(), buf.getLong());
    }

    @Nullable
    private static byte[] bytesFromUuid(UUID uuid)
    {
        if(uuid == null)
            return null;

        // Sixteen bytes hold exactly two longs. Writing the most significant half first lets
        // uuidFromBytes read them back in the same order.
        ByteBuffer buf = ByteBuffer.wrap(new byte[16]);
        buf.putLong(uuid.getMostSignificantBits());
        buf.putLong(uuid.getLeastSignificantBits());

        return buf.array();
    }

    List <PlayActivityEvent> readEvents()
    {
        SQLiteDatabase db = getReadableDatabase();
        // The query has no ORDER BY, so the order of the returned events is whatever SQLite
        // yields, not a promised insertion order.
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME, null);

        // getCount only sizes the list up front. Rows that fail to build are never added.
        List <PlayActivityEvent> result = new ArrayList <>(cursor.getCount());

        try
        {
            // On an empty table moveToFirst returns false, the loop is skipped and an empty list
            // is returned.
            if(cursor.moveToFirst())
            {
                do
                {
                    PlayActivityEventBuilder event = new PlayActivityEventBuilder();

                    event.withContainerType(cursor.getInt(cursor.getColumnIndex("containerType")));
                    event.withContainerAdamId(cursor.getLong(cursor.getColumnIndex("containerAdamId")));
                    event.withContainerCloudAlbumId(cursor.getString(cursor.getColumnIndex("containerCloudAlbumId")));
                    event.withPlaylistCloudId(cursor.getLong(cursor.getColumnIndex("playlistCloudId")));
                    event.withPlaylistGlobalId(cursor.getString(cursor.getColumnIndex("playlistGlobalId")));
                    event.withPlaylistVersionHash(cursor.getString(cursor.getColumnIndex("playlistVersionHash")));
                    event.withStationId(cursor.getString(cursor.getColumnIndex("stationId")));
                    event.withStationHash(cursor.getString(cursor.getColumnIndex("stationHash")));

                    event.withItemType(cursor.getInt(cursor.getColumnIndex("itemType")));
                    event.withItemMediaType(cursor.getInt(cursor.getColumnIndex("itemMediaType")));
                    event.withItemCloudId(cursor.getLong(cursor.getColumnIndex("itemCloudId")));
                    event.withItemPurchaseId(cursor.getInt(cursor.getColumnIndex("itemPurchaseId")));
                    event.withItemSubscriptionId(cursor.getInt(cursor.getColumnIndex("itemSubscriptionId")));
                    event.withItemLyricsId(cursor.getString(cursor.getColumnIndex("itemLyricsId")));

                    event.withItemDuration(cursor.getLong(cursor.getColumnIndex("itemDuration")));
                    event.withItemStartPosition(cursor.getLong(cursor.getColumnIndex("itemStartPosition")));
                    event.withItemEndPosition(cursor.getLong(cursor.getColumnIndex("itemEndPosition")));

                    event.withEventType(cursor.getInt(cursor.getColumnIndex("eventType")));
                    event.withEndReasonType(cursor.getInt(cursor.getColumnIndex("eventEndReasonType")));
                    event.withEventReasonHintType(cursor.getInt(cursor.getColumnIndex("eventReasonHintType")));
                    // SQLite stores the booleans from insertEvent as 1 or 0, so any value above
                    // zero reads back as true.
                    event.withOffline(cursor.getInt(cursor.getColumnIndex("offline")) > 0);
                    event.withSubscriptionEnabled(cursor.getInt(cursor.getColumnIndex("subscriptionEnabled")) > 0);
                    event.withFeatureName(cursor.getString(cursor.getColumnIndex("featureName")));

                    event.withStoreFrontId(cursor.getString(cursor.getColumnIndex("storeFrontId")));
                    event.withPersistentId(cursor.getLong(cursor.getColumnIndex("persistentId")));
                    event.withTimestamp(cursor.getLong(cursor.getColumnIndex("timestamp")));
                    event.withTimeZoneOffset(cursor.getInt(cursor.getColumnIndex("timeZoneOffset")));
                    event.withPrivateEnabled(cursor.getInt(cursor.getColumnIndex("privateEnabled")) > 0);

                    // The column name differs from the builder field. insertEvent writes
                    // containerName into this same column, and the two must stay paired.
                    event.withContainerName(cursor.getString(cursor.getColumnIndex("recommendationId")));
                    event.withPayload(cursor.getBlob(cursor.getColumnIndex("timedMetadata")));

                    byte [] universalIdBytes = cursor.getBlob(cursor.getColumnIndex("universalId"));
                    // instanceId is set only when the blob is present. A blob that is not 16 bytes
                    // long sets it to null.
                    if(universalIdBytes != null)
                        event.instanceId = uuidFromBytes(universalIdBytes);

                    byte [] extrasBytes = cursor.getBlob(cursor.getColumnIndex("trackInfo"));

                    if(extrasBytes != null)
                    {
                        // Reverses the ObjectOutputStream serialization done in insertEvent. The
                        // cast is unchecked, so the stored object is taken to be a
                        // String-to-String map.
                        event.withExtras((Map <String, String>) new ObjectInputStream(new ByteArrayInputStream(extrasBytes)).readObject());
                    }

                    event.withClientAppPackageName(cursor.getString(cursor.getColumnIndex("clientAppPackageName")));
                    event.withClientAppVersion(cursor.getString(cursor.getColumnIndex("clientAppVersion")));

                    result.add(event.build());
                }                
                while(cursor.moveToNext());
            }
        }
        catch(Exception e)
        {
            // Any exception, including a failed deserialization, ends the loop. Events already
            // added stay in the returned list, and the remaining rows are not read.
            e.toString();
        }
        finally
        {
            // Runs whether the loop finished or threw, so the cursor is released on both paths.
            if(!cursor.isClosed()) 
                cursor.close();
            }

        return result;
    }

    void insertEvent(PlayActivityEvent event)
    {
        // The first call creates the table through onCreate. If the file holds an older version,
        // onUpgrade runs first.
        SQLiteDatabase db = getWritableDatabase();

        try
        {
            ContentValues values = new ContentValues();

            values.put("containerType", event.containerType);
            values.put("containerAdamId", event.containerAdamId);
            values.put("containerCloudAlbumId", event.containerCloudAlbumId);
            values.put("playlistCloudId", event.playlistCloudId);
            values.put("playlistGlobalId", event.playlistGlobalId);
            values.put("playlistVersionHash", event.playlistVersionHash);
            values.put("stationId", event.stationId);
            values.put("stationHash", event.stationHash);

            values.put("itemType", event.itemType);
            values.put("itemMediaType", event.itemMediaType);
            values.put("itemCloudId", event.itemCloudId);
            values.put("itemPurchaseId", event.itemPurchaseId);
            values.put("itemSubscriptionId", event.itemSubscriptionId);
            values.put("itemLyricsId", event.itemLyricsId);

            values.put("itemDuration", event.itemDuration);
            values.put("itemStartPosition", event.itemStartPosition);
            values.put("itemEndPosition", event.itemEndPosition);
            values.put("eventType", event.eventType);
            values.put("eventEndReasonType", event.endReasonType);
            values.put("eventReasonHintType", event.eventReasonHintType);
            values.put("offline", event.offline);
            values.put("subscriptionEnabled", event.subscriptionEnabled);
            values.put("featureName", event.featureName);

            values.put("storeFrontId", event.storeFrontId);
            values.put("persistentId", event.persistentId);
            values.put("timestamp", event.timestamp);
            values.put("timeZoneOffset", event.timeZoneOffset);
            values.put("privateEnabled", event.privateEnabled);

            values.put("recommendationId", event.containerName);
            values.put("timedMetadata", event.payload);

            // A null instanceId leaves the column NULL. readEvents skips NULL, so the UUID
            // round-trips only when it is present.
            if(event.instanceId == null)
                values.putNull("universalId");
            else
                values.put("universalId", bytesFromUuid(event.instanceId));

            if(event.extras == null)
                values.putNull("trackInfo");
            else
            {
                ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
                ObjectOutputStream objectOut = new ObjectOutputStream(bytesOut);

                // Java serialization lets readEvents restore the whole extras map from one blob
                // without a column per key.
                objectOut.writeObject(event.extras);
                values.put("trackInfo", bytesOut.toByteArray());
            }

            values.put("clientAppPackageName", event.clientAppPackageName);
            values.put("clientAppVersion", event.clientAppVersion);

            // insertOrThrow throws on a constraint failure, such as NULL in a NOT NULL column. The
            // catch below swallows it, so the row is not written and the caller gets no signal.
            db.insertOrThrow(TABLE_NAME, null, values);
        }
        catch(Exception e)
        {
            e.toString();
        }
    }

    void clearEvents()
    {
        SQLiteDatabase db = getWritableDatabase();
        // A null WHERE clause deletes every row. The table and its schema stay, so later inserts
        // still work.
        db.delete(TABLE_NAME, null, null);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // insertEvent never sets _id, so SQLite assigns it as the rowid alias. Every other INTEGER
        // column is NOT NULL, so each insert must supply it, while the TEXT and BLOB columns
        // accept NULL. IF NOT EXISTS makes a repeat call harmless, including the one from
        // onUpgrade.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
            + "_id INTEGER PRIMARY KEY, "
            + "containerType INTEGER NOT NULL, "
            + "containerAdamId INTEGER NOT NULL, "
            + "containerCloudAlbumId TEXT, "
            + "playlistCloudId INTEGER NOT NULL, "
            + "playlistGlobalId TEXT, "
            + "playlistVersionHash TEXT, "
            + "stationId TEXT, "
            + "stationHash TEXT, "
            + "itemType INTEGER NOT NULL, "
            + "itemMediaType INTEGER NOT NULL, "
            + "itemCloudId INTEGER NOT NULL, "
            + "itemPurchaseId INTEGER NOT NULL, "
            + "itemSubscriptionId INTEGER NOT NULL, "
            + "itemLyricsId TEXT, "
            + "itemDuration INTEGER NOT NULL, "
            + "itemStartPosition INTEGER NOT NULL, "
            + "itemEndPosition INTEGER NOT NULL, "
            + "eventType INTEGER NOT NULL, "
            + "eventEndReasonType INTEGER NOT NULL, "
            + "eventReasonHintType INTEGER NOT NULL, "
            + "offline INTEGER NOT NULL, "
            + "subscriptionEnabled INTEGER NOT NULL, "
            + "featureName TEXT, "
            + "storeFrontId TEXT, "
            + "persistentId INTEGER NOT NULL, "
            + "universalId BLOB, "
            + "timestamp INTEGER NOT NULL, "
            + "timeZoneOffset INTEGER NOT NULL, "
            + "privateEnabled INTEGER NOT NULL, "
            + "recommendationId TEXT, "
            + "timedMetadata BLOB, "
            + "trackInfo BLOB, "
            + "clientAppPackageName TEXT, "
            + "clientAppVersion TEXT "
            + ");");
    }    

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // IF EXISTS keeps this from failing when the table was never created. The onCreate call
        // right after restores an empty table with the current schema.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }
}
