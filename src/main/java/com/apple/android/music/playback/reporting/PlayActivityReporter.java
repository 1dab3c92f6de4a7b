/*
 * Keeps play activity events in a ReportingDatabase and uploads them in batches. recordEvent
 * stores any non-null event, and isReportable is a separate check that the store path never calls.
 * sendPendingEvents reads every stored event and serializes them through buildPayload into one
 * gzip-compressed JSON object. That object holds a data array of one writeEvent object per event,
 * and it is POSTed with the environment's tokens. The store is cleared only when the server
 * answers 200, and close releases it.
 */
package com.apple.android.music.playback.reporting;

import android.util.Base64;
import android.util.JsonWriter;

import app.weldetro.PlaybackEnvironment;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

final class PlayActivityReporter {
    private final PlaybackEnvironment environment;
    /**
     * Created by the constructor and owned by this reporter; close() is the only place it is
     * released.
     */
    private final ReportingDatabase eventStore;

    PlayActivityReporter(PlaybackEnvironment environment) {
        this.environment = environment;
        this.eventStore = new ReportingDatabase(environment);
    }

    /**
     * A fixed delay of 90,000 ms, that is 90 seconds; nothing in this class reads it.
     */
    long getSendDelayMillis() {
        return 90000;
    }

    /**
     * Event type 1 is always reportable. Type 0 is reportable only when endReasonType is 3. Any
     * other type never is.
     */
    boolean isReportable(PlayActivityEvent playbackActivityEvent) {
        boolean z = false;
        if (playbackActivityEvent.eventType == 1) {
            return true;
        }
        if (playbackActivityEvent.eventType != 0) {
            return false;
        }
        if (playbackActivityEvent.endReasonType == 3) {
            z = true;
        }
        return z;
    }

