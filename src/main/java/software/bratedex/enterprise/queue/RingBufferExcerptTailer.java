/*
 * Reads messages from a BytesRingBuffer through the ExcerptTailer interface. readBytes(Bytes) is
 * the working read path: it copies the next message into the caller's Bytes and passes on the
 * ring's boolean result. Document, text and index-based reads throw UnsupportedOperationException.
 * toStart and toEnd leave the tailer where it is, and only forward reading is allowed.
 */
package software.bratedex.enterprise.queue;

import net.openhft.chronicle.bytes.Bytes;
import net.openhft.chronicle.bytes.BytesRingBuffer;
import net.openhft.chronicle.bytes.ReadBytesMarshallable;
import net.openhft.chronicle.core.io.IORuntimeException;
import net.openhft.chronicle.queue.ChronicleQueue;
import net.openhft.chronicle.queue.ExcerptTailer;
import net.openhft.chronicle.queue.TailerDirection;
import net.openhft.chronicle.queue.TailerState;
import net.openhft.chronicle.wire.DocumentContext;
import net.openhft.chronicle.wire.ReadMarshallable;

import org.jetbrains.annotations.NotNull;

public class RingBufferExcerptTailer implements ExcerptTailer {
    private final BytesRingBuffer ringBuffer;

    public RingBufferExcerptTailer(BytesRingBuffer ringBuffer) {
        this.ringBuffer = ringBuffer;
    }

    public boolean readDocument(@NotNull ReadMarshallable reader) {
        throw new UnsupportedOperationException("todo");
    }

    public boolean readBytes(@NotNull ReadBytesMarshallable readBytesMarshallable) {
        throw new UnsupportedOperationException("todo");
    }

    public boolean readBytes(@NotNull Bytes bytes) {
        // No index or position is kept here; the ring alone decides which message comes next.
        return ringBuffer.read(bytes);
    }

    @NotNull
    @Override
    public DocumentContext readingDocument(boolean includeMetaData) {
        throw new UnsupportedOperationException("todo");
    }

    @Override
    public long index() {
        throw new UnsupportedOperationException();
    }

    /**
     * Ring messages have no cycle, so 0 is returned.
     */
    public int cycle() {
        return 0;
    }

    @Override
    public boolean moveToIndex(long l) {
        throw new UnsupportedOperationException();
    }

    /**
     * The ring has no addressable start or end, so this and toEnd return the tailer unchanged.
     */
    @NotNull
    @Override
    public ExcerptTailer toStart() {
        return this;
    }

    @NotNull
    @Override
    public ExcerptTailer toEnd() {
        return this;
    }

    @NotNull
    @Override
    public TailerDirection direction() {
        return TailerDirection.FORWARD;
    }

    @NotNull
    @Override
    public ExcerptTailer direction(TailerDirection direction) {
        // Any direction other than FORWARD throws; FORWARD is accepted and changes nothing.
        if (direction != TailerDirection.FORWARD)
            throw new UnsupportedOperationException();
        return this;
    }

    @NotNull
    @Override
    public ExcerptTailer afterLastWritten(ChronicleQueue queue) throws IORuntimeException {
        throw new UnsupportedOperationException();
    }

    @NotNull
    @Override
    public TailerState state() {
        throw new UnsupportedOperationException("todo");
    }

    @NotNull
    public String readText() {
        throw new UnsupportedOperationException();
    }

    public boolean readText(StringBuilder sb) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int sourceId() {
        return 0;
    }

    @NotNull
    @Override
    public ChronicleQueue queue() {
        throw new UnsupportedOperationException();
    }
}
