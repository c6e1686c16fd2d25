package software.bratedex.enterprise.queue.replication;

import net.openhft.chronicle.core.annotation.UsedViaReflection;
import net.openhft.chronicle.network.connection.CoreFields;
import net.openhft.chronicle.queue.ExcerptAppender;
import net.openhft.chronicle.queue.impl.single.SingleChronicleQueueBuilder;
import net.openhft.chronicle.queue.impl.single.SingleChronicleQueueExcerpts;
import net.openhft.chronicle.wire.DocumentContext;
import net.openhft.chronicle.wire.WireIn;
import net.openhft.chronicle.wire.WireOut;
import net.openhft.chronicle.wire.WireType;
import net.openhft.chronicle.wire.Wires;

import org.jetbrains.annotations.NotNull;

/**
 * Published by the master of a queue to each other host, where it writes every replicated entry
 * into the local sink queue at the index it had on the source, acknowledging each index when
 * asked to. On initialize it sends the master the {@link SourceReplicationHandler} for the same
 * csp and cid, which streams the source queue from {@code index} on, or from the sink's own end
 * where that is behind it.
 */
public class SinkReplicationHandler extends QueueReplicationHandler {

    private ExcerptAppender appender;

    @UsedViaReflection
    private SinkReplicationHandler(@NotNull final WireIn wire) {
        super(wire);
    }

    /**
     * @param index the first source index to replicate
     */
    public SinkReplicationHandler(final String queueName,
                                  final WireType wireType,
                                  final boolean acknowledge,
                                  final long index) {
        super(queueName, wireType, acknowledge, index);
    }

    @Override
    public void onInitialize(@NotNull final WireOut outWire) {
        queue = SingleChronicleQueueBuilder.builder(nc().getSinkPath(queueName), wireType).build();
        appender = queue.acquireAppender();
        // each entry is written at its source index, so a sink behind index asks from its own end
        final long from = Math.min(index, queue.createTailer().toEnd().index());

        outWire.writeDocument(true, d -> d
                .writeEventName(CoreFields.csp).text(csp())
                .writeEventName(CoreFields.cid).int64(cid())
                .writeEventName(CoreFields.handler).typedMarshallable(
                        new SourceReplicationHandler(queueName, wireType, acknowledge, from)));
    }

    @Override
    public void onRead(@NotNull final WireIn inWire, @NotNull final WireOut outWire) {
        final StringBuilder eventName = Wires.acquireStringBuilder();
        inWire.readEventName(eventName);
        if (!QueueReplicationEvent.REPLICATION_EVENT.contentEquals(eventName))
            return;

        queueReplicationEvent.readMarshallable(inWire);
        final long index = queueReplicationEvent.index();
        ((SingleChronicleQueueExcerpts.InternalAppender) appender).writeBytes(index, queueReplicationEvent.payload());

        if (!acknowledge)
            return;

        try (DocumentContext dc = outWire.writingDocument(true)) {
            dc.wire().write(CoreFields.cid).int64(cid());
        }
        try (DocumentContext dc = outWire.writingDocument(false)) {
            dc.wire().write("idx").int64_0x(index);
            dc.wire().write("ns").int64(queueReplicationEvent.nanoTimeStamp);
        }
    }
}
