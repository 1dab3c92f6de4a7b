/*
 * Immutable record of one play reporting event. It is built from a PlayActivityEventBuilder, or
 * rebuilt from a Parcel so it can travel as an Intent extra to the reporting services. The builder
 * constructor fills unset identity and time fields with generated values, so each event built that
 * way has an id, an instance UUID, a timestamp and a zone offset. writeToParcel and the Parcel
 * constructor must handle the same fields in the same order. Equality and hashing depend only on
 * persistentId.
 */
package com.apple.android.music.playback.reporting;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import app.media.util.RandomIdGenerator;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public final class PlayActivityEvent implements Parcelable {

    /**
     * Shared by every event built in this process; supplies persistentId when the builder left it
     * at 0.
     */
    private static final RandomIdGenerator idGenerator = new RandomIdGenerator();

    // Container metadata

    /**
     * The container type for the item
     */
    final int containerType;

    /**
     * The adam id for the container
     */
    final long containerAdamId;

    /**
     * The cloud album id for the container
     */
    final String containerCloudAlbumId;


    // Playlist metadata

    /**
     * The cloud identifier for the playlist
     */
    final long playlistCloudId;

    /**
     * The globalId for the playlist
     */
    final String playlistGlobalId;

    /**
     * The hash value of the playlist version
     */
    final String playlistVersionHash;


    // Station metadata

    /**
     * The station id
     */
    final String stationId;

    /**
     * The station hash
     */
    final String stationHash;


    // Item metadata

    /**
     * The type for the item
     */
    final int itemType;

    /**
     * The media type of the item
     */
    final int itemMediaType;

    /**
     * The cloud identifier for the item
     */
    final long itemCloudId;

    /**
     * The purchase identifier for the item.
     */
    final long itemPurchaseId;

    /**
     * The subscription identifier for the item.
     */
    final long itemSubscriptionId;

    /**
     * The lyrics id of the item
     */
    final String itemLyricsId;

    /**
     * The duration of the item
     */
    final long itemDuration;

    /**
     * The start position of the item
     */
    final long itemStartPosition;

    /**
     * The end position of the item
     */
    final long itemEndPosition;


    // Other metadata

    /**
     * The type of the event: 1 for a play start, 0 for a play end
     */
    final int eventType;

    /**
     * The reason the play ended
     */
    final int endReasonType;

    /**
     * The reason hint type, sent with a play start
     */
    final int eventReasonHintType;

    /**
     * True if the event occurred for an offline play, false if online
     */
    final boolean offline;

    /**
     * True if the event occurred when subscription was enabled
     */
    final boolean subscriptionEnabled;

    /**
     * The name of the user facing feature
     */
    final String featureName;

    /**
     * The storefront id
     */
    final String storeFrontId;


    // General attributes

    /**
     * Identifier for the event, used for equality
     */
    final long persistentId;

    /**
     * Random instance identifier for the event
     */
    final UUID instanceId;

    /**
     * The timestamp of the event
     */
    final long timestamp;

    /**
     * The raw timezone offset from GMT, in milliseconds
     */
    final int timeZoneOffset;

    /**
     * Written to and read from the parcel as an int flag, 1 or 0.
     */
    final boolean privateEnabled;

    final String containerName;

    /**
     * Parceled with writeMap, so keys and values must be types a Parcel can write; read back into
     * a new HashMap.
     */
    final Map<?, ?> extras;

    /**
     * Optional raw bytes; null and empty both travel as length 0 and arrive as null.
     */
    final byte[] payload;

    final String clientAppPackageName;
    final String clientAppVersion;

    /**
     * Reports no special contents such as file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Two events are equal when their persistentIds match, whatever their other fields hold, so a
     * parceled copy equals the event it came from.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PlayActivityEvent)) {
            return false;
        }

        PlayActivityEvent that = (PlayActivityEvent) o;

        return persistentId == that.persistentId;

    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XOR of its two halves, consistent with equals; for
        // example, id 0x100000002 gives 1 ^ 2 = 3.
        return (int) (persistentId ^ (persistentId >>> 32));
    }

    @Override
    public String toString() {
        // Fields at their default of 0 or null are left out to keep log lines short.
        // itemMediaType, duration, start and end positions, the two flags and the trailing id and
        // time fields always print.
        StringBuilder builder = new StringBuilder("PlayActivityEvent{");

        if (containerType != 0) {
            builder.append("containerType=")
                    .append(containerType)
                    .append(", ");
        }

        if (containerAdamId != 0L) {
            builder.append("containerAdamId=")
                    .append(containerAdamId)
                    .append(", ");
        }

        if (containerCloudAlbumId != null) {
            builder.append("containerCloudAlbumId=")
                    .append(containerCloudAlbumId)
                    .append(", ");
        }

        if (playlistCloudId != 0L) {
            builder.append("playlistCloudId=")
                    .append(playlistCloudId)
                    .append(", ");
        }

        if (playlistGlobalId != null) {
            builder.append("playlistGlobalId=")
                    .append(playlistGlobalId)
                    .append(", ");
        }

        if (playlistVersionHash != null) {
            builder.append("playlistVersionHash=")
                    .append(playlistVersionHash)
                    .append(", ");
        }

        if (stationId != null) {
            builder.append("stationId=")
                    .append(stationId)
                    .append(", ");
        }

        if (stationHash != null) {
            builder.append("stationHash=")
                    .append(stationHash)
                    .append(", ");
        }

        if (itemType != 0) {
            builder.append("itemType=")
                    .append(itemType)
                    .append(", ");
        }

        builder.append("itemMediaType=")
                .append(itemMediaType)
                .append(", ");

        if (itemCloudId != 0L) {
            builder.append("itemCloudId=")
                    .append(itemCloudId)
                    .append(", ");
        }

        if (itemPurchaseId != 0L) {
            builder.append("itemPurchaseId=")
                    .append(itemPurchaseId)
                    .append(", ");
        }

        if (itemSubscriptionId != 0L) {
            builder.append("itemSubscriptionId=")
                    .append(itemSubscriptionId)
                    .append(", ");
        }

        if (itemLyricsId != null) {
            builder.append("itemLyricsId=")
                    .append(itemLyricsId)
                    .append(", ");
        }

        builder.append("itemDuration=")
                .append(itemDuration)
                .append(", ");

        builder.append("itemStartPosition=")
                .append(itemStartPosition)
                .append(", ");

        builder.append("itemEndPosition=")
                .append(itemEndPosition)
                .append(", ");

        builder.append("offline=")
                .append(offline)
                .append(", ");

        builder.append("subscriptionEnabled=")
                .append(subscriptionEnabled)
                .append(", ");

        if (featureName != null) {
            builder.append("featureName=")
                    .append(featureName)
                    .append(", ");
        }

        if (storeFrontId != null) {
            builder.append("storeFrontId=")
                    .append(storeFrontId)
                    .append(", ");
        }

        // The last entry has no trailing separator, so output ends with "timeZoneOffset=...}".
        return builder.append("persistentId=")
                .append(persistentId)
                .append(", ")
                .append("timestamp=")
                .append(timestamp)
                .append(", ")
                .append("timeZoneOffset=")
                .append(timeZoneOffset)
                .append("}")
                .toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of writes here is the parcel layout; the Parcel constructor reads in exactly
        // this order, so a new field must go at the same spot in both.
        dest.writeInt(containerType);
        dest.writeLong(containerAdamId);
        dest.writeString(containerCloudAlbumId);
        dest.writeLong(playlistCloudId);
        dest.writeString(playlistGlobalId);
        dest.writeString(playlistVersionHash);
        dest.writeString(stationId);
        dest.writeString(stationHash);
        dest.writeInt(itemType);
        dest.writeInt(itemMediaType);
        dest.writeLong(itemCloudId);
        dest.writeLong(itemPurchaseId);
        dest.writeLong(itemSubscriptionId);
        dest.writeString(itemLyricsId);
        dest.writeLong(itemDuration);
        dest.writeLong(itemStartPosition);
        dest.writeLong(itemEndPosition);
        dest.writeInt(eventType);
        dest.writeInt(endReasonType);
        dest.writeInt(eventReasonHintType);

        dest.writeInt(offline ? 1 : 0);
        dest.writeInt(subscriptionEnabled ? 1 : 0);

        dest.writeString(featureName);
        dest.writeString(storeFrontId);

        dest.writeLong(persistentId);
        // The UUID is split into its two 64-bit halves; instanceId is never null here, because
        // both constructors assign a value.
        dest.writeLong(instanceId.getMostSignificantBits());
        dest.writeLong(instanceId.getLeastSignificantBits());
        dest.writeLong(timestamp);
        dest.writeInt(timeZoneOffset);
        dest.writeInt(privateEnabled ? 1 : 0);
        dest.writeString(containerName);

        dest.writeMap(extras);

        // A length prefix is written so the reader knows whether an array follows; nothing follows
        // for a null or empty payload.
        final int payloadLen = (payload == null ? 0 : payload.length);
        dest.writeInt(payloadLen);
        if (payloadLen > 0) {
            dest.writeByteArray(payload);
        }

        dest.writeString(clientAppPackageName);
        dest.writeString(clientAppVersion);
    }

    /**
     * Copies every builder field. Where the builder left id, instance id, timestamp or offset at 0
     * or null, a value is generated instead.
     */
    PlayActivityEvent(@NonNull PlayActivityEventBuilder builder) {
        containerType = builder.containerType;
        containerAdamId = builder.containerAdamId;
        containerCloudAlbumId = builder.containerCloudAlbumId;

        playlistCloudId = builder.playlistCloudId;
        playlistGlobalId = builder.playlistGlobalId;
        playlistVersionHash = builder.playlistVersionHash;

        stationId = builder.stationId;
        stationHash = builder.stationHash;

        itemType = builder.itemType;
        itemMediaType = builder.itemMediaType;
        itemCloudId = builder.itemCloudId;
        itemPurchaseId = builder.itemPurchaseId;
        itemSubscriptionId = builder.itemSubscriptionId;
        itemLyricsId = builder.itemLyricsId;
        itemDuration = builder.itemDuration;
        itemStartPosition = builder.itemStartPosition;
        itemEndPosition = builder.itemEndPosition;

        eventType = builder.eventType;
        endReasonType = builder.endReasonType;
        eventReasonHintType = builder.eventReasonHintType;

        offline = builder.offline;
        subscriptionEnabled = builder.subscriptionEnabled;
        featureName = builder.featureName;
        storeFrontId = builder.storeFrontId;

        // unset values are generated here
        persistentId = builder.persistentId == 0 ? idGenerator.nextLong() : builder.persistentId;
        instanceId = builder.instanceId == null ? UUID.randomUUID() : builder.instanceId;
        // Milliseconds since the epoch at construction time when the builder left it at 0.
        timestamp = builder.timestamp == 0L ? System.currentTimeMillis() : builder.timestamp;
        // An explicit 0 is treated as unset and replaced. getRawOffset excludes daylight saving,
        // so a zone five hours west of GMT gives -18000000 in every season.
        timeZoneOffset = builder.timeZoneOffset == 0 ? TimeZone.getDefault().getRawOffset() : builder.timeZoneOffset;
        privateEnabled = builder.privateEnabled;
        containerName = builder.containerName;
        // The map and the payload array are stored by reference, so the event shares them with the
        // builder.
        extras = builder.extras;
        payload = builder.payload;

        clientAppPackageName = builder.clientAppPackageName;
        clientAppVersion = builder.clientAppVersion;
    }

    /**
     * Parcelable factory that lets getParcelableExtra rebuild events through the private Parcel
     * constructor.
     */
    public static final Creator<PlayActivityEvent> CREATOR = new Creator<PlayActivityEvent>() {
        @Override
        public PlayActivityEvent createFromParcel(Parcel in) {
            return new PlayActivityEvent(in);
        }

        @Override
        public PlayActivityEvent[] newArray(int size) {
            return new PlayActivityEvent[size];
        }
    };

    /**
     * Reads fields back in writeToParcel's order and skips the builder defaults, so the values
     * generated on the sending side are kept as they are.
     */
    private PlayActivityEvent(Parcel in) {
        containerType = in.readInt();
        containerAdamId = in.readLong();
        containerCloudAlbumId = in.readString();
        playlistCloudId = in.readLong();
        playlistGlobalId = in.readString();
        playlistVersionHash = in.readString();
        stationId = in.readString();
        stationHash = in.readString();
        itemType = in.readInt();
        itemMediaType = in.readInt();
        itemCloudId = in.readLong();
        itemPurchaseId = in.readLong();
        itemSubscriptionId = in.readLong();
        itemLyricsId = in.readString();
        itemDuration = in.readLong();
        itemStartPosition = in.readLong();
        itemEndPosition = in.readLong();
        eventType = in.readInt();
        endReasonType = in.readInt();
        eventReasonHintType = in.readInt();
        offline = in.readByte() != 0;
        subscriptionEnabled = in.readByte() != 0;
        featureName = in.readString();
        storeFrontId = in.readString();
        persistentId = in.readLong();
        // Java evaluates arguments left to right, so the first long read becomes the most
        // significant half, matching the write order.
        instanceId = new UUID(in.readLong(), in.readLong());
        timestamp = in.readLong();
        timeZoneOffset = in.readInt();
        privateEnabled = in.readInt() != 0;
        containerName = in.readString();
        // A raw HashMap because readMap fills an untyped map; the class loader resolves any
        // Parcelable values in it.
        Map m = new HashMap();
        in.readMap(m, PlayActivityEvent.class.getClassLoader());
        extras = m;
        int payloadLen = in.readInt();

        // A zero length means no array was written, so payload comes back null rather than empty.
        if (payloadLen != 0) {
            payload = new byte[payloadLen];
            in.readByteArray(payload);
        } else {
            payload = null;
        }

        clientAppPackageName = in.readString();
        clientAppVersion = in.readString();
    }
}
