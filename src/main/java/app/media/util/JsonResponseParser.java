/*
 * Reads a UTF-8 JSON object from a stream and uses only its top-level "data" member, skipping
 * every other member. parseItemMap turns the "data" array into catalog responses keyed by content
 * id, and readFirstIdFrom returns one "id" taken from that array.
 */
package app.media.util;

import android.util.JsonReader;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.Map;

import app.media.model.CatalogJsonParser;
import app.media.model.CatalogResponse;

public final class JsonResponseParser {

  /**
   * Elements are keyed by getContentId(); a repeated id keeps the later element.
   */
  private static Map<String, CatalogResponse> parseItems(JsonReader json) throws IOException {
    Map<String, CatalogResponse> responseMap = new androidx.collection.ArrayMap<>();
    json.beginArray();
    while (json.hasNext()) {
      CatalogResponse response = CatalogJsonParser.parseItemResponse(json);
      responseMap.put(response.getContentId(), response);
    }
    json.endArray();
    return responseMap;
  }

  public static Map<String, CatalogResponse> parseItemMap(@NonNull InputStream in)
      throws IOException {
    JsonReader json = new JsonReader(new InputStreamReader(in, "UTF-8"));
    // If the object has no "data" member, this empty map is what is returned, and it cannot be
    // modified.
    Map<String, CatalogResponse> responseMap = Collections.emptyMap();
    json.beginObject();
    while (json.hasNext()) {
      String name = json.nextName();
      if ("data".equals(name)) {
        responseMap = parseItems(json);
      } else {
        json.skipValue();
      }
    }
    json.endObject();
    return responseMap;
  }

  /**
   * Returns null when the object has no "id" member; if "id" appears twice, the last one wins.
   */
  private static String readId(JsonReader json) throws IOException {
    String id = null;

    json.beginObject();
    while (json.hasNext()) {
      String name = json.nextName();
      if ("id".equals(name)) {
        id = json.nextString();
      } else {
        json.skipValue();
      }
    }
    json.endObject();

    return id;
  }

  private static String readFirstId(JsonReader json) throws IOException {
    String id = null;

    json.beginArray();
    while (json.hasNext()) {
      // id stays null until an element gives an "id", so an object without one lets the next
      // element be read. After that, elements are skipped so endArray finds the array's end.
      if (id == null) {
        id = readId(json);
      } else {
        json.skipValue();
      }
    }
    json.endArray();

    return id;
  }

  public static String readFirstIdFrom(@NonNull InputStream in) throws IOException {
    JsonReader json = new JsonReader(new InputStreamReader(in, "UTF-8"));
    String id = null;
    json.beginObject();
    while (json.hasNext()) {
      String name = json.nextName();
      // If "data" appears twice, the later array decides the result.
      if ("data".equals(name)) {
        id = readFirstId(json);
      } else {
        json.skipValue();
      }
    }
    json.endObject();
    return id;
  }
}
