/*
 * Adapts one BytesRingBuffer to the ChronicleQueue interface, handing out a single shared appender
 * and a single shared tailer that write to and read from the same ring. Operations with no ring
 * equivalent, such as indexes, files, clearing and dumps, throw UnsupportedOperationException.
 */
package software.bratedex.enterprise.queue;

import java.io.File;
import java.io.Writer;

import net.openhft.chronicle.bytes.BytesRingBuffer;
import net.openhft.chronicle.queue.ChronicleQueue;
import net.openhft.chronicle.queue.ExcerptAppender;
import net.openhft.chronicle.queue.ExcerptTailer;
import net.openhft.chronicle.wire.WireType;

import org.jetbrains.annotations.NotNull;

public class RingBufferChronicleQueue implements ChronicleQueue {
    @NotNull
    final BytesRingBuffer ringBuffer;
    private WireType wireType;
    @NotNull
    private RingBufferExcerptAppender ringBufferExcerptAppender;
    private RingBufferExcerptTailer ringBufferExcerptTailer;

    public RingBufferChronicleQueue(@NotNull BytesRingBuffer ringBuffer, @NotNull WireType wireType) {
        this.ringBuffer = ringBuffer;
        // The appender and tailer are built once here over the same ring, so every caller of
        // acquireAppender or createTailer shares these two instances and their state.
        ringBufferExcerptAppender = new RingBufferExcerptAppender(ringBuffer, wireType);
        ringBufferExcerptTailer = new RingBufferExcerptTailer(ringBuffer);
        this.wireType = wireType;
    }

    @NotNull
    public ExcerptTailer createTailer() {
        // Returns the same tailer on every call, not a fresh one positioned independently.
        return ringBufferExcerptTailer;
    }

    @NotNull
    public ExcerptAppender acquireAppender() {
        return ringBufferExcerptAppender;
    }

    public long firstIndex() {
        throw new UnsupportedOperationException();
    }

    @Override
    @NotNull
    public WireType wireType() {
        return wireType;
    }

    public void close() {
        throw new UnsupportedOperationException("todo");
    }

    public void clear() {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @NotNull
    @Override
    public File file() {
        throw new UnsupportedOperationException();
    }

    @NotNull
    public String dump() {
        throw new UnsupportedOperationException();
    }

    public void dump(Writer writer, long fromIndex, long toIndex) {
        throw new UnsupportedOperationException();
    }

    public int sourceId() {
        return -1;
    }
}
