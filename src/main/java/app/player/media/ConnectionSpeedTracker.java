/*
 * Estimates recent download throughput from ExoPlayer transfer callbacks. onTransferStart opens a
 * timed sample per DataSource and appends it to a ten-entry history. onBytesTransferred adds bytes
 * to the open sample, and onTransferEnd stamps its end time. averageBitrate turns that history
 * into one kbps figure. A connectivity-change broadcast clears the history, so readings from an
 * earlier network are not mixed in.
 */
package app.player.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import androidx.collection.ArrayMap;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class ConnectionSpeedTracker extends BroadcastReceiver implements TransferListener {
    private final Context context;
    /**
     * Samples still in progress, keyed by the source that opened them; a sample leaves this map at
     * transfer end but stays in recentSamples.
     */
    private final Map<DataSource, ConnectionSpeedTracker.SpeedSample> samples;
    private final List<ConnectionSpeedTracker.SpeedSample> recentSamples;

    public ConnectionSpeedTracker(Context context) {
        this.context = context.getApplicationContext();
        this.samples = Collections.synchronizedMap(new ArrayMap());
        this.recentSamples = Collections.synchronizedList(new ArrayList(10));
        // The receiver stays registered until unregister is called.
        this.context.registerReceiver(this, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }

    /**
     * Returns -1 when there is no history, which FlavorSelector treats as unknown. With samples,
     * oldest to newest, of 100, 200 and 400 kbps: total starts at 400, smoothing gives 250 and
     * then 137, total becomes 787, and the method returns 787 / 3 = 262.
     */
    public long averageBitrate() {
        synchronized(this.recentSamples) {
            int size = this.recentSamples.size();
            if (size == 0) {
                return -1L;
            }
            if (size == 1) {
                return this.recentSamples.get(0).getKbps();
            }
            long total = this.recentSamples.get(size - 1).getKbps();
            long smoothed = total;

            // Exponentially smoothed from the newest sample back to the oldest
            for (int index = size - 2; index >= 0; --index) {
                smoothed = (long)(this.recentSamples.get(index).getKbps() * 0.75F + smoothed * 0.25F);
                total += smoothed;
            }

            return total / size;
        }
    }

    @Override
    public void onTransferEnd(DataSource source, DataSpec spec, boolean isNetwork) {
        ConnectionSpeedTracker.SpeedSample sample = this.samples.remove(source);
        if (sample != null) {
            sample.endTime = SystemClock.elapsedRealtime();
        }

    }

    @Override
    public void onBytesTransferred(DataSource source, DataSpec spec, boolean isNetwork, int byteCount) {
        ConnectionSpeedTracker.SpeedSample sample = this.samples.get(source);
        if (sample != null) {
            sample.bytes += byteCount;
        }

    }

    @Override
    public void onTransferInitializing(DataSource source, DataSpec spec, boolean isNetwork) {
    }

    @Override
    public void onTransferStart(DataSource source, DataSpec spec, boolean isNetwork) {
        ConnectionSpeedTracker.SpeedSample sample = new ConnectionSpeedTracker.SpeedSample();
        this.samples.put(source, sample);

        // Drops the oldest entries so that at most ten samples, including the new one, are kept.
        while(this.recentSamples.size() >= 10) {
            this.recentSamples.remove(0);
        }

        this.recentSamples.add(sample);
    }

    public void unregister() {
        this.context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction())) {
            this.recentSamples.clear();
        }

    }

    private static class SpeedSample {
        final long startTime;
        long endTime;
        long bytes;

        private SpeedSample() {
            this.startTime = SystemClock.elapsedRealtime();
        }

        long getKbps() {
            // Open samples are measured up to now. Elapsed milliseconds are truncated to whole
            // seconds, so a sample under one second reports 0. For example, 500,000 bytes over
            // 2,500 ms gives 2 seconds, and 500000 * 8 / 1000 / 2 = 2000 kbps.
            long seconds = (this.endTime == 0L ? SystemClock.elapsedRealtime() : this.endTime) - this.startTime;
            seconds /= 1000L;
            return seconds == 0L ? 0L : this.bytes * 8L / 1000L / seconds;
        }
    }

}
