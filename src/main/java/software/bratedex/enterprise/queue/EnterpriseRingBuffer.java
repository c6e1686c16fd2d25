package software.bratedex.enterprise.queue;

import java.util.concurrent.atomic.AtomicLong;

import net.openhft.chronicle.bytes.BytesOut;
import net.openhft.chronicle.bytes.BytesRingBuffer;
import net.openhft.chronicle.bytes.BytesStore;

import org.jetbrains.annotations.NotNull;

/**
 * A ring buffer of length-prefixed messages over a fixed bytes store. The store starts with a
 * header holding the write and read positions, each on its own cache line; the rest holds the
 * messages. Positions only grow, and a position's place in the ring is its value modulo the
 * capacity. Each message is a 4-byte length followed by its bytes, padded to 4 bytes, so a length
 * never wraps. Writers take a lock; there is one reader.
 */
public class EnterpriseRingBuffer implements BytesRingBuffer {
    private static final long WRITE_POSITION = 0;
    private static final long READ_POSITION = 64;
    private static final long HEADER = 128;

    @NotNull
    private final BytesStore bytesStore;
    private final long capacity;
    private final AtomicLong readCount = new AtomicLong();
    private final AtomicLong writeCount = new AtomicLong();
    private volatile long minNumberOfWriteBytesRemaining = Long.MAX_VALUE;
    private volatile long maxCopyTimeNs;

    public EnterpriseRingBuffer(@NotNull BytesStore bytesStore) {
        this.bytesStore = bytesStore;
        this.capacity = (bytesStore.capacity() - HEADER) & ~3L;
        if (capacity <= 4)
            throw new IllegalArgumentException("bytesStore too small: " + bytesStore.capacity());
        bytesStore.writeOrderedLong(WRITE_POSITION, 0);
        bytesStore.writeOrderedLong(READ_POSITION, 0);
    }

    /**
     * @return the size of bytes store that holds {@code capacity} bytes of messages and the header
     */
    public static long sizeFor(long capacity) {
        return HEADER + ((capacity + 3) & ~3L);
    }

    /**
     * @return the bytes a message of {@code length} takes in the ring: its length and its padded bytes
     */
    private static long recordSize(long length) {
        return 4 + ((length + 3) & ~3L);
    }

    @Override
    public synchronized boolean offer(@NotNull BytesStore bytes) {
        final long length = bytes.readRemaining();
        final long writePosition = bytesStore.readVolatileLong(WRITE_POSITION);
        final long free = capacity - (writePosition - bytesStore.readVolatileLong(READ_POSITION));
        final long required = recordSize(length);
        if (required > free)
            return false;
        bytesStore.writeInt(HEADER + writePosition % capacity, (int) length);
        // a message that runs past the end of the ring goes on at its start
        final long at = (writePosition + 4) % capacity;
        final long first = Math.min(length, capacity - at);
        bytesStore.write(HEADER + at, bytes, bytes.readPosition(), first);
        bytesStore.write(HEADER, bytes, bytes.readPosition() + first, length - first);
        bytesStore.writeOrderedLong(WRITE_POSITION, writePosition + required);
        if (free - required < minNumberOfWriteBytesRemaining)
            minNumberOfWriteBytesRemaining = free - required;
        writeCount.incrementAndGet();
        return true;
    }

    @Override
    public boolean read(@NotNull BytesOut using) {
        final long readPosition = bytesStore.readVolatileLong(READ_POSITION);
        if (readPosition == bytesStore.readVolatileLong(WRITE_POSITION))
            return false;
        final long length = bytesStore.readInt(HEADER + readPosition % capacity);
        final long start = System.nanoTime();
        final long at = (readPosition + 4) % capacity;
        final long first = Math.min(length, capacity - at);
        using.write(bytesStore, HEADER + at, first);
        using.write(bytesStore, HEADER, length - first);
        final long copyTimeNs = System.nanoTime() - start;
        if (copyTimeNs > maxCopyTimeNs)
            maxCopyTimeNs = copyTimeNs;
        bytesStore.writeOrderedLong(READ_POSITION, readPosition + recordSize(length));
        readCount.incrementAndGet();
        return true;
    }

    @Override
    public long readRemaining() {
        return bytesStore.readVolatileLong(WRITE_POSITION) - bytesStore.readVolatileLong(READ_POSITION);
    }

    @Override
    public boolean isEmpty() {
        return readRemaining() == 0;
    }

    @Override
    public synchronized void clear() {
        bytesStore.writeOrderedLong(READ_POSITION, bytesStore.readVolatileLong(WRITE_POSITION));
    }

    @Override
    public long minNumberOfWriteBytesRemaining() {
        final long min = minNumberOfWriteBytesRemaining;
        minNumberOfWriteBytesRemaining = Long.MAX_VALUE;
        return min;
    }

    @Override
    public long capacity() {
        return capacity;
    }

    @Override
    public long getAndClearReadCount() {
        return readCount.getAndSet(0);
    }

    @Override
    public long getAndClearWriteCount() {
        return writeCount.getAndSet(0);
    }

    @Override
    public long maxCopyTimeNs() {
        return maxCopyTimeNs;
    }
}
