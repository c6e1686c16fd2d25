/*
 * Carries one replicated queue entry: its index, a reusable payload buffer and a send timestamp.
 * On the wire these are three unnamed values, index, payload, then timestamp, and reading must
 * take them in that same order.
 */
package software.bratedex.enterprise.queue.replication;

import net.openhft.chronicle.bytes.Bytes;
import net.openhft.chronicle.bytes.BytesUtil;
import net.openhft.chronicle.core.annotation.UsedViaReflection;
import net.openhft.chronicle.core.io.IORuntimeException;
import net.openhft.chronicle.wire.AbstractMarshallable;
import net.openhft.chronicle.wire.ValueIn;
import net.openhft.chronicle.wire.ValueOut;
import net.openhft.chronicle.wire.WireIn;
import net.openhft.chronicle.wire.WireOut;

import org.jetbrains.annotations.NotNull;

class QueueReplicationEvent extends AbstractMarshallable {
    public static final String REPLICATION_EVENT = "re";
    public static final String END_OF_STREAM = "eos";
    /**
     * Set to System.nanoTime() on each write and overwritten by each read, so on the receiver it
     * holds the sender's clock, only meaningful against other readings from that JVM.
     */
    long nanoTimeStamp;
    private long index;
    private Bytes payload = Bytes.elasticByteBuffer();

    QueueReplicationEvent() {
        BytesUtil.unregister(payload);
    }

    @UsedViaReflection
    private QueueReplicationEvent(@NotNull final WireIn wireIn) {
        this();

        this.readMarshallable(wireIn);
    }

    public long index() {
        return index;
    }

    @NotNull
    public Bytes payload() {
        return payload;
    }

    @Override
    public void writeMarshallable(@NotNull WireOut wire) {

        final ValueOut out = wire.getValueOut();

        out.int64_0x(index);
        out.bytesLiteral(payload);
        out.int64(nanoTimeStamp = System.nanoTime());
    }

    /**
     * @param index the index to set
     */
    public void index(final long index) {
        this.index = index;
    }

    void payload(final Bytes<?> bytes) {
        // Reuses the one buffer: clear() drops the old content before the new bytes are copied in.
        payload.clear().write(bytes);
    }

    @Override
    public void readMarshallable(@NotNull WireIn wireIn)
            throws IORuntimeException {

        final ValueIn in = wireIn.getValueIn();

        index = in.int64();
        in.bytesLiteral(payload);
        nanoTimeStamp = in.int64();
    }

}
