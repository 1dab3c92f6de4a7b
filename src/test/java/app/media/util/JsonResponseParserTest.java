/*
 * Feeds a two-song catalog reply through JsonResponseParser.parseItemMap and checks the
 * CatalogItem built from each entry. The map is keyed by each entry's id, and each value's item
 * list starts with that entry's item. The first song carries every optional attribute; the second
 * has no artwork, contentRating or playParams. The pair therefore shows both the filled values and
 * the defaults.
 */
package app.media.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.media.model.CatalogItem;
import app.media.model.CatalogResponse;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class JsonResponseParserTest {

  @Test
  public void catalogReplyGivesTheQueueItems() throws Exception {
    String json = "{\"data\":["
        + "{\"id\":\"101\",\"type\":\"songs\",\"attributes\":{\"name\":\"First Light\","
        + "\"artistName\":\"The Testers\",\"durationInMillis\":4000,\"contentRating\":\"explicit\","
        + "\"artwork\":{\"url\":\"http://127.0.0.1/art/101.png\"},\"playParams\":{\"id\":\"101\"}}},"
        + "{\"id\":\"102\",\"type\":\"songs\",\"attributes\":{\"name\":\"Second Wind\","
        + "\"artistName\":\"Mock Band\",\"durationInMillis\":3000}}],\"meta\":{}}";

    // The parser reads a stream, so the JSON is given as UTF-8 bytes. The empty meta object
    // alongside data does not disturb parsing.
    Map<String, CatalogResponse> map = JsonResponseParser.parseItemMap(
        new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));

    assertEquals(2, map.size());
    CatalogItem first = map.get("101").getItems().get(0);
    assertEquals("101", first.getId());
    assertEquals("First Light", first.getTitle());
    assertEquals("The Testers", first.getArtistName());
    assertEquals(4000, first.getDuration());
    assertEquals("http://127.0.0.1/art/101.png", first.getArtworkUrl());
    // Only the first entry has contentRating "explicit" and playParams, and only it is explicit
    // and streamable. The second entry, lacking both, is neither.
    assertTrue(first.isExplicit());
    assertTrue(first.isStreamable());
    assertEquals(1, first.getTrackType());

    CatalogItem second = map.get("102").getItems().get(0);
    assertEquals("Second Wind", second.getTitle());
    assertEquals(3000, second.getDuration());
    // The second entry has no artwork object, which gives a null URL rather than an empty one.
    assertNull(second.getArtworkUrl());
    assertFalse(second.isExplicit());
    assertFalse(second.isStreamable());
  }
}
