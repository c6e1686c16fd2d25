/*
 * Wraps a tailer so that each excerpt is copied, and decoded if a decoder is given, into a private
 * elastic buffer, which callers then read through this object as the document context.
 * `readingDocument` closes the wrapped document before returning, so the copy stays readable after
 * the wrapped tailer moves on. For data excerpts, a header reader sees the payload before the
 * caller does. Positioning calls pass through to the wrapped tailer and return this object. The
 * index of the last excerpt read is cached until `close`.
 */
package software.bratedex.enterprise.queue;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.openhft.chronicle.bytes.Bytes;
import net.openhft.chronicle.bytes.BytesStore;
import net.openhft.chronicle.core.io.IORuntimeException;
import net.openhft.chronicle.queue.ChronicleQueue;
import net.openhft.chronicle.queue.ExcerptTailer;
import net.openhft.chronicle.queue.TailerDirection;
import net.openhft.chronicle.queue.TailerState;
import net.openhft.chronicle.queue.impl.RollingChronicleQueue;
import net.openhft.chronicle.wire.BinaryReadDocumentContext;
import net.openhft.chronicle.wire.DocumentContext;

import org.jetbrains.annotations.NotNull;

public class BufferedTailer extends BinaryReadDocumentContext implements ExcerptTailer {

    private final ExcerptTailer tailer;
    private final Consumer<Bytes> messageHeaderReader;
    private final BiConsumer<BytesStore, Bytes> decoding;
    /**
     * `Long.MIN_VALUE` means no document is open, and `index()` then asks the wrapped tailer
     * instead.
     */
    private long index = Long.MIN_VALUE;

    public BufferedTailer(ExcerptTailer tailer, Consumer<Bytes> messageHeaderReader, BiConsumer<BytesStore, Bytes> decoding) {
        // The private buffer uses the queue's wire type, so the copied bytes are read in the same
        // format.
        super(tailer.queue().wireType().apply(Bytes.allocateElasticDirect()));
        this.tailer = tailer;
        this.messageHeaderReader = messageHeaderReader;
        this.decoding = decoding;
    }

    @Override
    public int sourceId() {
        return tailer.sourceId();
    }

    @Override
    public RollingChronicleQueue queue() {
        return (RollingChronicleQueue) tailer.queue();
    }

    @Override
    public DocumentContext readingDocument(boolean includeMetaData) {
        // The wrapped document is closed when this block ends, before this object is returned.
        // Everything needed is copied out first.
        try (DocumentContext dc = tailer.readingDocument(includeMetaData)) {
            present = dc.isPresent();
            metaData(dc.isMetaData());
            // The buffer is cleared even when nothing is present, so the previous excerpt can no
            // longer be read.
            wire.bytes().clear();

            if (present) {
                start = -4L;
                lastStart = -4L;
                Bytes<?> source = dc.wire().bytes();
                // Metadata is never decoded, only copied.
                if (decoding != null && !dc.isMetaData()) {
                    decoding.accept(source, wire.bytes());

                } else {
                    wire.bytes().write(source);
                }
                if (dc.isData()) {
                    // The header reader works on the decoded copy, not on the wrapped tailer's
                    // bytes.
                    messageHeaderReader.accept(wire.bytes());
                }
            }
            // The index is recorded even when no document was present.
            index = dc.index();
        }
        return this;
    }

    @Override
    public long index() {
        return index == Long.MIN_VALUE ?
                tailer.index() :
                index;
    }

    @Override
    public void close() {
        super.close();
        // After `close`, `index()` falls back to the wrapped tailer's position.
        index = Long.MIN_VALUE;
    }

    public int cycle() {
        // The cycle comes from the last index read here, or from the wrapped tailer's index when
        // no document is open.
        return queue().rollCycle().toCycle(index());
    }

    @Override
    public boolean moveToIndex(final long index) {
        // The cached index is not cleared here, so `index()` keeps reporting the last excerpt read
        // until `close`.
        return tailer.moveToIndex(index);
    }

    @NotNull
    @Override
    public ExcerptTailer toStart() {
        // This object is returned, not the wrapped tailer, so chained reads are decoded too.
        tailer.toStart();
        return this;
    }

    @NotNull
    @Override
    public ExcerptTailer toEnd() {
        tailer.toEnd();
        return this;
    }

    @Override
    public TailerDirection direction() {
        return tailer.direction();
    }

    @Override
    public ExcerptTailer direction(TailerDirection direction) {
        tailer.direction(direction);
        return this;
    }

    @Override
    public ExcerptTailer afterLastWritten(ChronicleQueue queue) throws IORuntimeException {
        tailer.afterLastWritten(queue);
        return this;
    }

    @Override
    public TailerState state() {
        return tailer.state();
    }
}
