/*
 * Immutable, parcelable description of one media track: a type code, numeric id and language tag.
 * The display name is built once in the public constructor: subtitle and closed caption tracks get
 * a capitalized language name from java.util.Locale, every other type an empty string. The name
 * travels in the parcel, so a track read back keeps the name built on the sending side. Equality
 * and hashing use only type and language.
 */
package app.media.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public final class TrackInfo implements Parcelable {
  public static final Creator<TrackInfo> CREATOR = new Creator<TrackInfo>() {
    @Override
    public TrackInfo createFromParcel(Parcel parcel) {
      return new TrackInfo(parcel);
    }

    @Override
    public TrackInfo[] newArray(int length) {
      return new TrackInfo[length];
    }
  };

  private final int type;
  private final int id;
  private final String language;
  private final String displayName;

  public TrackInfo(int type, int id, String language) {
    this.type = type;
    this.id = id;
    this.language = language;
    // Runs last, after type and language are set, because buildDisplayName reads both.
    this.displayName = buildDisplayName();
  }

  private String buildDisplayName() {
    String displayName = null;

    // Only subtitle (4) and closed caption (3) tracks get a language name.
    if (type == 4 || type == 3) {
      // A null language leaves displayName null, which ends as the empty string below.
      String language = getLanguage();
      if (language != null) {
        // "cmn-Hans", for example, becomes "zh-Hans" before the lookup.
        if (language.contains("cmn")) {
          language = language.replace("cmn", "zh");
        }
        // getDisplayName renders the name in the device's default locale.
        Locale locale = Locale.forLanguageTag(language);
        if (locale != null) {
          displayName = locale.getDisplayName();
        }
      }
      if (displayName == null) {
        displayName = language;
      }
    }

    if (displayName != null) {
      displayName = capitalize(displayName);
    } else {
      // Unknown or invalid language.
      displayName = "";
    }

    return displayName;
  }

  public int getType() {
    return type;
  }

  public String getLanguage() {
    return language;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof TrackInfo)) {
      return false;
    }

    TrackInfo trackInfo = (TrackInfo) o;
    // id and displayName are ignored, and a track with a null language equals only itself, even
    // against a same-type track whose language is also null.
    return type == trackInfo.type
        && language != null
        && language.equals(trackInfo.language);
  }

  @Override
  public int hashCode() {
    // Uses the same two fields as equals, with a null language adding nothing, so equal tracks
    // hash alike.
    int result = 17;
    result = 31 * result + type;
    result = (language != null) ? 31 * result + language.hashCode() : result;
    return result;
  }

  /**
   * Unknown codes give null, which toString prints as "null".
   */
  private static String typeName(int type) {
    switch (type) {
      case 2:
        return "video";
      case 1:
        return "audio";
      case 4:
        return "subtitle";
      case 3:
        return "closed caption";
      default:
        return null;
    }
  }

  @Override
  public String toString() {
    return String.format(Locale.getDefault(),
        "MediaPlayerTrackInfo{type = %s, id = %d, language = %s}",
        typeName(type), id, language);
  }


  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    // Order must match the Parcel constructor: type, id, language, displayName.
    parcel.writeInt(type);
    parcel.writeInt(id);
    parcel.writeString(language);
    parcel.writeString(displayName);
  }

  /**
   * Lowercases everything, then uppercases the first letter after the start, whitespace, a period
   * or an apostrophe: "o'NEIL" becomes "O'Neil", but "SAINT-PIERRE" becomes "Saint-pierre" since a
   * hyphen starts no word.
   */
  private static String capitalize(String str) {
    char[] arr = str.toLowerCase().toCharArray();
    boolean found = false;
    for (int i = 0; i < arr.length; i++) {
      if (!found && Character.isLetter(arr[i])) {
        arr[i] = Character.toUpperCase(arr[i]);
        found = true;
      } else if (Character.isWhitespace(arr[i]) || arr[i] == '.' || arr[i] == '\'') {
        found = false;
      }
    }
    return String.valueOf(arr);
  }

  public int getId() {
    return id;
  }

  /**
   * Takes displayName from the parcel rather than rebuilding it.
   */
  protected TrackInfo(Parcel parcel) {
    type = parcel.readInt();
    id = parcel.readInt();
    language = parcel.readString();
    displayName = parcel.readString();
  }
}
