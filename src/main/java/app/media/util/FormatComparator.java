/*
 * Compares two ExoPlayer Format objects field by field to decide whether they describe the same
 * media format. The checks run from plain numeric fields to string and object equality to
 * byte-array contents, and they stop at the first difference.
 */
package app.media.util;

import java.util.Arrays;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.util.Util;

public final class FormatComparator {

  /**
   * Returns false when either side is null, so two nulls are unequal. Scalar fields are compared
   * first. projectionData and each entry of initializationData are compared by content, and
   * initializationData must be non-null on both sides and match in size and order.
   */
  public static boolean areEqual(Format left, Format right) {
    if (left == null || right == null)
      return false;

    if (left.bitrate != right.bitrate)
      return false;

    if (left.width != right.width)
      return false;

    if (left.height != right.height)
      return false;

    // frameRate is a float compared with !=, so a NaN on either side makes the formats unequal,
    // even NaN against NaN; pixelWidthHeightRatio below behaves the same way.
    if (left.frameRate != right.frameRate)
      return false;

    if (left.rotationDegrees != right.rotationDegrees)
      return false;

    if (left.pixelWidthHeightRatio != right.pixelWidthHeightRatio)
      return false;

    if (left.stereoMode != right.stereoMode)
      return false;

    if (left.channelCount != right.channelCount)
      return false;

    if (left.sampleRate != right.sampleRate)
      return false;

    if (left.pcmEncoding != right.pcmEncoding)
      return false;

    if (left.subsampleOffsetUs != right.subsampleOffsetUs)
      return false;

    if (left.selectionFlags != right.selectionFlags)
      return false;

    // Util.areEqual treats two nulls as equal, unlike this method's own rule for null formats.
    if (!Util.areEqual(left.id, right.id))
      return false;

    if (left.accessibilityChannel != right.accessibilityChannel)
      return false;

    if (!Util.areEqual(left.containerMimeType, right.containerMimeType))
      return false;

    if (!Util.areEqual(left.sampleMimeType, right.sampleMimeType))
      return false;

    if (!Util.areEqual(left.codecs, right.codecs))
      return false;

    // drmInitData and colorInfo are compared through their own equals methods.
    if (!Util.areEqual(left.drmInitData, right.drmInitData))
      return false;

    if (!Util.areEqual(left.colorInfo, right.colorInfo))
      return false;

    // Arrays.equals treats two null arrays as equal, so formats that both lack projection data
    // pass this check.
    if (!Arrays.equals(left.projectionData, right.projectionData))
      return false;

    // For example, lists of sizes 2 and 1 return false here before any entry is compared.
    final int leftInitDataCount = left.initializationData.size();
    final int rightInitDataCount = right.initializationData.size();
    if (leftInitDataCount != rightInitDataCount)
      return false;

    // Entries are compared by content and not by reference, so separately built byte arrays with
    // the same bytes still match.
    for (int i = 0; i < leftInitDataCount; ++i) {
      if (!Arrays.equals(left.initializationData.get(i), right.initializationData.get(i))) {
        return false;
      }
    }

    return true;
  }
}
