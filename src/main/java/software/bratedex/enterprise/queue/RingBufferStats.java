/*
 * Logs a periodic summary of ring buffer usage each time it is handed a BytesRingBufferStats
 * snapshot, rate-limiting itself with a timestamp field. Calls inside the 20 s window, or
 * snapshots reporting no recent writes, return without logging. Otherwise it reports used/total
 * size, percentage free, read and write counts, and the maximum copy time.
 */
package software.bratedex.enterprise.queue;

import java.util.function.Consumer;

import net.openhft.chronicle.bytes.BytesRingBufferStats;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RingBufferStats implements Consumer<BytesRingBufferStats> {
    private final static Logger LOG = LoggerFactory.getLogger(RingBufferStats.class.getName());

    /**
     * Starting 10 s in the future delays the first log until at least 30 s after construction;
     * after that a line is logged at most once every 20 s.
     */
    private long lastTime = System.currentTimeMillis() + 10_000;

    @Override
    public void accept(@NotNull final BytesRingBufferStats stats) {

        // The timestamp is reset before the write check below, so a skipped snapshot still starts
        // a new 20 s window.
        if (lastTime + 20_000 > System.currentTimeMillis())
            return;

        lastTime = System.currentTimeMillis();

        // if no writes have recently occurred, then don't bother display the stats
        final long minNumberOfWriteBytesRemaining = stats.minNumberOfWriteBytesRemaining();

        // Long.MAX_VALUE serves as the sentinel for "no writes"; returning here also leaves the
        // read and write counters uncleared, so they keep accumulating until the next logged line.
        if (minNumberOfWriteBytesRemaining == Long.MAX_VALUE) {
            return;
        }

        final double percentageFree = (minNumberOfWriteBytesRemaining / (double) stats.capacity()) * 100.0;
        final long writeCount = stats.getAndClearWriteCount();
        final long readCount = stats.getAndClearReadCount();

        // Sizes are truncated to whole KB and copy time to whole microseconds; e.g. capacity
        // 1,048,576 with 262,144 remaining logs "768KB/1024KB [25% Free]".
        LOG.info("ring buffer=" + ((stats.capacity()
                - minNumberOfWriteBytesRemaining) / 1024) + "KB/" + (stats.capacity() / 1024) + "KB [" + (int) percentageFree + "% " + "Free], " +
                "writes=" + writeCount + ", reads=" + readCount + ", " +
                "maxCopyTimeNs=" + (stats.maxCopyTimeNs() / 1000) + " us");

    }
}
