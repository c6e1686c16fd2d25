/*
 * Stages excerpts in a fixed-size native ring buffer on the caller's thread and copies them into
 * the wrapped appender from an event-loop thread. The constructor registers one handler that
 * drains ring entries into the wrapped appender and a second that reports ring statistics, then
 * starts the loop. Callers fill the inherited staging wire through `writingDocument` and `close`,
 * which ends in `writeBytes` pushing the bytes into the ring. Metadata writes and `index()` are
 * refused because nothing reaches the queue synchronously.
 */
package software.bratedex.enterprise.queue;

import java.util.function.Consumer;

import net.openhft.chronicle.bytes.BytesRingBuffer;
import net.openhft.chronicle.bytes.BytesRingBufferStats;
import net.openhft.chronicle.bytes.BytesStore;
import net.openhft.chronicle.bytes.NativeBytesStore;
import net.openhft.chronicle.bytes.WriteBytesMarshallable;
import net.openhft.chronicle.core.threads.EventHandler;
import net.openhft.chronicle.core.threads.EventLoop;
import net.openhft.chronicle.core.threads.HandlerPriority;
import net.openhft.chronicle.core.threads.InvalidEventHandlerException;
import net.openhft.chronicle.queue.ExcerptAppender;
import net.openhft.chronicle.threads.Pauser;

import org.jetbrains.annotations.NotNull;

public class AsyncBufferedAppender extends DelegatingAppender {

    @NotNull
    private final BytesRingBuffer ringBuffer;
    @NotNull
    private final EventLoop eventLoop;
    private final Pauser pauser;

    AsyncBufferedAppender(@NotNull EventLoop eventLoop,
                          @NotNull ExcerptAppender underlyingAppender,
                          long ringBufferCapacity,
                          @NotNull Consumer<BytesRingBufferStats> ringBufferStats,
                          Pauser pauser) {
        // The initializer clears the staging buffer before each data excerpt, so the buffer holds
        // only the new excerpt.
        super(underlyingAppender, buffer -> buffer.clear());
        this.eventLoop = eventLoop;
        this.pauser = pauser;
        // With a fixed capacity, `offer` fails when the ring is full instead of growing it, which
        // drives the waiting loop in `writeBytes`.
        ringBuffer = new EnterpriseRingBuffer(NativeBytesStore.nativeStoreWithFixedCapacity(ringBufferCapacity));
        // `ringBuffer::read` serves as the `WriteBytesMarshallable`, copying one ring entry into
        // the bytes of the wrapped appender.
        eventLoop.addHandler(new RingToQueueEventHandler(underlyingAppender, ringBuffer::read));
        eventLoop.addHandler(new MonitorRingEventHandler(ringBufferStats));
        eventLoop.start();
    }

    @Override
    public long index() {
        // The index is only known once the loop thread has written the excerpt.
        throw new UnsupportedOperationException("Unsupported for Buffered Appends");
    }

    @NotNull
    public BytesRingBuffer ringBuffer() {
        return ringBuffer;
    }

    @Override
    public void writeBytes(@NotNull final BytesStore bytes) {
        // This is back-pressure: while the ring is full, the loop is woken to drain it and the
        // caller pauses before retrying. An interrupt ends the wait with an exception, and the
        // excerpt is not queued.
        while (!ringBuffer.offer(bytes)) {
            eventLoop.unpause();
            pauser.pause();
            if (Thread.currentThread().isInterrupted()) {
                throw new IllegalStateException("Interrupted");
            }
        }
        // The pauser is reset after a successful offer so that the next full-ring wait starts
        // afresh, and the loop is woken to pick up the new entry.
        pauser.reset();
        eventLoop.unpause();
    }

    @Override
    public void metaData(boolean metaData) {
        // Unlike the base class, the flag is never stored, and only false is accepted.
        if (metaData) {
            throw new IllegalStateException("Cannot write metaData asynchronously");
        }
    }

    class MonitorRingEventHandler implements EventHandler {

        private final Consumer<BytesRingBufferStats> ringBufferStats;

        MonitorRingEventHandler(Consumer<BytesRingBufferStats> ringBufferStats) {
            this.ringBufferStats = ringBufferStats;
        }

        @Override
        public boolean action() throws InvalidEventHandlerException {
            // The ring buffer itself is handed over as the stats object, on the loop thread.
            ringBufferStats.accept(ringBuffer);
            return true;
        }

        @NotNull
        @Override
        public HandlerPriority priority() {
            return HandlerPriority.MONITOR;
        }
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
            if (ringBuffer.isEmpty()) {
                // Returning false reports that no work was done, so the loop may pause.
                return false;
            }
            // Each action moves one ring entry into the queue.
            underlyingAppender.writeBytes(writer);
            return true;
        }

        @NotNull
        @Override
        public HandlerPriority priority() {
            return HandlerPriority.REPLICATION;
        }
    }
}
