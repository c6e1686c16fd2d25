/*
 * Configures and builds an enterprise Chronicle queue. Static factories create a builder for a
 * directory and pick a wire format. Fluent setters record the delta checkpoint interval, a
 * time-zone-aware roll time, encryption or custom encode/decode suppliers, and a per-message
 * header writer and reader. build() hands a clone of the builder to
 * EnterpriseSingleChronicleQueue, which reads these values back through the getters. The two
 * coding suppliers are set together or not at all, and choosing DELTA_BINARY resets the checkpoint
 * interval, so a custom interval must be stored after the wire type.
 */
package software.bratedex.enterprise.queue;

import java.io.File;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.openhft.chronicle.bytes.Bytes;
import net.openhft.chronicle.bytes.BytesStore;
import net.openhft.chronicle.core.io.Closeable;
import net.openhft.chronicle.core.threads.EventLoop;
import net.openhft.chronicle.core.util.Updater;
import net.openhft.chronicle.queue.BufferMode;
import net.openhft.chronicle.queue.impl.single.SingleChronicleQueue;
import net.openhft.chronicle.queue.impl.single.SingleChronicleQueueBuilder;
import net.openhft.chronicle.threads.EventGroup;
import net.openhft.chronicle.wire.WireType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import software.bratedex.enterprise.queue.cycle.TimeZoneAwareCycleCalculator;

