/*
 * Describes one unit of loading work for ExoPlayer's Loader. It holds the DataSource and DataSpec
 * to read, the media time span in microseconds, the track format and selection details, and a
 * numeric type. Subclasses do the reading and report how many bytes they have loaded so far.
 */
package app.loader;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.Loader;
import com.google.android.exoplayer2.util.Assertions;

public abstract class Chunk implements Loader.Loadable
{
    public final DataSpec dataSpec;
    protected final DataSource dataSource;

    public final long startTimeUs;
    public final long endTimeUs;

    public final Format trackFormat;
    public final int trackSelectionReason;
    public final Object trackSelectionData;
    public final int type;

    /**
     * Only dataSource and dataSpec are null-checked; the format, selection data and times are
     * stored as given.
     */
    public Chunk( DataSource dataSource,  DataSpec dataSpec, int type,  Format trackFormat, int trackSelectionReason,  Object trackSelectionData, long startTimeUs, long endTimeUs)
    {
        this.dataSource = Assertions.checkNotNull(dataSource);
        this.dataSpec = Assertions.checkNotNull(dataSpec);
        this.type = type;
        this.trackFormat = trackFormat;
        this.trackSelectionReason = trackSelectionReason;
        this.trackSelectionData = trackSelectionData;
        this.startTimeUs = startTimeUs;
        this.endTimeUs = endTimeUs;

    }

    /**
     * Subtracts start from end; for example a start of 2000000 and an end of 6000000 gives 4000000
     * µs. If both times are the same unset value, the difference is 0.
     */
    public final long getDurationUs()
    {
        return this.endTimeUs - this.startTimeUs;
    }

    public abstract long getBytesLoaded();
}
