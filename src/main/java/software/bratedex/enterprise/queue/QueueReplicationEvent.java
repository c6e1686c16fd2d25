/*
 * Carries one replicated queue message, its index and payload bytes, and marshals it to and from a
 * wire. Fields are written and read by position in the same order: the index in hex, the payload
 * as a bytes literal, then a System.nanoTime stamp taken at write time, which is comparable only
 * within one JVM.
 */
package software.bratedex.enterprise.queue;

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

    long nanoTimeStamp;

    private long index;
    /**
     * Elastic, so payloads of any size fit; the same buffer is reused by reads and by
     * payload(bytes) rather than being replaced.
     */
    private Bytes payload = Bytes.elasticByteBuffer();

    QueueReplicationEvent() {
        // Runs only when assertions are enabled.
        assert BytesUtil.unregister(payload);
    }

    // for reading by reflection
    @UsedViaReflection
    private QueueReplicationEvent(@NotNull WireIn wireIn) {
        this();
        readMarshallable(wireIn);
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
        ValueOut out = wire.getValueOut();

        out.int64_0x(index);
        out.bytesLiteral(payload);
        // Records the send time in the field as well as writing it to the wire.
        out.int64(nanoTimeStamp = System.nanoTime());
    }

    public void index(long index) {
        this.index = index;
    }

    void payload(Bytes<?> bytes) {
        // Clears this event's own buffer and then copies the caller's bytes into it.
        payload.clear().write(bytes);
    }

    @Override
    public void readMarshallable(@NotNull WireIn wireIn) throws IORuntimeException {
        ValueIn in = wireIn.getValueIn();

        index = in.int64();
        // Reads into the existing payload buffer instead of allocating a new one.
        in.bytesLiteral(payload);
        nanoTimeStamp = in.int64();
    }

}
