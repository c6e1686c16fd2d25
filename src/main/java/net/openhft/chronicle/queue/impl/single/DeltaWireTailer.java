/*
 * Reads a delta-encoded store and rebuilds the decoder state whenever the tailer is moved to an
 * index that does not directly follow the last one read. `index(long)` decides whether a replay is
 * needed and then always passes the index on to the superclass. `readFromCheckpoint` rewinds to
 * the preceding checkpoint, and `readSkipDocuments` reads every excerpt between that checkpoint
 * and the target so the deltas build up again.
 */
package net.openhft.chronicle.queue.impl.single;

import net.openhft.chronicle.wire.DocumentContext;
import net.openhft.chronicle.wire.WireType;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeltaWireTailer extends SingleChronicleQueueExcerpts.StoreTailer {

    private final static Logger LOG = LoggerFactory.getLogger(DeltaWireTailer.class);

    /**
     * This is the sequence number that index -1 maps to; `index(long)` does no replay when it is
     * asked for it.
     */
    private final long negativeSequence = queue().rollCycle().toSequenceNumber(-1L);

    public DeltaWireTailer(@NotNull SingleChronicleQueue queue) {
        super(queue);
    }

    @Override
    void index(long index) {
        try {
            if (this.store.wireType() != WireType.DELTA_BINARY)
                return;
            final long sequence = queue().rollCycle().toSequenceNumber(index);

            if (sequence == 0)
                return;

            if (sequence == negativeSequence)
                return;

            // A sequential read keeps valid delta state, so only a jump needs a replay. For
            // example, with the last index at 41, a target of 42 does nothing here.
            if (index - 1 != this.index)
                readFromCheckpoint(index);
        } finally {
            // The `finally` makes sure the superclass position is updated on every early return as
            // well.
            super.index(index);
        }
    }

    private void readFromCheckpoint(long index) {

        final int readSkipCount = this.store.deltaCheckpointInterval() - 1;
        // With an interval of 8, `readSkipCount` is 7 and index 21 gives 21 & ~7 = 16. The tailer
        // then reads 5 excerpts to reach 21.
        long checkpointIndex = index & ~(readSkipCount);

        // The reset comes before the early return, so a target that is itself a checkpoint still
        // starts decoding from fresh state.
        wire().getValueIn().resetState();

        if (checkpointIndex == index)
            return;

        // move to the nearest checkpoint so the entries after it can be read ahead
        ScanResult scanResult = store.moveToIndexForRead(this, queue().rollCycle().toSequenceNumber(checkpointIndex));

        if (scanResult != ScanResult.FOUND) {
            // When no checkpoint is found, nothing is skipped and the tailer stays wherever the
            // scan left it.
            LOG.debug("checkpoint=" + checkpointIndex + " not found");
            return;
        }

        readSkipDocuments(index - checkpointIndex);
    }

    private void readSkipDocuments(long skip) {

        if (skip == 0)
            return;

        assert skip > 0;

        for (int i = 0; i < skip; i++) {
            try (DocumentContext documentContext = wire().readingDocument()) {
                assert documentContext.isPresent();
                assert documentContext.isData();
                // Each skipped excerpt is fully read so that the decoder takes in its deltas.
                wire().read().object();
            }
        }

    }
}
