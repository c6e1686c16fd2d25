package software.bratedex.enterprise.queue.replication;

import net.openhft.chronicle.core.annotation.UsedViaReflection;
import net.openhft.chronicle.network.NetworkStatsListener;
import net.openhft.chronicle.network.cluster.WritableSubHandler;
import net.openhft.chronicle.network.connection.CoreFields;
import net.openhft.chronicle.queue.ExcerptTailer;
import net.openhft.chronicle.queue.impl.single.SingleChronicleQueueBuilder;
import net.openhft.chronicle.queue.impl.single.SingleChronicleQueueExcerpts;
import net.openhft.chronicle.wire.DocumentContext;
import net.openhft.chronicle.wire.WireIn;
import net.openhft.chronicle.wire.WireOut;
import net.openhft.chronicle.wire.WireType;
import net.openhft.chronicle.wire.WriteMarshallable;

import org.jetbrains.annotations.NotNull;

/**
 * Sent back to the master by a {@link SinkReplicationHandler}. It tails the master's source queue
 * and streams each entry from {@code index} on as an "re" event as the queue grows, and records the
 * indexes that the sink acknowledges.
 */
public class SourceReplicationHandler extends QueueReplicationHandler implements WritableSubHandler {

    private ExcerptTailer tailer;

    @UsedViaReflection
    private SourceReplicationHandler(@NotNull final WireIn wire) {
        super(wire);
    }

    SourceReplicationHandler(final String queueName,
                             final WireType wireType,
                             final boolean acknowledge,
                             final long index) {
        super(queueName, wireType, acknowledge, index);
    }

    private void writeEvents(@NotNull final WireOut outWire) {
        if (tailer == null || isClosed())
            return;

        boolean first = true;
        // a call stops once 32768 bytes are pending, which bounds a single write
        while (outWire.bytes().readRemaining() < 32768) {
            try (DocumentContext dc = tailer.readingDocument()) {
                if (!dc.isPresent())
                    return;
                // skip entries before the first index required
                if (dc.index() < index)
                    continue;

                queueReplicationEvent.index(dc.index());
                queueReplicationEvent.payload(dc.wire().bytes());

                // the cid goes once per call, before the first event
                if (first) {
                    first = false;
                    try (DocumentContext dc2 = outWire.writingDocument(true)) {
                        dc2.wire().write(CoreFields.cid).int64(cid());
                    }
                }
                try (DocumentContext dc2 = outWire.writingDocument(false)) {
                    dc2.wire().writeEventName(QueueReplicationEvent.REPLICATION_EVENT);
                    queueReplicationEvent.writeMarshallable(dc2.wire());
                }
            }
        }
    }

    @Override
    public void onInitialize(@NotNull final WireOut outWire) {
        queue = SingleChronicleQueueBuilder.builder(nc().getSourcePath(queueName), wireType).build();
        tailer = queue.createTailer();
    }

    @Override
    public void onRead(@NotNull final WireIn inWire, @NotNull final WireOut outWire) {
        if (!acknowledge)
            return;

        ((SingleChronicleQueueExcerpts.StoreTailer) tailer).lastAcknowledgedIndexReplicated(inWire.read(() -> "idx").int64());
        final NetworkStatsListener nl = nc().networkStatsListener();
        final long nanoTimeStamp = inWire.read(() -> "ns").int64();
        if (nl != null)
            nl.onRoundTripLatency(System.nanoTime() - nanoTimeStamp);
    }

    @NotNull
    @Override
    public WriteMarshallable writer() {
        return this::writeEvents;
    }
}
