/*
 * Mutable, chainable collector of fields for a PlayActivityEvent: each with-method sets one field
 * and returns the same builder. build hands the whole builder to the event constructor, which
 * reads the package-private fields directly. A field left at 0 or null counts as unset. For
 * persistentId, instanceId, timestamp and timeZoneOffset the event constructor then generates a
 * value, while other unset fields stay 0 or null in the event.
 */
package com.apple.android.music.playback.reporting;

import java.util.Map;
import java.util.UUID;

public final class PlayActivityEventBuilder {

    int containerType = 0;
    long containerAdamId;
    String containerCloudAlbumId;
    long playlistCloudId;
    String playlistGlobalId;
    String playlistVersionHash;
    String stationId;
    String stationHash;
    int itemType = 0;
    int itemMediaType = 0;
    long itemCloudId;
    long itemPurchaseId;
    long itemSubscriptionId;
    String itemLyricsId;
    long itemDuration;
    long itemStartPosition;
    long itemEndPosition;
    /**
     * Public, so code outside the package can set it directly without withEventType.
     */
    public int eventType = 0;
    int endReasonType = 0;
    int eventReasonHintType = 0;
    boolean offline;
    boolean subscriptionEnabled;
    String storeFrontId;
    String featureName;
    /**
     * 0 means unset and makes the event constructor generate an id, so no built event can carry id
     * 0.
     */
    long persistentId;
    /**
     * No with-method sets this; when left null, build gives the event a random UUID.
     */
    UUID instanceId;
    /**
     * 0 means unset; build then uses the current time in milliseconds.
     */
    long timestamp;
    /**
     * 0 means unset; build then uses the device time zone's raw offset.
     */
    int timeZoneOffset;
    boolean privateEnabled;
    String containerName;
    /**
     * Passed to the event by reference, so later changes to this map show up in an event already
     * built.
     */
    Map<?, ?> extras;
    /**
     * Also passed by reference; the event holds the same array, not a copy.
     */
    byte[] payload;

    String clientAppPackageName;
    String clientAppVersion;

    /**
     * Each call creates a new event. With persistentId left at 0, two calls yield different
     * generated ids, so the two events are not equal.
     */
    public PlayActivityEvent build() {
        return new PlayActivityEvent(this);
    }

    public PlayActivityEventBuilder withContainerType(int containerType) {
        this.containerType = containerType;
        return this;
    }

    public PlayActivityEventBuilder withContainerAdamId(long containerAdamId) {
        this.containerAdamId = containerAdamId;
        return this;
    }

    public PlayActivityEventBuilder withContainerCloudAlbumId(String containerCloudAlbumId) {
        this.containerCloudAlbumId = containerCloudAlbumId;
        return this;
    }

    public PlayActivityEventBuilder withPlaylistCloudId(long playlistCloudId) {
        this.playlistCloudId = playlistCloudId;
        return this;
    }

    public PlayActivityEventBuilder withPlaylistGlobalId(String playlistGlobalId) {
        this.playlistGlobalId = playlistGlobalId;
        return this;
    }

    public PlayActivityEventBuilder withPlaylistVersionHash(String playlistVersionHash) {
        this.playlistVersionHash = playlistVersionHash;
        return this;
    }

    public PlayActivityEventBuilder withStationId(String stationId) {
        this.stationId = stationId;
        return this;
    }

    public PlayActivityEventBuilder withStationHash(String stationHash) {
        this.stationHash = stationHash;
        return this;
    }

    public PlayActivityEventBuilder withItemType(int itemType) {
        this.itemType = itemType;
        return this;
    }

    public PlayActivityEventBuilder withItemMediaType(int itemMediaType) {
        this.itemMediaType = itemMediaType;
        return this;
    }

    public PlayActivityEventBuilder withItemCloudId(long itemCloudId) {
        this.itemCloudId = itemCloudId;
        return this;
    }

    public PlayActivityEventBuilder withItemPurchaseId(long itemPurchaseId) {
        this.itemPurchaseId = itemPurchaseId;
        return this;
    }

    public PlayActivityEventBuilder withItemSubscriptionId(long itemSubscriptionId) {
        this.itemSubscriptionId = itemSubscriptionId;
        return this;
    }

    public PlayActivityEventBuilder withItemLyricsId(String itemLyricsId) {
        this.itemLyricsId = itemLyricsId;
        return this;
    }

    public PlayActivityEventBuilder withItemDuration(long itemDuration) {
        this.itemDuration = itemDuration;
        return this;
    }

    /**
     * Should always be non-negative
     */
    public PlayActivityEventBuilder withItemStartPosition(long itemStartPosition) {
        // Negative starts are clamped to 0, so -250 becomes 0 while 1200 stays 1200.
        this.itemStartPosition = itemStartPosition < 0 ? 0 : itemStartPosition;
        return this;
    }

    public PlayActivityEventBuilder withItemEndPosition(long itemEndPosition) {
        this.itemEndPosition = itemEndPosition;
        return this;
    }

    public PlayActivityEventBuilder withEventType(int eventType) {
        this.eventType = eventType;
        return this;
    }

    public PlayActivityEventBuilder withEndReasonType(int endReasonType) {
        this.endReasonType = endReasonType;
        return this;
    }

    public PlayActivityEventBuilder withEventReasonHintType(int eventReasonHintType) {
        this.eventReasonHintType = eventReasonHintType;
        return this;
    }

    public PlayActivityEventBuilder withOffline(boolean offline) {
        this.offline = offline;
        return this;
    }

    public PlayActivityEventBuilder withSubscriptionEnabled(boolean subscriptionEnabled) {
        this.subscriptionEnabled = subscriptionEnabled;
        return this;
    }

    public PlayActivityEventBuilder withFeatureName(String featureName) {
        this.featureName = featureName;
        return this;
    }

    public PlayActivityEventBuilder withStoreFrontId(String storeFrontId) {
        this.storeFrontId = storeFrontId;
        return this;
    }

    /**
     * Passing 0 leaves the id to be generated at build.
     */
    public PlayActivityEventBuilder withPersistentId(long persistentId) {
        this.persistentId = persistentId;
        return this;
    }

    /**
     * Passing 0 makes build use the current time.
     */
    public PlayActivityEventBuilder withTimestamp(long timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    /**
     * An explicit 0 cannot be told apart from unset, so build replaces it with the device's raw
     * offset.
     */
    public PlayActivityEventBuilder withTimeZoneOffset(int timeZoneOffset) {
        this.timeZoneOffset = timeZoneOffset;
        return this;
    }

    public PlayActivityEventBuilder withPrivateEnabled(boolean privateEnabled) {
        this.privateEnabled = privateEnabled;
        return this;
    }

    public PlayActivityEventBuilder withContainerName(String containerName) {
        this.containerName = containerName;
        return this;
    }

    /**
     * Keys and values must be types a Parcel can write, since the event parcels the map with
     * writeMap.
     */
    public PlayActivityEventBuilder withExtras(Map<?, ?> extras) {
        this.extras = extras;
        return this;
    }

    /**
     * A null or empty payload is parceled as length 0 and arrives as null on the other side.
     */
    public PlayActivityEventBuilder withPayload(byte[] payload) {
        this.payload = payload;
        return this;
    }

    public PlayActivityEventBuilder withClientAppPackageName(String clientAppPackageName) {
        this.clientAppPackageName = clientAppPackageName;
        return this;
    }

    public PlayActivityEventBuilder withClientAppVersion(String clientAppVersion) {
        this.clientAppVersion = clientAppVersion;
        return this;
    }
}
