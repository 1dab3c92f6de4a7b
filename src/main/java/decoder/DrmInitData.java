package decoder;

import com.google.android.exoplayer2.util.Util;

/**
 * The protection of the samples as the native decoder takes it, copied from the DRM data that
 * ExoPlayer carries on the samples' format. The served HLS stream is prepared only for protection
 * type 7 (fMP4 with a key): its first scheme's data is the key, a second scheme's data the
 * secondary blob.
 */
public final class DrmInitData {
    private static final int PROTECTION_TYPE_NONE = 0;
    private static final int PROTECTION_TYPE_PASTIS_FMP4 = 7;

    public final int protectionType;
    public final byte[] primaryData;
    public final byte[] secondaryData;
    private final com.google.android.exoplayer2.drm.DrmInitData source;

    public DrmInitData(com.google.android.exoplayer2.drm.DrmInitData source) {
        this.source = source;
        int count = source == null ? 0 : source.schemeDataCount;
        protectionType = count == 0 ? PROTECTION_TYPE_NONE : PROTECTION_TYPE_PASTIS_FMP4;
        primaryData = count > 0 ? source.get(0).data : null;
        secondaryData = count > 1 ? source.get(1).data : null;
    }

    /** True when other is the ExoPlayer DRM data this was copied from, or equal to it. */
    @Override
    public boolean equals(Object other) {
        return Util.areEqual(source, other);
    }

    @Override
    public int hashCode() {
        return source == null ? 0 : source.hashCode();
    }
}
