/*
 * Parses an XML property list into one flat map of string keys to typed values, then reads them
 * back through typed getters. parse walks start tags in order: a "key" tag sets the current key,
 * and any other tag is decoded by readValue and stored under that key. Nested keys land in the
 * same map. Each getter returns the default when the key is absent, maps to null, or holds another
 * type.
 */
package app.media.util;

import android.util.Base64;
import android.util.Xml;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class PropertyList {

  /**
   * Keys are unique; a later value for the same key replaces the earlier one.
   */
  private final androidx.collection.ArrayMap<String, Object> values = new androidx.collection.ArrayMap<>();

  /**
   * Unknown tags, arrays of any type other than byte, and numbers, chars and byte arrays that fail
   * to parse all give null. For text types nextText moves to the end tag; true, false and null
   * leave that to the caller's next().
   */
  private static Object readValue(XmlPullParser parser) throws XmlPullParserException, IOException {
    String name = parser.getName();
    try {
      if ("byte".equals(name)) {
        return Byte.parseByte(parser.nextText());
      } else if ("char".equals(name)) {
        return parser.nextText().charAt(0);
      } else if ("false".equals(name)) {
        return Boolean.FALSE;
      } else if ("float".equals(name)) {
        return Float.parseFloat(parser.nextText());
      } else if ("int".equals(name)) {
        return Integer.parseInt(parser.nextText());
      } else if ("long".equals(name)) {
        return Long.parseLong(parser.nextText());
      } else if ("null".equals(name)) {
        return null;
      } else if ("string".equals(name)) {
        return parser.nextText();
      } else if ("true".equals(name)) {
        return Boolean.TRUE;
      } else if ("array".equals(name)) {
        // A missing type attribute, or any type but "byte", falls through to null.
        if ("byte".equals(parser.getAttributeValue(null, "type"))) {
          return Base64.decode(parser.nextText(), Base64.NO_WRAP | Base64.NO_PADDING);
        }
      }
    } catch (IllegalArgumentException | IndexOutOfBoundsException | NullPointerException e) {
    }
    return null;
  }

  public static PropertyList parse(@NonNull InputStream in) throws IOException {
    PropertyList plist = new PropertyList();
    try {
      XmlPullParser parser = Xml.newPullParser();
      // With namespaces off, getName gives the raw tag name, including any prefix.
      parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
      parser.setInput(in, "UTF-8");
      int event = parser.getEventType();
      String key = null;
      while (event != XmlPullParser.END_DOCUMENT) {
        switch (event) {
          case XmlPullParser.START_TAG:
            if ("key".equals(parser.getName())) {
              // nextText leaves the parser on the end tag, and the next() below moves past it.
              key = parser.nextText();
            } else {
              // Container tags such as dict also reach here, decode to null, and are stored under
              // the current key if there is one.
              Object value = readValue(parser);
              // Values seen before any key are dropped. The key is not cleared, so a second value
              // tag after one key overwrites the first.
              if (key != null) {
                plist.values.put(key, value);
              }
            }
            break;
          default:
            break;
        }
        event = parser.next();
      }
      return plist;
    } catch (XmlPullParserException e) {
      // Wrapped so that callers handle only IOException.
      throw new IOException(e);
    }
  }

  /**
   * A value from a "long" or "byte" tag is not an Integer, so this returns the default even when
   * the number would fit.
   */
  public int getInt(@NonNull String key, int defaultValue) {
    Object value = this.values.get(key);
    if (value == null) {
      return defaultValue;
    } else if (value instanceof Integer) {
      return (Integer) value;
    } else {
      return defaultValue;
    }
  }

  public long getLong(@NonNull String key) {
    return getLong(key, 0L);
  }

  public long getLong(@NonNull String key, long defaultValue) {
    Object value = this.values.get(key);
    if (value == null) {
      return defaultValue;
    } else if (value instanceof Long) {
      return (Long) value;
    } else {
      return defaultValue;
    }
  }

  public String getString(@NonNull String key) {
    return getString(key, null);
  }

  public String getString(@NonNull String key, String defaultValue) {
    Object value = this.values.get(key);
    if (value == null) {
      return defaultValue;
    } else if (value instanceof String) {
      return (String) value;
    } else {
      return defaultValue;
    }
  }

  /**
   * Includes keys whose stored value is null, even though the getters treat those keys as absent.
   */
  public Set<String> keys() {
    return this.values.keySet();
  }

  public byte[] getBytes(@NonNull String key) {
    return getBytes(key, null);
  }

  public byte[] getBytes(@NonNull String key, byte[] defaultValue) {
    Object value = this.values.get(key);
    if (value == null) {
      return defaultValue;
    } else if (value instanceof byte[]) {
      // Returns the stored array itself, so changes made by the caller show up in later reads.
      return (byte[]) value;
    } else {
      return defaultValue;
    }

  }
}
