/*
 * Exercises a fixed-capacity ring buffer of length-prefixed messages in three ways: as the write
 * buffer behind an asynchronous queue appender, wrapped as a queue whose appender writes and whose
 * tailers consume, and directly through offer, read and clear. Each buffer comes from the
 * ringBuffer helper. The tests check that messages keep their order, that a full buffer refuses a
 * write without storing part of it, that freed space is used again, and that messages still read
 * back whole as their positions move around the buffer.
 */
package software.bratedex.enterprise.queue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import net.openhft.chronicle.bytes.Bytes;
import net.openhft.chronicle.bytes.BytesRingBufferStats;
import net.openhft.chronicle.bytes.NativeBytesStore;
import net.openhft.chronicle.queue.BufferMode;
import net.openhft.chronicle.queue.ExcerptAppender;
import net.openhft.chronicle.queue.ExcerptTailer;
import net.openhft.chronicle.queue.impl.single.SingleChronicleQueue;
import net.openhft.chronicle.wire.DocumentContext;
import net.openhft.chronicle.wire.WireType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class EnterpriseRingBufferTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The store is sized by EnterpriseRingBuffer.sizeFor from the wanted message capacity rather
     * than given that capacity directly, and its capacity is fixed.
     */
    private static EnterpriseRingBuffer ringBuffer(long capacity) {
        return new EnterpriseRingBuffer(NativeBytesStore.nativeStoreWithFixedCapacity(EnterpriseRingBuffer.sizeFor(capacity)));
    }

    @Test
    public void asynchronousAppendsDrainIntoTheQueueInOrder() throws Exception {
        final int count = 5_000;
        // Holds the lowest free byte count of any stats report; it starts at Long.MAX_VALUE so the
        // first report always lowers it.
        final AtomicLong minRemaining = new AtomicLong(Long.MAX_VALUE);
        final Consumer<BytesRingBufferStats> listener =
                stats -> minRemaining.accumulateAndGet(stats.minNumberOfWriteBytesRemaining(), Math::min);
        final EnterpriseChronicleQueueBuilder builder = EnterpriseChronicleQueueBuilder.binary(tmp.newFolder());
        // 4 << 10 is 4096 bytes, while 5000 messages of about 50 characters each total far more,
        // so the buffer has to be drained into the queue many times for every message to arrive.
        builder.writeBufferMode(BufferMode.Asynchronous).bufferCapacity(4 << 10).onRingBufferStats(listener);
        try (SingleChronicleQueue queue = builder.build()) {
            ExcerptAppender appender = queue.acquireAppender();
            // Asynchronous write mode must make the queue hand out the buffered appender, whose
            // ringBuffer() is read below.
            assertTrue(appender instanceof AsyncBufferedAppender);
            for (int i = 0; i < count; i++)
                try (DocumentContext dc = appender.writingDocument()) {
                    dc.wire().write("msg").text("message number " + i + " of the asynchronous appender");
                }

            ExcerptTailer tailer = queue.createTailer();
            List<String> read = new ArrayList<>();
            final long capacity = ((AsyncBufferedAppender) appender).ringBuffer().capacity();
            // waits for the messages and for a stats report made after the writes
            for (long end = System.currentTimeMillis() + 20_000;
                 (read.size() < count || minRemaining.get() >= capacity) && System.currentTimeMillis() < end; )
                read.addAll(EnterpriseQueueTest.readAll(tailer));
            // Checking the count first and then each text by position shows that none was lost,
            // duplicated or reordered across drains.
            assertEquals(count, read.size());
            for (int i = 0; i < count; i++)
                assertEquals("message number " + i + " of the asynchronous appender", read.get(i));
            // A report with fewer than capacity bytes free proves the listener saw the buffer
            // holding data, and not only empty reports.
            assertTrue(minRemaining.get() < capacity);
        }
    }

    @Test
    public void ringBufferQueueReadsBackWhatItsAppenderWritesAndRefusesWhenFull() {
        // The capacity is 256 bytes; writing stops once at least 200 are used, which leaves less
        // room than the long message below needs.
        EnterpriseRingBuffer ringBuffer = ringBuffer(256);
        RingBufferChronicleQueue queue = new RingBufferChronicleQueue(ringBuffer, WireType.BINARY);
        ExcerptAppender appender = queue.acquireAppender();
        int written = 0;
        // readRemaining is the count of bytes held unread, so the loop ends with at least 200 of
        // 256 bytes in use and at most 56 free.
        while (ringBuffer.readRemaining() < 200) {
            try (DocumentContext dc = appender.writingDocument()) {
                dc.wire().write("n").int32(written++);
            }
        }
        long used = ringBuffer.readRemaining();
        try {
            // This 57-character message is longer than the at most 56 bytes left, so writeBytes
            // has to throw IllegalStateException.
            appender.writeBytes(Bytes.from("more than the buffer has left, so it is refused.........."));
            fail();
        } catch (IllegalStateException full) {
        }
        // An unchanged used-byte count shows the refused write stored nothing, not even part of
        // the message.
        assertEquals(used, ringBuffer.readRemaining());

        Bytes<?> bytes = Bytes.elasticByteBuffer();
        for (int i = 0; i < written; i++) {
            bytes.clear();
            // Each fresh tailer reads the next message, so reading removes it from the buffer and
            // the ints come back in the order they were written.
            assertTrue(queue.createTailer().readBytes(bytes));
            try (DocumentContext dc = WireType.BINARY.apply(bytes).readingDocument()) {
                assertEquals(i, dc.wire().read("n").int32());
            }
        }
        // With every message read the buffer is empty, so a message refused earlier for lack of
        // space can now be written.
        assertFalse(queue.createTailer().readBytes(bytes));
        appender.writeBytes(Bytes.from("fits again"));
        bytes.clear();
        assertTrue(queue.createTailer().readBytes(bytes));
        assertEquals("fits again", bytes.toString());
    }

    @Test
    public void messagesWrapAroundTheEndAndFillTheBufferExactly() {
        EnterpriseRingBuffer ringBuffer = ringBuffer(64);
        Bytes<?> out = Bytes.elasticByteBuffer();
        assertTrue(ringBuffer.isEmpty());
        // Reading an empty buffer returns false.
        assertFalse(ringBuffer.read(out));

        // a 60-byte message and its length fill all 64 bytes
        assertTrue(ringBuffer.offer(Bytes.from(repeat('x', 60))));
        // The buffer is full, so even an empty message, which still needs room for its length, is
        // refused.
        assertFalse(ringBuffer.offer(Bytes.from("")));
        assertTrue(ringBuffer.read(out));
        assertEquals(repeat('x', 60), out.toString());
        // Reading the only message frees all 64 bytes.
        assertTrue(ringBuffer.isEmpty());

        // 13-byte messages take 20 bytes each, so they start and end at ever other places
        for (int i = 0; i < 20; i++) {
            String message = "message-" + (10000 + i);
            assertTrue(ringBuffer.offer(Bytes.from(message)));
            assertTrue(ringBuffer.offer(Bytes.from(message.toUpperCase())));
            out.clear();
            assertTrue(ringBuffer.read(out));
            assertEquals(message, out.toString());
            out.clear();
            assertTrue(ringBuffer.read(out));
            assertEquals(message.toUpperCase(), out.toString());
        }

        assertTrue(ringBuffer.offer(Bytes.from("left behind")));
        // clear drops the unread message, so the buffer reports empty afterwards and has nothing
        // to read.
        ringBuffer.clear();
        assertTrue(ringBuffer.isEmpty());
        assertFalse(ringBuffer.read(out));
    }

    private static String repeat(char c, int times) {
        // A new char array holds only '\0', so replacing that char yields times copies of c.
        return new String(new char[times]).replace('\0', c);
    }
}
