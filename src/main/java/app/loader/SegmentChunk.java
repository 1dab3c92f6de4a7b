/*
 * A Chunk for one indexed media segment that always carries a track format; its type is fixed at
 * 1. It exposes the index of the segment that follows it.
 */
package app.loader;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DataSource;

import com.google.android.exoplayer2.util.Assertions;

public abstract class SegmentChunk extends Chunk
{

    public final int chunkIndex;

    public SegmentChunk( DataSource dataSource,  DataSpec dataSpec,  Format trackFormat, int trackSelectionReason,  Object trackSelectionData, long startTimeUs, long endTimeUs, int chunkIndex)
    {
        super(dataSource, dataSpec, 1, trackFormat, trackSelectionReason, trackSelectionData, startTimeUs, endTimeUs);
        // The check runs after super, so a null format is rejected only once the base fields are
        // set.
        Assertions.checkNotNull(trackFormat);
        this.chunkIndex = chunkIndex;
    }

    /**
     * For example, chunk 7 reports 8 as the next one to load.
     */
    public int getNextChunkIndex()
    {
        return this.chunkIndex + 1;
    }
}
