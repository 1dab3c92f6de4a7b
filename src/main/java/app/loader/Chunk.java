package app.loader;

import app.media.Format;
import app.upstream.DownloadInfo;
import app.upstream.DownloadKey;
import app.upstream.Loader;
import app.util.MediaUtils;

/**
 * Base for one unit of loading work. It holds the request, the source that serves it, the track
 * format it belongs to and a media time span in microseconds.
 */
public abstract class Chunk implements Loader.Loadable
{
    public final DownloadInfo dataSpec;
    protected final DownloadKey dataSource;

    public final long startTimeUs;
    public final long endTimeUs;

    public final Format trackFormat;
    public final int trackSelectionReason;
    public final Object trackSelectionData;
    public final int type;

    public Chunk( DownloadKey dataSource,  DownloadInfo dataSpec, int type,  Format trackFormat, int trackSelectionReason,  Object trackSelectionData, long startTimeUs, long endTimeUs)
    {
        // The source and request must be non-null. The format and selection data are stored as
        // given and may be null at this level.
        this.dataSource = MediaUtils.checkNotNull(dataSource);
        this.dataSpec = MediaUtils.checkNotNull(dataSpec);
        this.type = type;
        this.trackFormat = trackFormat;
        this.trackSelectionReason = trackSelectionReason;
        this.trackSelectionData = trackSelectionData;
        this.startTimeUs = startTimeUs;
        this.endTimeUs = endTimeUs;

    }

    /**
     * This is a plain difference. When both times are the unset value that DataChunk uses, the
     * result is 0.
     */
    public final long getDurationUs()
    {
        return this.endTimeUs - this.startTimeUs;
    }

    public abstract long getBytesLoaded();
}
