/*
 * Holds the settings and per-segment key material for one download: store id, flavor, protection
 * type, size, extension, license and key URLs, local path and a preview flag. Keys sit in three
 * SparseArrays indexed by segment; putSegmentKeys fills the s1 and s2 arrays, while readFromStream
 * loads the scalar fields and all three arrays from a property list whose key entries are named
 * with an s1-, s2- or dp- prefix and a segment number.
 */
package app.media.model;

import android.util.SparseArray;

import androidx.annotation.NonNull;

import app.media.util.PropertyList;

import java.io.IOException;
import java.io.InputStream;

public final class DownloadInfo {
  /**
   * Stored in place of null keys; being zero length, the one shared instance can't be altered
   * through any holder.
   */
  private final static byte[] EMPTY_BYTES = new byte[0];

  private boolean preview;
  private SparseArray<byte[]> s1Data;
  private SparseArray<byte[]> s2Data;
  private SparseArray<byte[]> dpData;

  /**
   * -1 marks an unknown size.
   */
  private long fileSize = -1L;

  private long storeId;
  private String flavor;

  private String licenseUrl;
  private String keyUrl;

  private String fileExtension;

  private int protectionType;

  private String localPath;

  /**
   * Defaults to store id 0, flavor "HQ" and protection type 1.
   */
  public DownloadInfo() {
    this(0L, "HQ", 1);
  }

  public long getStoreId() {
    return storeId;
  }

  public void setProtectionType(int protectionType) {
    this.protectionType = protectionType;
  }

  /**
   * A null key array is stored as an empty one, so a recorded segment always gives a non-null
   * value; putting the same index again replaces it.
   */
  public void putSegmentKeys(int segmentIndex, byte[] s1Keys, byte[] s2Keys) {
    s1Data.put(segmentIndex, s1Keys == null ? EMPTY_BYTES : s1Keys);
    s2Data.put(segmentIndex, s2Keys == null ? EMPTY_BYTES : s2Keys);
  }

  /**
   * Zero and negative sizes are ignored: setFileSize(0) after setFileSize(4096) keeps 4096.
   */
  public void setFileSize(long bytes) {
    if (bytes > 0) {
      fileSize = bytes;
    }
  }

  /**
   * Overwrites the scalar fields it reads and adds segment entries without clearing earlier ones;
   * license and key URLs, local path and preview are left alone.
   */
  public void readFromStream(@NonNull InputStream inputStream) throws IOException {
    PropertyList list = PropertyList.parse(inputStream);

    storeId = list.getLong("store-id");
    protectionType = list.getInt("protection-type", 0);
    flavor = list.getString("flavor");
    // Assigned directly, so unlike setFileSize a non-positive value from the stream replaces the
    // current size.
    fileSize = list.getLong("file-size");

    fileExtension = list.getString("file-extension");

    // Read crypto
    for (String key : list.keys()) {
      if (key.startsWith("s1-")) {
        // The text after the three-character prefix is the segment index: "s1-12" is stored under
        // 12. A suffix that isn't an integer makes parseInt throw NumberFormatException, ending
        // the read part way.
        int segmentIndex = Integer.parseInt(key.substring(3));
        s1Data.put(segmentIndex, list.getBytes(key, EMPTY_BYTES));
      } else if (key.startsWith("s2-")) {
        int segmentIndex = Integer.parseInt(key.substring(3));
        s2Data.put(segmentIndex, list.getBytes(key, EMPTY_BYTES));
      } else if (key.startsWith("dp-")) {
        int segmentIndex = Integer.parseInt(key.substring(3));
        dpData.put(segmentIndex, list.getBytes(key));
      }
    }
  }

  public void setLicenseUrl(String licenseUrl) {
    this.licenseUrl = licenseUrl;
  }

  public void setPreview(boolean preview) {
    this.preview = preview;
  }

  public int getProtectionType() {
    return protectionType;
  }

  public void setKeyUrl(String keyUrl) {
    this.keyUrl = keyUrl;
  }

  public String getFlavor() {
    return flavor;
  }

  public void setFileExtension(String fileExtension) {
    this.fileExtension = fileExtension;
  }

  public long getFileSize() {
    return fileSize;
  }

  public void setLocalPath(String localPath) {
    this.localPath = localPath;
  }

  public String getLicenseUrl() {
    return licenseUrl;
  }

  public String getKeyUrl() {
    return keyUrl;
  }

  public boolean isPreview() {
    return preview;
  }

  public String getFileExtension() {
    return fileExtension;
  }

  public String getLocalPath() {
    return localPath;
  }

  /**
   * Other defaults: extension ".m4p", empty license and key URLs, empty key arrays, size -1,
   * preview off; localPath stays null.
   */
  public DownloadInfo(long storeId, String flavor, int protectionType) {
    this.storeId = storeId;
    this.flavor = flavor;
    this.protectionType = protectionType;
    this.preview = false;

    fileExtension = ".m4p";
    s1Data = new SparseArray<byte[]>(1);
    s2Data = new SparseArray<byte[]>(1);
    dpData = new SparseArray<byte[]>(1);
    licenseUrl = "";
    keyUrl = "";
  }
}
