/*
 * Loads the whole response of one DataSpec into a byte array that grows as needed, then hands the
 * filled bytes to a subclass through consume. load runs open, then repeated reads, then close.
 * cancelLoad may be called from another thread and stops the read loop at its next check. A
 * cancelled load never calls consume.
 */
package app.loader;

import java.io.IOException;
import java.util.Arrays;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DataSource;

import com.google.android.exoplayer2.util.Util;

public abstract class DataChunk extends Chunk
{
    /**
     * Count of valid bytes at the front of sampleData. It never exceeds the array length, because
     * each read is given room for 16384 bytes first.
     */
    private int bytesLoaded;
    /**
     * May start as the array passed to the constructor. It is reused and grown across loads, so
     * its length is usually larger than bytesLoaded.
     */
    private byte[] sampleData;
    /**
     * Volatile so that a cancel set on one thread is seen by the loop in load on another. It is
     * never cleared, so a later load call only opens and closes the source.
     */
    private volatile boolean loadCanceled;


    public DataChunk( DataSource dataSource,  DataSpec dataSpec, int type,  Format trackFormat, int trackSelectionReason,  Object trackSelectionData, byte[] data)
    {
        // Both times are passed unset, so this chunk carries no media time span.
        super(dataSource, dataSpec, type, trackFormat, trackSelectionReason, trackSelectionData, C.TIME_UNSET, C.TIME_UNSET);
        this.sampleData = data;
    }

    /**
     * Guarantees at least 16384 free bytes after bytesLoaded, which is exactly what the next read
     * may write.
     */
    private void ensureBufferCapacity()
    {
        if (this.sampleData == null)
        {
            this.sampleData = new byte[16384];
            return;
        }
        // For example, with length 16384 and bytesLoaded 10000, 16384 < 26384, so the array grows
        // to 32768, leaving 22768 free bytes.
        if (this.sampleData.length < this.bytesLoaded + 16384)
        {
            this.sampleData = Arrays.copyOf(this.sampleData, this.sampleData.length + 16384);
        }
    }

    @Override
    public long getBytesLoaded()
    {
        return this.bytesLoaded;
    }

    @Override
    public final void cancelLoad()
    {
        this.loadCanceled = true;
    }

    public final boolean isLoadCanceled()
    {
        return this.loadCanceled;
    }

    @Override
    public final void load() throws IOException
    {
        try
        {
            this.dataSource.open(this.dataSpec);
            int result = 0;
            // Each load overwrites the buffer from the start instead of appending to earlier data.
            this.bytesLoaded = 0;
            // The loop ends on end of input (-1) or on cancel. A read that returns 0 simply loops
            // again.
            while (result != -1 && !this.loadCanceled)
            {
                ensureBufferCapacity();
                result = this.dataSource.read(this.sampleData, this.bytesLoaded, 16384);
                if (result != -1)
                {
                    this.bytesLoaded += result;
                }
            }
            // The limit tells consume how many leading bytes are real. The rest of the array is
            // spare capacity.
            if (!this.loadCanceled)
            {
                consume(this.sampleData, this.bytesLoaded);
            }

        } finally
        {
            // Runs on success, cancel or exception, so the source is closed however the load ends.
            Util.closeQuietly(this.dataSource);
        }
    }

    /**
     * Returns the internal array itself. Only the first getBytesLoaded() bytes are data.
     */
    public byte[] getSampleData()
    {
        return this.sampleData;
    }

    protected abstract void consume(byte[] data, int limit);

}
