/*
 * Writes messages into a BytesRingBuffer through the ExcerptAppender interface. Each message is
 * first built in one reusable native buffer, temp, either through the document context or through
 * a marshallable. It is then offered to the ring as a whole. Every write path clears temp first,
 * so only one message can be in progress at a time; no indexes or cycles are tracked.
 */
package software.bratedex.enterprise.queue;

import net.openhft.chronicle.bytes.Bytes;
import net.openhft.chronicle.bytes.BytesRingBuffer;
import net.openhft.chronicle.bytes.BytesStore;
import net.openhft.chronicle.bytes.BytesUtil;
import net.openhft.chronicle.bytes.NativeBytes;
import net.openhft.chronicle.bytes.WriteBytesMarshallable;
import net.openhft.chronicle.queue.ChronicleQueue;
import net.openhft.chronicle.queue.ExcerptAppender;
import net.openhft.chronicle.wire.DocumentContext;
import net.openhft.chronicle.wire.MarshallableOut;
import net.openhft.chronicle.wire.Wire;
import net.openhft.chronicle.wire.WireType;
import net.openhft.chronicle.wire.WriteDocumentContext;
import net.openhft.chronicle.wire.WriteMarshallable;

import org.jetbrains.annotations.NotNull;

public class RingBufferExcerptAppender implements ExcerptAppender {
    @NotNull
    private final BytesRingBuffer bytesRingBuffer;
    /**
     * Scratch buffer sized to the ring's capacity; each write path builds into it and then offers
     * its contents to the ring.
     */
    @NotNull
    private final Bytes temp;
    /**
     * Wire of the queue's type layered on temp, so anything written through it lands in temp.
     */
    private final Wire wire;
    @NotNull
    private final RingDocumentContext dc;
    private MarshallableOut.Padding padToCacheAlign;

    public RingBufferExcerptAppender(@NotNull BytesRingBuffer bytesRingBuffer, @NotNull WireType wireType) {
        this.bytesRingBuffer = bytesRingBuffer;
        temp = NativeBytes.nativeBytes(bytesRingBuffer.capacity());
        // Kept inside assert, so the unregister call runs only when assertions are enabled.
        assert BytesUtil.unregister(temp);
        wire = wireType.apply(temp);
        dc = new RingDocumentContext(wire, this);
    }

    @Override
    public ExcerptAppender lazyIndexing(boolean condition) {
        return this;
    }

    @Override
    public boolean lazyIndexing() {
        return false;
    }

    @NotNull
    @Override
    public DocumentContext writingDocument(boolean metaData) {
        // Only data documents are allowed. temp is cleared before the header starts, and the
        // message reaches the ring only when the returned context is closed.
        assert !metaData;
        temp.clear();
        dc.start(false);
        return dc;
    }

    /**
     * Serialises the writer through the wire into temp and offers the result; a full ring surfaces
     * as the IllegalStateException from writeBytes.
     */
    public void writeDocument(@NotNull WriteMarshallable writer) {
        temp.clear();
        writer.writeMarshallable(wire);
        writeBytes(temp);
    }

    @Override
    public void writeBytes(@NotNull WriteBytesMarshallable writeBytesMarshallable) {
        temp.clear();
        writeBytesMarshallable.writeMarshallable(temp);
        writeBytes(temp);
    }

    @Override
    public void writeBytes(@NotNull BytesStore bytes) {
        // A ring without room for the whole message refuses it, and the caller is told.
        if (!bytesRingBuffer.offer(bytes))
            throw new IllegalStateException("ring buffer full, " + bytes.readRemaining() + " bytes not written");
    }

    @Override
    public long lastIndexAppended() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int cycle() {
        return 0;
    }

    @Override
    public void padToCacheAlign(MarshallableOut.Padding padToCacheAlign) {
        this.padToCacheAlign = padToCacheAlign;
    }

    @Override
    public MarshallableOut.Padding padToCacheAlignMode() {
        return padToCacheAlign;
    }

    public int sourceId() {
        return 0;
    }

    @NotNull
    @Override
    public ChronicleQueue queue() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean recordHistory() {
        return false;
    }

    /**
     * Bridges the Wire document API to the ring: a WriteDocumentContext frames the document in
     * temp, and close offers the framed bytes to the ring.
     */
    class RingDocumentContext implements DocumentContext {
        private final RingBufferExcerptAppender appender;
        private Wire wire;
        private WriteDocumentContext dc;

        RingDocumentContext(@NotNull Wire wire, RingBufferExcerptAppender appender) {
            this.wire = wire;
            this.appender = appender;
            dc = new WriteDocumentContext(wire);
        }

        @Override
        public boolean isMetaData() {
            return dc.isMetaData();
        }

        public void metaData(boolean metaData) {
            dc.metaData(metaData);
        }

        @Override
        public boolean isPresent() {
            return dc.isPresent();
        }

        @Override
        public boolean isData() {
            return dc.isData();
        }

        @Override
        public Wire wire() {
            return wire;
        }

        public void start(boolean metaData) {
            dc.start(metaData);
        }

        @Override
        public long index() {
            // Documents written here carry no queue index, so 0 is reported.
            return 0;
        }

        public boolean isNotComplete() {
            return false;
        }

        public int sourceId() {
            return -1;
        }

        @Override
        public void close() {
            // Order matters here. The WriteDocumentContext must close first to finish the document
            // header in temp, and only then are the bytes offered. A full ring makes this close
            // throw IllegalStateException.
            dc.close();
            appender.writeBytes(temp);
        }
    }
}