    /**
     * An empty or null read returns before any network work. Stored events are kept unless the
     * upload gets a 200, so a failed or rejected batch is still in the store for the next call.
     */
    void sendPendingEvents() {
        List<PlayActivityEvent> events = eventStore.readEvents();
        if (events == null || events.isEmpty()) {
            return;
        }
        String.format("Sending %d play activity events", events.size());

        OutputStream httpStream = null;
        HttpURLConnection conn = null;
        try {
            // Build the JSON payload and write to HTTP output stream.
            byte[] payload = buildPayload(events, this.environment);
            // The default endpoint is passed through PlaybackEnvironment.serviceUrl, and the
            // string it returns is the address actually used.
            URL connectionURL = new URL(PlaybackEnvironment.serviceUrl("https://universal-activity-service.itunes.apple.com/play"));
            conn = (HttpURLConnection) connectionURL.openConnection();
            conn.setRequestMethod("POST");
            // Connect and read each time out after 10 seconds; a timeout surfaces as an exception
            // and is swallowed below, leaving the events stored.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("User-Agent", this.environment.getBuildVersion());
            conn.setRequestProperty("Content-Type", "application/json");
            // Declares the gzip layer that buildPayload applies, so the server must decompress
            // before parsing the JSON.
            conn.setRequestProperty("Content-Encoding", "gzip");
            conn.addRequestProperty("Authorization", "Bearer " + this.environment.getDeveloperToken());
            conn.addRequestProperty("X-Apple-Music-User-Token", this.environment.getUserToken());
            conn.setDoOutput(true);
            conn.setDoInput(true);
            // Sends a Content-Length equal to the compressed size; writing a different number of
            // bytes makes the stream throw.
            conn.setFixedLengthStreamingMode(payload.length);
            httpStream = conn.getOutputStream();
            httpStream.write(payload);
            httpStream.close();

            // Clear the database only if our upload was accepted.
            int responseCode = conn.getResponseCode();
            // Only exactly 200 clears the store; any other status, including other 2xx codes,
            // keeps the batch.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                eventStore.clearEvents();
            }
        } catch (Exception e) {
            // Failed uploads are ignored.
        } finally {
            // Close the HTTP stream.
            if (httpStream != null) {
                try {
                    httpStream.close();
                } catch (IOException e) {
                }
            }

            // Close the HTTP connection.
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Input a list of PlayActivityEvent to generate a JSON
     *
     * @param events list of PlayActivityEvent hold on device storage
     * @return gzip-compressed JSON bytes
     */
    private static byte[] buildPayload(List<PlayActivityEvent> events, PlaybackEnvironment environment) throws IOException {
        // Writers are stacked as JsonWriter, UTF-8 OutputStreamWriter, BufferedOutputStream, gzip,
        // then the in-memory array, so the JSON is compressed as it is written.
        final ByteArrayOutputStream os = new ByteArrayOutputStream();
        GZIPOutputStream gzipOs = new GZIPOutputStream(os);
        final JsonWriter jsonWriter = new JsonWriter(
                new OutputStreamWriter(new BufferedOutputStream(gzipOs), "UTF-8"));
        // Top-level shape is an object with client_id, event_type and a data array holding one
        // object per event, in list order.
        jsonWriter.beginObject();
        jsonWriter.name("client_id").value("ANDROID");
        jsonWriter.name("event_type").value("SDK_PLAY");
        jsonWriter.name("data");
        jsonWriter.beginArray();
        for (PlayActivityEvent event : events) {
            writeEvent(jsonWriter, event, environment);
        }
        jsonWriter.endArray();
        jsonWriter.endObject();
        // Flushing pushes characters held by the writer and the buffered stream into the gzip
        // stream; without it finish() would compress an incomplete document.
        jsonWriter.flush();
        // finish() writes the gzip trailer into the array; the close below leaves a
        // ByteArrayOutputStream readable, so toByteArray returns the whole body.
        gzipOs.finish();
        jsonWriter.close();
        return os.toByteArray();
    }

    /**
     * Type 1 writes a reason hint but no end position or reason. Every other type writes those
     * two but no hint.
     */
    private static void writeEvent(JsonWriter writer, PlayActivityEvent event, PlaybackEnvironment environment)
            throws IOException {
        writer.beginObject();
        writer.name("event-type").value((long) event.eventType);
        writer.name("ids");
        writeIds(writer, event);
        // container-ids appears only for a non-zero containerType, while container-type below is
        // always written, so type 0 yields a container-type of 0 with no ids object.
        if (event.containerType != 0) {
            writer.name("container-ids");
            writeContainerIds(writer, event);
        }
        if (event.eventType == 1) {
            writer.name("event-reason-hint-type").value((long) event.eventReasonHintType);
        }
        writer.name("container-type").value(event.containerType);
        // device-name is always empty, and source-type and sb-enabled below are likewise
        // constants.
        writer.name("device-name").value("");
        if (event.itemDuration > 0) {
            writer.name("media-duration-in-milliseconds").value(event.itemDuration);
        }
        if (event.eventType != 1) {
            writer.name("end-position-in-milliseconds").value(event.itemEndPosition);
            writer.name("end-reason-type").value((long) event.endReasonType);
        }
        writer.name("feature-name").value(event.featureName);
        writer.name("media-type").value(event.itemMediaType);
        // Computed when the payload is built, not when the event was recorded, so it grows while
        // an event waits in the store; a timestamp 5,000 ms before serialization gives 5000.
        writer.name("milliseconds-since-play").value(System.currentTimeMillis() - event.timestamp);
        writer.name("offline").value(event.offline);
        writer.name("source-type").value(0L);
        writer.name("start-position-in-milliseconds").value(event.itemStartPosition);
        writer.name("type").value(event.itemType);
        // Treats timeZoneOffset as milliseconds and sends seconds; an offset of 3,600,000 becomes
        // 3600.
        writer.name("utc-offset-in-seconds").value(event.timeZoneOffset / 1000);
        writer.name("sb-enabled").value(true);
        writer.name("persistent-id").value(event.instanceId.toString());
        if (event.containerName != null) {
            writer.name("reco-data").value(event.containerName);
        }
        if (!(event.extras == null || event.extras.isEmpty())) {
            writer.name("track-info");
            writeTrackInfo(writer, event);
        }
        if (event.payload != null) {
            // Flag 0 is Base64.DEFAULT, which pads and inserts line breaks into long output.
            writer.name("timed-metadata").value(Base64.encodeToString(event.payload, 0));
        }
        writer.name("build-version").value(environment.getBuildVersion());
        writer.name("private-enabled").value(event.privateEnabled);
        writer.name("bundle-id").value(event.clientAppPackageName);
        writer.name("bundle-version").value(event.clientAppVersion);
        writer.name("developer-token").value(environment.getDeveloperToken());
        writer.name("user-token").value(environment.getUserToken());
        writer.endObject();
    }

    /**
     * Fills one object according to containerType 1 to 5; any other non-zero type leaves it as an
     * empty object.
     */
    private static void writeContainerIds(JsonWriter writer, PlayActivityEvent event) throws IOException {
        writer.beginObject();
        switch (event.containerType) {
            case 1:
                writer.name("station-id").value(event.stationId);
                if (event.stationHash != null) {
                    writer.name("station-hash").value(event.stationHash);
                    break;
                }
                break;
            case 2:
                // The cloud playlist id wins when non-zero; with playlistCloudId 0 the global id
                // is written instead, whatever value it holds.
                if (event.playlistCloudId != 0) {
                    writer.name("cloud-playlist-id").value(event.playlistCloudId);
                } else {
                    writer.name("global-playlist-id").value(event.playlistGlobalId);
                }
                if (event.playlistVersionHash != null && !event.playlistVersionHash.isEmpty()) {
                    writer.name("playlist-version-hash").value(event.playlistVersionHash);
                    break;
                }
                break;
            case 3:
                if (event.containerAdamId != 0) {
                    writer.name("album-adam-id").value(event.containerAdamId);
                }
                if (event.containerCloudAlbumId != null) {
                    writer.name("cloud-album-id").value(event.containerCloudAlbumId);
                    break;
                }
                break;
            case 4:
                writer.name("artist-adam-id").value(event.containerAdamId);
                break;
            case 5:
                writer.name("season-id").value(event.containerAdamId);
                break;
        }
        writer.endObject();
    }

    /**
     * Exactly one of three branches runs. containerType 1 sends only radio-adam-id, overriding
     * itemType, and itemType 8 sends only auc-adam-id. Every other event sends up to four keys;
     * containerType 1 with itemType 11, for example, writes only radio-adam-id.
     */
    private static void writeIds(JsonWriter writer, PlayActivityEvent event) throws IOException {
        final Long adamId = event.itemSubscriptionId;
        final Long cloudId = event.itemCloudId;
        writer.beginObject();
        if (event.containerType == 1) {
            writer.name("radio-adam-id").value(adamId);
        } else if (event.itemType == 8) {
            writer.name("auc-adam-id").value(adamId);
        } else {
            // Item type 11 writes show-adam-id even when the id is 0, and a non-zero id is then
            // sent again as subscription-adam-id.
            if (event.itemType == 11) {
                writer.name("show-adam-id").value(adamId);
            }
            if (event.itemPurchaseId != 0) {
                writer.name("purchased-adam-id").value(event.itemPurchaseId);
            }
            if (adamId.longValue() != 0) {
                writer.name("subscription-adam-id").value(adamId);
            }
            if (cloudId.longValue() != 0) {
                writer.name("cloud-id").value(cloudId);
            }
        }
        writer.endObject();
    }

    /**
     * Keys are written with toString() in the map's iteration order. Values that are not null,
     * String, Number or Boolean, such as nested maps or lists, are sent as JSON null rather than
     * failing.
     */
    private static void writeTrackInfo(JsonWriter writer, PlayActivityEvent event) throws IOException {
        final Map<?, ?> extras = event.extras;
        writer.beginObject();

        for (final Object key : extras.keySet()) {
            writer.name(key.toString());
            final Object value = extras.get(key);

            if (value == null) {
                writer.nullValue();
            } else if (value instanceof String) {
                writer.value((String) value);
            } else if (value instanceof Number) {
                writer.value((Number) value);
            } else if (value instanceof Boolean) {
                writer.value(((Boolean) value).booleanValue());
            } else {
                writer.nullValue();
            }
        }
        writer.endObject();
    }

    /**
     * Any non-null event is inserted and isReportable is not consulted, so any filtering happens
     * outside this method.
     */
    void recordEvent(PlayActivityEvent event) {
        if (event == null) {
            return;
        }
        String.format("Recording play activity event: %s", event);
        this.eventStore.insertEvent(event);
    }

    void close() {
        this.eventStore.close();
    }
}
