/*
 * Buffers appends to a Chronicle queue so that writers do not wait for the queue itself. Each
 * message is first serialized into a reusable wire buffer and then copied into a fixed-capacity
 * native ring buffer. Handlers on an event loop drain the ring into the real appender and report
 * ring statistics to a consumer. A writer blocks through the pauser only while the ring is full,
 * and it wakes the loop after each successful offer. Queue position queries throw, while cycle,
 * padding and lazy-indexing calls pass through to the real appender.
 */
package software.bratedex.enterprise.queue;

import java.util.function.Consumer;

import net.openhft.chronicle.bytes.Bytes;
import net.openhft.chronicle.bytes.BytesRingBuffer;
import net.openhft.chronicle.bytes.BytesRingBufferStats;
import net.openhft.chronicle.bytes.BytesStore;
import net.openhft.chronicle.bytes.NativeBytesStore;
import net.openhft.chronicle.bytes.WriteBytesMarshallable;
import net.openhft.chronicle.core.threads.EventHandler;
import net.openhft.chronicle.core.threads.EventLoop;
import net.openhft.chronicle.core.threads.HandlerPriority;
import net.openhft.chronicle.core.threads.InvalidEventHandlerException;
import net.openhft.chronicle.queue.ChronicleQueue;
import net.openhft.chronicle.queue.ExcerptAppender;
import net.openhft.chronicle.threads.Pauser;
import net.openhft.chronicle.wire.DocumentContext;
import net.openhft.chronicle.wire.MarshallableOut;
import net.openhft.chronicle.wire.WriteDocumentContext;
import net.openhft.chronicle.wire.WriteMarshallable;

import org.jetbrains.annotations.NotNull;

/**
 * An enum with no constants only serves as a holder for the nested appender class and cannot be
 * instantiated.
 */
public enum EnterpriseExcerpts {
    ;

    public static class BufferedAppender extends WriteDocumentContext implements ExcerptAppender {

        @NotNull
        private final BytesRingBuffer ringBuffer;
        @NotNull
        private final ExcerptAppender underlyingAppender;
        @NotNull
        private final EventLoop eventLoop;
        private final Pauser pauser;

        BufferedAppender(@NotNull EventLoop eventLoop,
                                 @NotNull ExcerptAppender underlyingAppender,
                                 long ringBufferCapacity,
                                 @NotNull Consumer<BytesRingBufferStats> ringBufferStats,
                                 Pauser pauser) {
            // The staging wire uses the real queue's wire type over a growable buffer, so message
            // bytes match what the queue expects before they are copied into the ring.
            super(underlyingAppender.queue().wireType().apply(Bytes.elasticByteBuffer()));
            this.eventLoop = eventLoop;
            // The ring's capacity is fixed at construction, so a writer that finds too little free
            // space waits in writeBytes until the event loop drains the ring.
            this.ringBuffer = new EnterpriseRingBuffer(NativeBytesStore.nativeStoreWithFixedCapacity(ringBufferCapacity));
            this.underlyingAppender = underlyingAppender;
            this.pauser = pauser;

            // The writer reads the next message out of the ring into the bytes supplied by the
            // real appender, which keeps all queue writes on the event loop thread.
            final WriteBytesMarshallable writer = ringBuffer::read;
            eventLoop.addHandler(new RingToQueueEventHandler(underlyingAppender, writer));
            eventLoop.addHandler(new MonitorRingEventHandler(ringBufferStats));
            // Both handlers are registered before the loop starts, so draining and monitoring
            // begin together.
            eventLoop.start();
        }

        @Override
        public long index() {
            throw new UnsupportedOperationException("Unsupported for Buffered Appends");
        }

        public boolean recordHistory() {
            return false;
        }

        @NotNull
        public BytesRingBuffer ringBuffer() {
            return ringBuffer;
        }

        @NotNull
        @Override
        public DocumentContext writingDocument(boolean metaData) {
            @NotNull final Bytes<?> bytes = this.wire.bytes();
            bytes.clear();
            return this;
        }

        @Override
        public void close() {
            final Bytes<?> bytes = this.wire.bytes();
            // Closing the context offers everything written since writingDocument to the ring, and
            // may block while the ring is full.
            writeBytes(bytes);
        }

        public void writeDocument(@NotNull WriteMarshallable writer) {
            @NotNull final Bytes<?> bytes = this.wire.bytes();
            bytes.clear();
            // Serialization goes into the staging wire first, so only complete messages ever reach
            // the ring.
            writer.writeMarshallable(this.wire);
            writeBytes(bytes);
        }

        @Override
        public void writeBytes(@NotNull WriteBytesMarshallable marshallable) {
            @NotNull final Bytes<?> bytes = wire.bytes();
            bytes.clear();
            marshallable.writeMarshallable(bytes);
            writeBytes(bytes);
        }

        @Override
        public void writeBytes(@NotNull BytesStore bytes) {
            // wait with the pauser until the ring buffer has room for the message
            while (!ringBuffer.offer(bytes)) {
                pauser.pause();
                // Interruption is checked after each pause so a writer stuck on a full ring can be
                // stopped, and this surfaces as an IllegalStateException.
                if (Thread.currentThread().isInterrupted())
                    throw new IllegalStateException("Interrupted");
            }
            // Resetting the pauser makes the next wait start again from its shortest pause, and
            // unpause wakes the loop if it went idle on an empty ring.
            pauser.reset();
            eventLoop.unpause();
        }

        public long lastIndexAppended() {
            throw new UnsupportedOperationException("");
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

        @Override
        @NotNull
        public ExcerptAppender lazyIndexing(boolean lazyIndexing) {
            underlyingAppender.lazyIndexing(lazyIndexing);
            return this;
        }

        @Override
        public boolean lazyIndexing() {
            return underlyingAppender.lazyIndexing();
        }

        @Override
        @NotNull
        public ChronicleQueue queue() {
            throw new UnsupportedOperationException();
        }

        class RingToQueueEventHandler implements EventHandler {
            private final ExcerptAppender underlyingAppender;
            private final WriteBytesMarshallable writer;

            RingToQueueEventHandler(ExcerptAppender underlyingAppender, WriteBytesMarshallable writer) {
                this.underlyingAppender = underlyingAppender;
                this.writer = writer;
            }

            @Override
            public boolean action() throws InvalidEventHandlerException, InterruptedException {
                // Returning false reports no work, which lets the loop back off, while true asks
                // the loop to call again soon.
                if (ringBuffer.isEmpty()) {
                    return false;
                }
                // The real appender opens the excerpt and the writer fills it from the ring.
                underlyingAppender.writeBytes(writer);
                return true;
            }

            @NotNull
            @Override
            public HandlerPriority priority() {
                // REPLICATION priority keeps this handler apart from the monitor handler's MONITOR
                // priority.
                return HandlerPriority.REPLICATION;
            }
        }

        private class MonitorRingEventHandler implements EventHandler {

            private final Consumer<BytesRingBufferStats> ringBufferStats;

            public MonitorRingEventHandler(final Consumer<BytesRingBufferStats> ringBufferStats) {
                this.ringBufferStats = ringBufferStats;
            }

            @Override
            public boolean action() throws InvalidEventHandlerException {
                // The ring itself is passed as the statistics object, so the consumer reads live
                // values rather than a snapshot.
                ringBufferStats.accept(ringBuffer);
                return true;
            }

            @NotNull
            @Override
            public HandlerPriority priority() {
                return HandlerPriority.MONITOR;
            }
        }
    }
}
