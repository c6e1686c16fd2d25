/*
 * Holds the settings that both replication ends share: queue name, wire type, whether to
 * acknowledge, and first index. They are marshalled as four named fields, so a handler written by
 * one host is rebuilt from the wire by the other. Subclasses open the local queue into the queue
 * field, and close shuts it after the superclass close.
 */
package software.bratedex.enterprise.queue.replication;

import net.openhft.chronicle.core.io.Closeable;
import net.openhft.chronicle.network.cluster.AbstractSubHandler;
import net.openhft.chronicle.queue.impl.single.SingleChronicleQueue;
import net.openhft.chronicle.wire.Demarshallable;
import net.openhft.chronicle.wire.WireIn;
import net.openhft.chronicle.wire.WireOut;
import net.openhft.chronicle.wire.WireType;
import net.openhft.chronicle.wire.WriteMarshallable;

import org.jetbrains.annotations.NotNull;

/**
 * What the sink and source sides of a replicated queue share: the queue they replicate, sent
 * between the hosts, and the local queue each side opens.
 */
abstract class QueueReplicationHandler extends AbstractSubHandler<QueueClusterNetworkContext>
        implements Demarshallable, WriteMarshallable {

    final QueueReplicationEvent queueReplicationEvent = new QueueReplicationEvent();
    final String queueName;
    final WireType wireType;
    final boolean acknowledge;
    /**
     * The first source index to replicate.
     */
    final long index;
    /**
     * Null until a subclass's onInitialize opens it.
     */
    SingleChronicleQueue queue;

    /**
     * Reads the fields under the same names and in the same order that writeMarshallable writes
     * them; changing one side without the other breaks the round trip.
     */
    QueueReplicationHandler(@NotNull final WireIn wire) {
        this(wire.read(() -> "queueName").text(),
                wire.read(() -> "wireType").asEnum(WireType.class),
                wire.read(() -> "acknowledge").bool(),
                wire.read(() -> "index").int64());
    }

    QueueReplicationHandler(final String queueName,
                            final WireType wireType,
                            final boolean acknowledge,
                            final long index) {
        this.queueName = queueName;
        this.wireType = wireType;
        this.acknowledge = acknowledge;
        this.index = index;
    }

    @Override
    public void writeMarshallable(@NotNull final WireOut wire) {
        wire.write(() -> "queueName").text(queueName);
        wire.write(() -> "wireType").asEnum(wireType);
        wire.write(() -> "acknowledge").bool(acknowledge);
        // The index is written with int64_0x and read back by the wire constructor with int64.
        wire.write(() -> "index").int64_0x(index);
    }

    @Override
    public void close() {
        super.close();
        Closeable.closeQuietly(queue);
    }
}
