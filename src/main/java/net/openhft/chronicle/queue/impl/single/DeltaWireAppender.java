/*
 * Appends to a single queue store while resetting the delta wire's value writer at checkpoint
 * indices, so that an excerpt at a checkpoint carries no delta state from earlier excerpts.
 * `writingDocument` and `beforeAppend` both run the same checkpoint test on the index being
 * written. Writing at a caller-chosen index is refused.
 */
package net.openhft.chronicle.queue.impl.single;

import net.openhft.chronicle.bytes.BytesStore;
import net.openhft.chronicle.wire.DocumentContext;
import net.openhft.chronicle.wire.UnrecoverableTimeoutException;
import net.openhft.chronicle.wire.Wire;

import org.jetbrains.annotations.NotNull;

public class DeltaWireAppender extends SingleChronicleQueueExcerpts.StoreAppender {

    public DeltaWireAppender(@NotNull SingleChronicleQueue queue) {
        super(queue, false);
    }

    /**
     * Returns true if on {@code index} write a {@code Wire} should be prepared for a checkpoint in
     * its stream of bytes.
     */
    private boolean isDeltaWireCheckpoint(final long index) {
        final long deltaCheckpointInterval = this.store.deltaCheckpointInterval();
        assert deltaCheckpointInterval > 0;
        // The mask matches multiples of the interval when the interval is a power of two. With an
        // interval of 8, index 16 gives 16 & 7 = 0, a checkpoint, and index 17 gives 1, which is
        // not one.
        return (index & (deltaCheckpointInterval - 1)) == 0;
    }

    @Override
    @NotNull
    public DocumentContext writingDocument(final boolean metaData) throws
            UnrecoverableTimeoutException {
        final DocumentContext documentContext = super.writingDocument(metaData);
        final long index = documentContext.index();
        // The test runs after the superclass has opened the document, so `index` is the index this
        // excerpt will receive.
        if (isDeltaWireCheckpoint(index))
            documentContext.wire().getValueOut().resetState();
        return documentContext;
    }

    public void writeBytes(final long index,
                           @NotNull final BytesStore bytes) {
        throw new UnsupportedOperationException(
                "random access writes are not support when using delta wire");
    }

    /**
     * Applies the same checkpoint reset as `writingDocument` for appends that reach the wire
     * through this hook instead.
     */
    void beforeAppend(@NotNull Wire wire, long index) {
        if (isDeltaWireCheckpoint(index))
            wire.getValueOut().resetState();
    }

}
