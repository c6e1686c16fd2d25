/*
 * Base for appenders that build an excerpt in their own elastic wire and hand the finished bytes
 * to a wrapped appender. The object is its own document context. `writingDocument` records the
 * metadata flag and prepares the staging bytes, callers write into `wire`, and `close` aligns them
 * and calls `writeBytes(BytesStore)`, which subclasses override to choose how the bytes reach the
 * queue. One staging buffer is reused, so a document must be closed before the next is started.
 * Most other `ExcerptAppender` calls pass straight to the wrapped appender.
 */
package software.bratedex.enterprise.queue;

import net.openhft.chronicle.bytes.Bytes;
import net.openhft.chronicle.bytes.BytesStore;
import net.openhft.chronicle.bytes.WriteBytesMarshallable;
import net.openhft.chronicle.core.util.Updater;
import net.openhft.chronicle.queue.ChronicleQueue;
import net.openhft.chronicle.queue.ExcerptAppender;
import net.openhft.chronicle.wire.DocumentContext;
import net.openhft.chronicle.wire.MarshallableOut;
import net.openhft.chronicle.wire.UnrecoverableTimeoutException;
import net.openhft.chronicle.wire.WriteDocumentContext;
import net.openhft.chronicle.wire.WriteMarshallable;

import org.jetbrains.annotations.NotNull;

public abstract class DelegatingAppender extends WriteDocumentContext implements ExcerptAppender {

    @NotNull
    final protected ExcerptAppender underlyingAppender;
    /**
     * Runs on the staging bytes before every data excerpt; metadata excerpts are simply cleared
     * instead.
     */
    protected final Updater<Bytes> initializer;

    DelegatingAppender(@NotNull ExcerptAppender underlyingAppender, Updater<Bytes> initializer) {
        super(underlyingAppender.queue().wireType().apply(Bytes.allocateElasticDirect()));
        this.underlyingAppender = underlyingAppender;
        this.initializer = initializer;
    }

    @Override
    public void pretouch() {
        underlyingAppender.pretouch();
    }

    @Override
    public void metaData(boolean metaData) {
        super.metaData(metaData);
    }

    @Override
    public long index() {
        // This reports the last excerpt the wrapped appender wrote, not the one currently being
        // staged.
        return underlyingAppender.lastIndexAppended();
    }

    @Override
    public boolean recordHistory() {
        return underlyingAppender.recordHistory();
    }

    @Override
    public ExcerptAppender lazyIndexing(boolean lazyIndexing) {
        underlyingAppender.lazyIndexing(lazyIndexing);
        return this;
    }

    @Override
    public boolean lazyIndexing() {
        return underlyingAppender.lazyIndexing();
    }

    @NotNull
    @Override
    public DocumentContext writingDocument(boolean metaData) {
        // `metaData` is overridable, and `AsyncBufferedAppender` rejects true here.
        metaData(metaData);
        Bytes<?> bytes = wire.bytes();
        if (metaData) {
            bytes.clear();
        } else {
            initializer.update(bytes);
        }
        return this;
    }

    @Override
    public void close() {
        // An empty excerpt gets 4 bytes of padding so that something is written. Any other excerpt
        // is aligned to a 4-byte boundary.
        if (wire.bytes().isEmpty())
            wire.addPadding(4);
        else
            wire.writeAlignTo(4, 0);
        // `writeBytes` is virtual, so each subclass decides how the staged bytes are delivered.
        writeBytes(wire.bytes());
    }

    /**
     * The metadata flag is not set here; it relies on `writeBytes` having cleared it after any
     * earlier metadata excerpt.
     */
    public void writeDocument(@NotNull WriteMarshallable writer) {
        Bytes<?> bytes = wire.bytes();
        initializer.update(bytes);
        writer.writeMarshallable(wire);
        close();
    }

    public void writeText(@NotNull CharSequence text) throws UnrecoverableTimeoutException {
        // `writingDocument()` returns this object, so closing the try block runs `close()` and
        // sends the text through `writeBytes`.
        try (final DocumentContext dc = writingDocument()) {
            final Bytes<?> bytes = dc.wire().bytes();
            bytes.append8bit(text);

            // ensure 32bit alignment
            int pad = (int) (-bytes.readRemaining() & 3);

            for (int i = 0; i < pad; i++) {
                bytes.writeByte((byte) 0);
            }
        }
    }

    @Override
    public void writeBytes(@NotNull WriteBytesMarshallable marshallable) {
        final Bytes<?> bytes = wire.bytes();
        initializer.update(bytes);

        marshallable.writeMarshallable(bytes);
        close();

    }

    @Override
    public void writeBytes(@NotNull BytesStore bytes) {
        // Metadata goes into its own document on the wrapped appender, and the flag is then
        // cleared so later writes are data.
        if (isMetaData()) {
            try (final DocumentContext dc = underlyingAppender.writingDocument(true)) {
                dc.wire().bytes().write(bytes);
            }
            metaData(false);
        } else {
            // Data bytes are handed to the wrapped appender as they are.
            underlyingAppender.writeBytes(bytes);
        }
    }

    @Override
    public long lastIndexAppended() {
        return underlyingAppender.lastIndexAppended();
    }

    @Override
    public int cycle() {
        return underlyingAppender.cycle();
    }

    @Override
    public void padToCacheAlign(MarshallableOut.Padding padding) {
        underlyingAppender.padToCacheAlign(padding);
    }

    @Override
    public MarshallableOut.Padding padToCacheAlignMode() {
        return underlyingAppender.padToCacheAlignMode();
    }

    @NotNull
    @Override
    public ChronicleQueue queue() {
        return underlyingAppender.queue();
    }
}