public class EnterpriseChronicleQueueBuilder<E extends EnterpriseChronicleQueueBuilder<E>>
        extends SingleChronicleQueueBuilder<E> {
    /**
     * Number of messages between delta checkpoints, meant to be a power of two; it is 64 after
     * DELTA_BINARY is chosen and 0 until set otherwise, and a 0 with DELTA_BINARY makes the queue
     * fall back to BINARY.
     */
    private int deltaCheckpointInterval;
    /**
     * A null supplier means messages pass through unencoded; the queue calls get() once per
     * appender it creates, and the decoding supplier once per tailer.
     */
    private Supplier<BiConsumer<BytesStore, Bytes>> encodingSupplier;
    private Supplier<BiConsumer<BytesStore, Bytes>> decodingSupplier;
    /**
     * The default writer only clears the buffer and the default reader consumes nothing, so by
     * default messages carry no header.
     */
    @NotNull
    private Updater<Bytes> messageInitializer = bytes -> bytes.clear();
    @NotNull
    private Consumer<Bytes> messageHeaderReader = b -> {
    };

    private EnterpriseChronicleQueueBuilder(@NotNull String path) {
        this(new File(path));
    }

    private EnterpriseChronicleQueueBuilder(@NotNull File path) {
        super(path);
        // Installs a default ring-buffer statistics object, which the queue passes to each
        // asynchronous appender.
        onRingBufferStats(new RingBufferStats());
    }

    @NotNull
    public static EnterpriseChronicleQueueBuilder builder(@NotNull File name, WireType wireType) {
        EnterpriseChronicleQueueBuilder ret = new EnterpriseChronicleQueueBuilder(name);
        ret.wireType(wireType);
        return ret;
    }

    @NotNull
    public static EnterpriseChronicleQueueBuilder builder(@NotNull Path name, WireType wireType) {
        return builder(name.toFile(), wireType);
    }

    @NotNull
    public static EnterpriseChronicleQueueBuilder binary(@NotNull File name) {
        EnterpriseChronicleQueueBuilder ret = new EnterpriseChronicleQueueBuilder(name);
        ret.wireType(WireType.BINARY);
        return ret;
    }

    @NotNull
    public static EnterpriseChronicleQueueBuilder fieldlessBinary(@NotNull File name) {
        EnterpriseChronicleQueueBuilder ret = new EnterpriseChronicleQueueBuilder(name);
        ret.wireType(WireType.FIELDLESS_BINARY);
        return ret;
    }

    @NotNull
    public static EnterpriseChronicleQueueBuilder deltaBinary(@NotNull File name) {
        EnterpriseChronicleQueueBuilder ret = new EnterpriseChronicleQueueBuilder(name);
        ret.wireType(WireType.DELTA_BINARY);
        return ret;
    }

    @NotNull
    public static EnterpriseChronicleQueueBuilder deltaBinary(@NotNull File name, byte deltaIntervalShift) {
        EnterpriseChronicleQueueBuilder ret = new EnterpriseChronicleQueueBuilder(name);
        if (deltaIntervalShift < 0 || deltaIntervalShift > 63)
            throw new IllegalArgumentException("deltaIntervalShift=" + deltaIntervalShift + ", but should be a value between 0-63 inclusive");
        ret.wireType(WireType.DELTA_BINARY);
        // Example: a shift of 4 gives an interval of 1 << 4 = 16 messages between checkpoints.
        ret.deltaCheckpointInterval(1 << deltaIntervalShift);
        return ret;
    }

    @Override
    @NotNull
    public EnterpriseChronicleQueueBuilder wireType(@NotNull WireType wireType) {
        // Choosing DELTA_BINARY resets the checkpoint interval to 64, so deltaBinary(dir, shift)
        // sets its own interval after the wire type.
        if (wireType == WireType.DELTA_BINARY)
            deltaCheckpointInterval(64);

        super.wireType(wireType);
        return this;
    }

    @Override
    public SingleChronicleQueueBuilder<E> rollTime(@NotNull final LocalTime time, final ZoneId zone) {
        // Rolls cycles in the given zone and stores the roll time as a millisecond offset from
        // midnight; for example 17:30 is 63000 seconds of day, giving an epoch of 63,000,000.
        this.cycleCalculator = new TimeZoneAwareCycleCalculator(zone);
        this.epoch = TimeUnit.SECONDS.toMillis(time.toSecondOfDay());
        return this;
    }

    private void deltaCheckpointInterval(int deltaCheckpointInterval) {
        // Checked only when assertions are enabled.
        assert checkIsPowerOf2(deltaCheckpointInterval);
        this.deltaCheckpointInterval = deltaCheckpointInterval;
    }

    int deltaCheckpointInterval() {
        return deltaCheckpointInterval;
    }

    boolean checkIsPowerOf2(long value) {
        // Clearing the lowest set bit leaves zero only for powers of two and for 0: 64 & 63 = 0
        // passes, while 48 & 47 = 32 fails.
        return ((value & (value - 1)) == 0);
    }

    @Override
    @NotNull
    public EnterpriseChronicleQueueBuilder clone() {
        return (EnterpriseChronicleQueueBuilder) super.clone();
    }

    @Override
    @NotNull
    public SingleChronicleQueue build() {
        // The parent's pre-build step runs first, before writeBufferMode and eventLoop are
        // inspected.
        super.preBuild();

        EventLoop loop = null;
        // Asynchronous writing needs an event loop, so one is created only when none was supplied;
        // only that self-created loop is passed on as loop for the queue to close, leaving a
        // caller-supplied loop to its owner.
        if (writeBufferMode == BufferMode.Asynchronous && eventLoop == null) {
            eventLoop = new EventGroup(true);
            loop = eventLoop;
        }
        // The queue gets a clone, so its switch from DELTA_BINARY to BINARY for a zero interval
        // changes the clone, not this builder.
        return new EnterpriseSingleChronicleQueue(this.clone(), (Closeable) loop);
    }

    public Supplier<BiConsumer<BytesStore, Bytes>> encodingSupplier() {
        return encodingSupplier;
    }

    public Supplier<BiConsumer<BytesStore, Bytes>> decodingSupplier() {
        return decodingSupplier;
    }


    @Override
    public EnterpriseChronicleQueueBuilder aesEncryption(@Nullable byte[] keyBytes) {
        // A null key clears both suppliers but leaves any message header set earlier in place.
        if (keyBytes == null) {
            codingSuppliers(null, null);
            return this;
        }
        SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
        // Each supplier call builds a new cipher over the same key, so every appender or tailer
        // gets its own cipher instance.
        Supplier<BiConsumer<BytesStore, Bytes>> encodingSupplier = () ->
                new VanillaCipher(Cipher.ENCRYPT_MODE, key);
        Supplier<BiConsumer<BytesStore, Bytes>> decodingSupplier = () ->
                new VanillaCipher(Cipher.DECRYPT_MODE, key);
        codingSuppliers(encodingSupplier, decodingSupplier);
        // Writers prefix each message with a random 8-byte salt and readers skip it, so identical
        // payloads still differ in their leading bytes.
        messageHeader(MessageHeader.SALT_64, MessageHeader.SALT_64);
        return this;
    }

    @Override
    public EnterpriseChronicleQueueBuilder codingSuppliers(@Nullable Supplier<BiConsumer<BytesStore, Bytes>> encodingSupplier, @Nullable Supplier<BiConsumer<BytesStore, Bytes>> decodingSupplier) {
        // Exactly one null supplier is rejected; both null turns coding off.
        if ((encodingSupplier == null) != (decodingSupplier == null))
            throw new UnsupportedOperationException("Both encodingSupplier and decodingSupplier must be set or neither");
        this.encodingSupplier = encodingSupplier;
        this.decodingSupplier = decodingSupplier;
        return this;
    }

    public Updater<Bytes> messageInitializer() {
        return messageInitializer;
    }

    public Consumer<Bytes> messageHeaderReader() {
        return messageHeaderReader;
    }

    /**
     * Both handlers must produce and consume the same byte layout, which is why aesEncryption
     * passes the same MessageHeader constant twice.
     */
    public EnterpriseChronicleQueueBuilder messageHeader(Updater<Bytes> messageInitializer, Consumer<Bytes> messageHeaderReader) {
        this.messageInitializer = messageInitializer;
        this.messageHeaderReader = messageHeaderReader;
        return this;
    }
}
