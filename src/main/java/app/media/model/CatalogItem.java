/*
 * Holds one catalog song or video as public mutable fields that other classes set directly, and
 * exposes them through the DownloadableItem getters. CREATOR rebuilds an item through the private
 * Parcel constructor, and the release date travels as a long, with Long.MIN_VALUE standing for a
 * missing date. getTrackType and getKind both return the same type field.
 */
package app.media.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.Date;

/**
 * A song or music video read from the catalog web API by CatalogJsonParser. Catalog items are
 * streamed (source type 3); their track type is the parsed media kind: 1 songs, 2 music videos.
 * writeToParcel and the Parcel constructor use the same field order.
 */
public final class CatalogItem implements DownloadableItem {
  /**
   * Android's Parcel machinery calls this; createFromParcel leaves all reading to the private
   * constructor, and newArray only allocates an array of nulls.
   */
  public static final Creator<CatalogItem> CREATOR = new Creator<CatalogItem>() {
    @Override
    public CatalogItem createFromParcel(Parcel parcel) {
      return new CatalogItem(parcel);
    }

    @Override
    public CatalogItem[] newArray(int length) {
      return new CatalogItem[length];
    }
  };

  /**
   * These fields have only Java's defaults: strings start null, numbers zero and hasPlayParams
   * false. An item built with the no-argument constructor is therefore not streamable until
   * hasPlayParams is set.
   */
  public String id;
  public int type;
  public String name;
  public String artistName;
  public String albumArtistName;
  public String albumName;
  public String composerName;
  public String genreNames;
  public String artworkUrl;
  public String url;
  public String albumId;
  public String artistId;
  public Date releaseDate;
  public long durationMillis;
  public int discNumber;
  public int trackNumber;
  public int trackCount;
  public int contentRating;
  public boolean hasPlayParams;

  /**
   * ItemCursorMapper uses this constructor and fills only some fields; album names, ids, release
   * date and track numbers stay null or zero.
   */
  public CatalogItem() {
  }

  private CatalogItem(Parcel in) {
    id = in.readString();
    type = in.readInt();
    name = in.readString();
    artistName = in.readString();
    albumArtistName = in.readString();
    albumName = in.readString();
    composerName = in.readString();
    genreNames = in.readString();
    artworkUrl = in.readString();
    url = in.readString();
    albumId = in.readString();
    artistId = in.readString();
    // Long.MIN_VALUE is the value writeToParcel writes for a null date, so a missing date reads
    // back as null rather than as a Date.
    long date = in.readLong();
    releaseDate = date == Long.MIN_VALUE ? null : new Date(date);
    durationMillis = in.readLong();
    discNumber = in.readInt();
    trackNumber = in.readInt();
    trackCount = in.readInt();
    contentRating = in.readInt();
    // Booleans travel as an int, so any nonzero value reads back as true.
    hasPlayParams = in.readInt() != 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeString(id);
    out.writeInt(type);
    out.writeString(name);
    out.writeString(artistName);
    out.writeString(albumArtistName);
    out.writeString(albumName);
    out.writeString(composerName);
    out.writeString(genreNames);
    out.writeString(artworkUrl);
    out.writeString(url);
    out.writeString(albumId);
    out.writeString(artistId);
    // Writes the Long.MIN_VALUE marker for a null date, which the Parcel constructor turns back
    // into null.
    out.writeLong(releaseDate == null ? Long.MIN_VALUE : releaseDate.getTime());
    out.writeLong(durationMillis);
    out.writeInt(discNumber);
    out.writeInt(trackNumber);
    out.writeInt(trackCount);
    out.writeInt(contentRating);
    out.writeInt(hasPlayParams ? 1 : 0);
  }

  @Override
  public int describeContents() {
    // No file descriptors are written, so there are no special contents to flag.
    return 0;
  }

  // CatalogJsonParser sets 500 for "explicit" content.
  @Override
  public boolean isExplicit() {
    return contentRating == 500;
  }

  @Override
  public String getArtworkUrl() {
    return artworkUrl;
  }

  // Catalog items are streamed, so none has a local file.
  @Override
  public String getFilePath() {
    return null;
  }

  @Override
  public String getTitle() {
    return name;
  }

  @Override
  public long getDuration() {
    return durationMillis;
  }

  @Override
  public String getArtistName() {
    return artistName;
  }

  @NonNull
  @Override
  public String getId() {
    return id;
  }

  // Only items with play parameters can be played.
  @Override
  public boolean isStreamable() {
    return hasPlayParams;
  }

  @Override
  public int getSourceType() {
    return 3;
  }

  @Override
  public int getTrackType() {
    return type;
  }

  /**
   * This returns the same single type field as getTrackType, so the two values cannot differ.
   */
  @Override
  public int getKind() {
    return type;
  }

  @Override
  public boolean isCloudItem() {
    return false;
  }
}
