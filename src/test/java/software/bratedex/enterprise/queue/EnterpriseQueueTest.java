/*
 * Exercises the enterprise queue builder on temporary folders. The tests cover binary and
 * fieldless binary queues in Copy and None buffer modes, AES encryption, buffer-mode forcing,
 * message headers, and a daily roll at a set local time around a daylight-saving change. Each
 * message is written as one text field named msg per document and read back through readAll, so
 * each test compares the written and read arrays. Copy mode shows as the appender and tailer being
 * BufferedAppender and BufferedTailer.
 */
package software.bratedex.enterprise.queue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import net.openhft.chronicle.core.time.SetTimeProvider;
import net.openhft.chronicle.queue.BufferMode;
import net.openhft.chronicle.queue.ExcerptAppender;
import net.openhft.chronicle.queue.ExcerptTailer;
import net.openhft.chronicle.queue.RollCycles;
import net.openhft.chronicle.queue.impl.single.SingleChronicleQueue;
import net.openhft.chronicle.queue.impl.single.SingleChronicleQueueBuilder;
import net.openhft.chronicle.wire.DocumentContext;
import net.openhft.chronicle.wire.WireType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class EnterpriseQueueTest {
    /**
     * 16 bytes, a length AES accepts as a key.
     */
    private static final byte[] KEY = "0123456789abcdef".getBytes(StandardCharsets.ISO_8859_1);
    private static final String[] MESSAGES = {"first", "second message", "third"};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes each message as its own document; DeltaBinaryQueueTest uses it too.
     */
    static void append(ExcerptAppender appender, String... messages) {
        for (String message : messages)
            try (DocumentContext dc = appender.writingDocument()) {
                dc.wire().write("msg").text(message);
            }
    }

    /**
     * Reads until no document is present, so an empty queue gives an empty list and the tailer is
     * left at the end.
     */
    static List<String> readAll(ExcerptTailer tailer) {
        List<String> read = new ArrayList<>();
        for (; ; )
            try (DocumentContext dc = tailer.readingDocument()) {
                if (!dc.isPresent())
                    return read;
                read.add(dc.wire().read("msg").text());
            }
    }

    @Test
    public void builtQueuesAppendAndReadBackInCopyAndNoneModes() throws Exception {
        for (BufferMode mode : new BufferMode[]{BufferMode.Copy, BufferMode.None}) {
            SingleChronicleQueueBuilder[] builders = {
                    EnterpriseChronicleQueueBuilder.binary(tmp.newFolder()),
                    EnterpriseChronicleQueueBuilder.fieldlessBinary(tmp.newFolder()),
                    EnterpriseChronicleQueueBuilder.builder(tmp.newFolder().toPath(), WireType.BINARY)};
            for (SingleChronicleQueueBuilder builder : builders)
                try (SingleChronicleQueue queue = builder.writeBufferMode(mode).readBufferMode(mode).build()) {
                    ExcerptAppender appender = queue.acquireAppender();
                    ExcerptTailer tailer = queue.createTailer();
                    // Only Copy mode gives the buffered appender and tailer; None gives the plain
                    // ones.
                    assertEquals(mode == BufferMode.Copy, appender instanceof BufferedAppender);
                    assertEquals(mode == BufferMode.Copy, tailer instanceof BufferedTailer);
                    append(appender, MESSAGES);
                    assertArrayEquals(MESSAGES, readAll(tailer).toArray());
                }
        }
    }

    @Test
    public void aesEncryptionStoresCipherTextAndReadsPlainText() throws Exception {
        File dir = tmp.newFolder();
        try (SingleChronicleQueue queue = EnterpriseChronicleQueueBuilder.binary(dir).aesEncryption(KEY).build()) {
            // Created before the append, so a tailer placed at the end must still read what is
            // appended later.
            ExcerptTailer fromEnd = queue.createTailer().toEnd();
            append(queue.acquireAppender(), "a very secret message");
            assertArrayEquals(new String[]{"a very secret message"}, readAll(queue.createTailer()).toArray());
            // positioning returns the decoding tailer itself, so chained reads are decrypted too
            assertArrayEquals(new String[]{"a very secret message"}, readAll(fromEnd).toArray());
            ExcerptTailer fromStart = queue.createTailer().toStart();
            assertArrayEquals(new String[]{"a very secret message"}, readAll(fromStart).toArray());
            assertEquals(queue.cycle(), ((BufferedTailer) fromStart).cycle());
        }
        // Each .cq4 cycle file is scanned as raw bytes, and the plaintext word must not appear,
        // which shows the entries are stored encrypted.
        for (File file : dir.listFiles((d, name) -> name.endsWith(".cq4")))
            assertFalse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1).contains("secret"));

        EnterpriseChronicleQueueBuilder builder = EnterpriseChronicleQueueBuilder.binary(dir).aesEncryption(KEY);
        // Passing null removes both suppliers.
        builder.aesEncryption(null);
        assertNull(builder.encodingSupplier());
        assertNull(builder.decodingSupplier());
        try {
            // An encoder with no decoder is refused with UnsupportedOperationException.
            builder.codingSuppliers(() -> new VanillaCipher(javax.crypto.Cipher.ENCRYPT_MODE,
                    new javax.crypto.spec.SecretKeySpec(KEY, "AES")), null);
            fail();
        } catch (UnsupportedOperationException expected) {
        }
    }

    @Test
    public void codingForcesCopyModeAndUnsupportedReadModeFallsBackToCopy() throws Exception {
        try (SingleChronicleQueue queue = EnterpriseChronicleQueueBuilder.binary(tmp.newFolder()).aesEncryption(KEY)
                .writeBufferMode(BufferMode.None).readBufferMode(BufferMode.None).build()) {
            // Encryption uses the buffered types even though None was asked for.
            assertTrue(queue.acquireAppender() instanceof BufferedAppender);
            assertTrue(queue.createTailer() instanceof BufferedTailer);
        }
        try (SingleChronicleQueue queue = EnterpriseChronicleQueueBuilder.binary(tmp.newFolder())
                .readBufferMode(BufferMode.Asynchronous).build()) {
            ExcerptTailer tailer = queue.createTailer();
            assertTrue(tailer instanceof BufferedTailer);
            append(queue.acquireAppender(), MESSAGES);
            assertArrayEquals(MESSAGES, readAll(tailer).toArray());
        }
    }

    @Test
    public void messageHeadersReadBackUnchangedAndGiveTheTimestamp() throws Exception {
        for (MessageHeader header : MessageHeader.values())
            try (SingleChronicleQueue queue = EnterpriseChronicleQueueBuilder.binary(tmp.newFolder())
                    .messageHeader(header, header)
                    .writeBufferMode(BufferMode.Copy).readBufferMode(BufferMode.Copy).build()) {
                // Wall-clock milliseconds times 1000 give a lower bound in microseconds, taken
                // before any append.
                long before = System.currentTimeMillis() * 1000;
                append(queue.acquireAppender(), MESSAGES);
                assertArrayEquals(header.name(), MESSAGES, readAll(queue.createTailer()).toArray());
                // Only these two headers are checked for a time through lastMessageMicro.
                if (header == MessageHeader.TIMESTAMP || header == MessageHeader.SALT_TIMESTAMP) {
                    long micros = MessageHeader.lastMessageMicro();
                    // the time provider may run up to one millisecond ahead of the millisecond clock
                    assertTrue(header + " " + micros, micros >= before
                            && micros <= (System.currentTimeMillis() + 1) * 1000);
                }
            }
    }

    @Test
    public void rollTimeRollsDailyAtTheLocalTimeAcrossDaylightSaving() throws Exception {
        // A zone with daylight saving, and a settable time provider that lets the test place the
        // clock anywhere.
        ZoneId zone = ZoneId.of("America/New_York");
        SetTimeProvider time = new SetTimeProvider();
        try (SingleChronicleQueue queue = EnterpriseChronicleQueueBuilder.binary(tmp.newFolder())
                .rollCycle(RollCycles.DAILY).timeProvider(time).rollTime(LocalTime.of(17, 0), zone).build()) {
            // the days before and after the clocks go forward on 2026-03-08
            for (int day : new int[]{6, 9}) {
                ZonedDateTime at = ZonedDateTime.of(2026, 3, day, 17, 0, 0, 0, zone);
                // For day 6 the cycle read at 16:59 is some n; at 17:00 it must be n+1, and at
                // 16:59 the next day, 23h59m later, still n+1. Day 9 repeats this on the other
                // side of the clock change.
                time.currentTimeMillis(at.minusMinutes(1).toInstant().toEpochMilli());
                int cycle = queue.cycle();
                time.currentTimeMillis(at.toInstant().toEpochMilli());
                assertEquals(cycle + 1, queue.cycle());
                time.currentTimeMillis(at.plusHours(23).plusMinutes(59).toInstant().toEpochMilli());
                assertEquals(cycle + 1, queue.cycle());
            }
        }
        // Combining an hourly cycle with a roll time is rejected with IllegalArgumentException,
        // either at build or at the first cycle query; either way the catch takes it.
        try (SingleChronicleQueue queue = EnterpriseChronicleQueueBuilder.binary(tmp.newFolder())
                .rollCycle(RollCycles.HOURLY).rollTime(LocalTime.of(17, 0), zone).build()) {
            queue.cycle();
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
