/*
 * Turns one catalog resource JSON object into a CatalogResponse by streaming through it with an
 * android.util.JsonReader. parseItemResponse reads the top-level id and type, hands the attributes
 * object to parseAttributes and the relationships object to parseRelationships, and these fill one
 * top-level CatalogItem with album and artist ids while nested tracks are collected by
 * parseTrackData and parseTrackList. Each helper consumes the whole value it was positioned on and
 * skips unknown keys, so the reader stays aligned for its caller. The type string decides the
 * result: the single item, or the nested track list, where album tracks are given the album's ids,
 * track count and artist name.
 */
package app.media.model;

import android.util.JsonReader;
import android.util.JsonToken;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CatalogJsonParser {
  /**
   * Pattern yyyy-MM-dd with Locale.US, so parsing does not depend on the device locale.
   */
  private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

  // Keeps the first non-empty genre name.
  private static void parseGenreNames(JsonReader jsonReader, CatalogItem item) throws IOException {
    // A JSON null clears the field. Otherwise reading continues until a non-null, non-empty name
    // is held, and the rest are skipped: for [null, "", "Pop", "Rock"] the reads give null, "",
    // then "Pop", and "Rock" is skipped. If nothing qualifies, the last value read stays, so [""]
    // stores "" and [] stores null.
    String genre = null;
    if (jsonReader.peek() == JsonToken.NULL) {
      jsonReader.nextNull();
    } else {
      jsonReader.beginArray();
      while (jsonReader.hasNext()) {
        if (genre == null || genre.isEmpty()) {
          genre = nextStringOrNull(jsonReader);
        } else {
          jsonReader.skipValue();
        }
      }
      jsonReader.endArray();
    }
    item.genreNames = genre;
  }

  /**
   * Walks every object in the data array and keeps the first non-null "id"; later ids and all
   * other keys are skipped so the array is fully consumed. An empty array sets artistId to null.
   * Expects an array here, not a JSON null.
   */
  private static void parseArtistData(JsonReader jsonReader, CatalogItem item) throws IOException {
    String attrId = null;
    jsonReader.beginArray();
    while (jsonReader.hasNext()) {
      jsonReader.beginObject();
      while (jsonReader.hasNext()) {
        String name = jsonReader.nextName();
        if ("id".equals(name) && attrId == null) {
          attrId = nextStringOrNull(jsonReader);
        } else {
          jsonReader.skipValue();
        }
      }
      jsonReader.endObject();
    }
    jsonReader.endArray();
    item.artistId = attrId;
  }

  /**
   * Consumes the artists relationship object and parses only its "data" array.
   */
  private static void parseArtistRelationship(JsonReader jsonReader, CatalogItem item)
      throws IOException {
    jsonReader.beginObject();
    while (jsonReader.hasNext()) {
      String name = jsonReader.nextName();
      if ("data".equals(name)) {
        parseArtistData(jsonReader, item);
      } else {
        jsonReader.skipValue();
      }
    }
    jsonReader.endObject();
  }

  /**
   * Maps the item type string to CatalogItem.type: "songs" is 1, "music-videos" is 2, and anything
   * else, null included, is 0.
   */
  private static int mediaKindOf(String s) {
    int n = 0;
    if ("songs".equals(s)) {
      n = 1;
    } else if ("music-videos".equals(s)) {
      n = 2;
    }
    return n;
  }

  /**
   * Returns null for a null or empty string and for text SimpleDateFormat rejects, so a bad date
   * never aborts the parse.
   */
  private static Date parseReleaseDate(JsonReader jsonReader) throws IOException {
    Date date;
    String text = nextStringOrNull(jsonReader);
    if (text == null || text.isEmpty()) {
      date = null;
    } else {
      try {
        date = DATE_FORMAT.parse(text);
      } catch (ParseException ignored) {
        date = null;
      }
    }
    return date;
  }

  /**
   * A JSON null artwork, or an object without "url", leaves artworkUrl null; if "url" appears
   * twice the last one wins.
   */
  private static void parseArtwork(JsonReader jsonReader, CatalogItem item) throws IOException {
    String attrArtwork = null;
    if (jsonReader.peek() == JsonToken.NULL) {
      jsonReader.nextNull();
    } else {
      jsonReader.beginObject();
      while (jsonReader.hasNext()) {
        String name = jsonReader.nextName();
        if ("url".equals(name)) {
          attrArtwork = nextStringOrNull(jsonReader);
        } else {
          jsonReader.skipValue();
        }
      }
      jsonReader.endObject();
    }
    item.artworkUrl = attrArtwork;
  }

  /**
   * Consumes a JSON null and returns null where nextString alone would throw on the null token.
   * Numbers come back as their text, as nextString allows.
   */
  private static String nextStringOrNull(JsonReader jsonReader) throws IOException {
    String value;
    if (jsonReader.peek() == JsonToken.NULL) {
      jsonReader.nextNull();
      value = null;
    } else {
      value = jsonReader.nextString();
    }
    return value;
  }

  /**
   * Only the presence of an "id" key matters: hasPlayParams becomes true whatever its value, and
   * every value is skipped. Nothing here sets it back to false. Expects an object, unlike artwork
   * and genreNames, which also accept null.
   */
  private static void parsePlayParams(JsonReader jsonReader, CatalogItem item) throws IOException {
    jsonReader.beginObject();
    while (jsonReader.hasNext()) {
      String name = jsonReader.nextName();
      if ("id".equals(name)) {
        item.hasPlayParams = true;
        jsonReader.skipValue();
      } else {
        jsonReader.skipValue();
      }
    }
    jsonReader.endObject();
  }

  /**
   * Same shape as parseArtistData: the first non-null "id" across the albums data array becomes
   * albumId, and an empty array sets it to null.
   */
  private static void parseAlbumData(JsonReader jsonReader, CatalogItem item) throws IOException {
    String catalogId = null;
    jsonReader.beginArray();
    while (jsonReader.hasNext()) {
      jsonReader.beginObject();
      while (jsonReader.hasNext()) {
        String name = jsonReader.nextName();
        if ("id".equals(name) && catalogId == null) {
          catalogId = nextStringOrNull(jsonReader);
        } else {
          jsonReader.skipValue();
        }
      }
      jsonReader.endObject();
    }
    jsonReader.endArray();
    item.albumId = catalogId;
  }

  /**
   * Consumes the tracks relationship object; only its "data" array is parsed, appending to the
   * shared itemList.
   */
  private static void parseTrackData(JsonReader jsonReader, List<CatalogItem> itemList)
      throws IOException {
    jsonReader.beginObject();
    while (jsonReader.hasNext()) {
      String name = jsonReader.nextName();
      if ("data".equals(name)) {
        parseTrackList(jsonReader, itemList);
      } else {
        jsonReader.skipValue();
      }
    }
    jsonReader.endObject();
  }

  /**
   * Copies known keys into the item and skips the rest, so added server keys do no harm. Number
   * fields use nextInt and nextLong, which also accept numeric strings, while string fields go
   * through nextStringOrNull.
   */
  private static void parseAttributes(JsonReader jsonReader, CatalogItem item) throws IOException {
    jsonReader.beginObject();
    while (jsonReader.hasNext()) {
      String name = jsonReader.nextName();
      if ("artwork".equals(name)) {
        parseArtwork(jsonReader, item);
      } else if ("artistName".equals(name)) {
        item.artistName = nextStringOrNull(jsonReader);
      } else if ("url".equals(name)) {
        item.url = nextStringOrNull(jsonReader);
      } else if ("discNumber".equals(name)) {
        item.discNumber = jsonReader.nextInt();
      } else if ("genreNames".equals(name)) {
        parseGenreNames(jsonReader, item);
      } else if ("durationInMillis".equals(name)) {
        item.durationMillis = jsonReader.nextLong();
      } else if ("releaseDate".equals(name)) {
        item.releaseDate = parseReleaseDate(jsonReader);
      } else if ("name".equals(name)) {
        item.name = nextStringOrNull(jsonReader);
      } else if ("albumName".equals(name)) {
        item.albumName = nextStringOrNull(jsonReader);
      } else if ("playParams".equals(name)) {
        parsePlayParams(jsonReader, item);
      } else if ("trackNumber".equals(name)) {
        item.trackNumber = jsonReader.nextInt();
      } else if ("trackCount".equals(name)) {
        item.trackCount = jsonReader.nextInt();
      } else if ("composerName".equals(name)) {
        item.composerName = nextStringOrNull(jsonReader);
      } else if ("contentRating".equals(name)) {
        // "explicit" becomes 500; any other value, including null or an unknown string, becomes
        // 100.
        String nextString = nextStringOrNull(jsonReader);
        if ("explicit".equals(nextString)) {
          item.contentRating = 500;
        } else {
          item.contentRating = 100;
        }
      } else {
        jsonReader.skipValue();
      }
    }
    jsonReader.endObject();
  }

  /**
   * Albums and artists fill ids on the top-level item, while tracks append to itemList, which
   * parseItemResponse returns only when the type is albums or playlists.
   */
  private static void parseRelationships(JsonReader jsonReader, CatalogItem item,
      List<CatalogItem> itemList) throws IOException {
    jsonReader.beginObject();
    while (jsonReader.hasNext()) {
      String name = jsonReader.nextName();
      if ("albums".equals(name)) {
        parseAlbumRelationship(jsonReader, item);
      } else if ("artists".equals(name)) {
        parseArtistRelationship(jsonReader, item);
      } else if ("tracks".equals(name)) {
        parseTrackData(jsonReader, itemList);
      } else {
        jsonReader.skipValue();
      }
    }
    jsonReader.endObject();
  }

  private static void parseAlbumRelationship(JsonReader jsonReader, CatalogItem item)
      throws IOException {
    jsonReader.beginObject();
    while (jsonReader.hasNext()) {
      String name = jsonReader.nextName();
      if ("data".equals(name)) {
        parseAlbumData(jsonReader, item);
      } else {
        jsonReader.skipValue();
      }
    }
    jsonReader.endObject();
  }

  /**
   * The reader must be positioned at the resource's value.
   */
  public static CatalogResponse parseItemResponse(@NonNull JsonReader jsonReader)
      throws IOException {
    // A JSON null, array or other non-object gives an empty kind-0 response with a null id, and
    // the token is left unconsumed.
    if (jsonReader.peek() != JsonToken.BEGIN_OBJECT) {
      return new CatalogResponse(0, null, Collections.emptyList());
    }
    CatalogItem item = new CatalogItem();
    List<CatalogItem> itemList = new ArrayList<CatalogItem>();
    jsonReader.beginObject();
    // Stays 0 unless a "type" key names albums or playlists; with repeated "type" keys the last
    // one decides.
    int resourceKind = 0;
    while (jsonReader.hasNext()) {
      String name = jsonReader.nextName();
      if ("id".equals(name)) {
        item.id = nextStringOrNull(jsonReader);
      } else if ("type".equals(name)) {
        String typeStr = nextStringOrNull(jsonReader);
        item.type = mediaKindOf(typeStr);
        resourceKind = parseResourceKind(typeStr);
      } else if ("attributes".equals(name)) {
        parseAttributes(jsonReader, item);
      } else if ("relationships".equals(name)) {
        parseRelationships(jsonReader, item, itemList);
      } else {
        jsonReader.skipValue();
      }
    }
    jsonReader.endObject();
    CatalogResponse response;
    // Kind 0 returns the top-level item alone; any tracks collected from relationships are
    // dropped.
    if (resourceKind == 0) {
      response = new CatalogResponse(0, item.id, Collections.singletonList(item));
    } else {
      // The copy runs after the whole object is read, so it works whether relationships come
      // before or after attributes. An album with id "a1" and trackCount 12 gives each track
      // albumId "a1" and trackCount 12, and its artistName becomes each track's albumArtistName.
      // Kind 2 returns the tracks unchanged.
      if (resourceKind == 1) {
        // Album tracks inherit the album's data.
        for (CatalogItem trackItem : itemList) {
          trackItem.albumId = item.id;
          trackItem.artistId = item.artistId;
          trackItem.trackCount = item.trackCount;
          trackItem.albumArtistName = item.artistName;
        }
      }

      response = new CatalogResponse(resourceKind, item.id, itemList);
    }
    return response;
  }

  /**
   * Builds one CatalogItem per array element from its id, type and attributes; a track's own
   * relationships are skipped.
   */
  private static void parseTrackList(JsonReader jsonReader, List<CatalogItem> itemList)
      throws IOException {
    jsonReader.beginArray();
    while (jsonReader.hasNext()) {
      CatalogItem item = new CatalogItem();
      jsonReader.beginObject();
      while (jsonReader.hasNext()) {
        String name = jsonReader.nextName();
        if ("id".equals(name)) {
          item.id = nextStringOrNull(jsonReader);
        } else if ("type".equals(name)) {
          String type = nextStringOrNull(jsonReader);
          item.type = mediaKindOf(type);
        } else if ("attributes".equals(name)) {
          parseAttributes(jsonReader, item);
        } else {
          jsonReader.skipValue();
        }
      }
      jsonReader.endObject();
      // Only songs and music videos are kept: an element whose type is missing or different maps
      // to 0 and is dropped after being fully consumed.
      if (item.type != 0) {
        itemList.add(item);
      }
    }
    jsonReader.endArray();
  }

  /**
   * Maps the top-level type to the response kind: "albums" is 1, "playlists" is 2, anything else
   * 0, which parseItemResponse treats as a single item.
   */
  private static int parseResourceKind(String typeStr) {
    int n = 0;
    if ("albums".equals(typeStr)) {
      n = 1;
    } else if ("playlists".equals(typeStr)) {
      n = 2;
    }
    return n;
  }
}
