/*
 * Builds the queue from an enterprise builder and wraps each appender and tailer it creates
 * according to the builder's settings. The constructor copies the builder's coding suppliers,
 * header handlers and delta interval, and forces Copy buffering in a direction whenever a coder is
 * set for it. newAppender and createTailer first pick a delta or plain base by wire type, then
 * wrap it in an asynchronous, buffered or no extra layer. close shuts the queue and then the event
 * loop handed over by build.
 */
package software.bratedex.enterprise.queue;

import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.openhft.chronicle.bytes.Bytes;
import net.openhft.chronicle.bytes.BytesStore;
import net.openhft.chronicle.core.Jvm;
import net.openhft.chronicle.core.io.Closeable;
import net.openhft.chronicle.core.threads.EventLoop;
import net.openhft.chronicle.core.util.Updater;
import net.openhft.chronicle.queue.BufferMode;
import net.openhft.chronicle.queue.ExcerptAppender;
import net.openhft.chronicle.queue.ExcerptTailer;
import net.openhft.chronicle.queue.impl.single.DeltaWireAppender;
import net.openhft.chronicle.queue.impl.single.DeltaWireTailer;
import net.openhft.chronicle.queue.impl.single.SingleChronicleQueue;
import net.openhft.chronicle.threads.LongPauser;
import net.openhft.chronicle.threads.Pauser;
import net.openhft.chronicle.wire.WireType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 Based on the queue builder values an appender or tailer starts from the outside and sets up the call
 chain.
 */
class EnterpriseSingleChronicleQueue extends SingleChronicleQueue {
    private static Logger LOG = LoggerFactory.getLogger(EnterpriseSingleChronicleQueue.class);
    private final Closeable onClose;
    private final BufferMode writeBufferMode;
    private final BufferMode readBufferMode;
    private final Updater<Bytes> messageInitializer;
    private final Consumer<Bytes> messageHeaderReader;
    @Nullable
    private final Supplier<BiConsumer<BytesStore, Bytes>> encodingSupplier;
    @Nullable
    private final Supplier<BiConsumer<BytesStore, Bytes>> decodingSupplier;
    private final int deltaCheckpointInterval;
    /**
     * One pauser shared by every asynchronous appender this queue creates.
     */
    @NotNull
    private final Pauser pauser = new LongPauser(0, 10, 100L, 100L, TimeUnit.MILLISECONDS);

    EnterpriseSingleChronicleQueue(@NotNull EnterpriseChronicleQueueBuilder builder, Closeable onClose) {
        // The builder is adjusted before the parent constructor runs, so the parent sees the final
        // wire type.
        super(enhanceDeltaWireProperties(builder));
        this.onClose = onClose;
        encodingSupplier = builder.encodingSupplier();
        decodingSupplier = builder.decodingSupplier();
        deltaCheckpointInterval = builder.deltaCheckpointInterval();
        messageInitializer = builder.messageInitializer();
        messageHeaderReader = builder.messageHeaderReader();

        // Coders are applied only by the buffered wrappers, so a present encoder overrides the
        // builder's write mode with Copy; the read side follows the same rule.
        writeBufferMode = encodingSupplier == null ? builder.writeBufferMode() : BufferMode.Copy;
        readBufferMode = decodingSupplier == null ? builder.readBufferMode() : BufferMode.Copy;
    }

    @NotNull
    private static EnterpriseChronicleQueueBuilder enhanceDeltaWireProperties(@NotNull EnterpriseChronicleQueueBuilder builder) {
        // A delta wire needs a non-zero checkpoint interval, so a zero interval downgrades the
        // builder, which is the clone from build, to BINARY.
        if (builder.wireType() == WireType.DELTA_BINARY && builder.deltaCheckpointInterval() == 0) {
            LOG.warn("changing WireType to BINARY because deltaCheckpointInterval==0");
            builder.wireType(WireType.BINARY);
        }
        return builder;
    }

    /**
     * The builder's interval, which the queue's stores are created with.
     */
    @Override
    public int deltaCheckpointInterval() {
        return deltaCheckpointInterval;
    }

    @Override
    @NotNull
    protected ExcerptAppender newAppender() {

        // For DELTA_BINARY the base appender writes delta-encoded messages; the wrappers below sit
        // around whichever base is chosen.
        ExcerptAppender appender = wireType() == WireType.DELTA_BINARY
                ? new DeltaWireAppender(this)
                : super.newAppender();

        // Modes without a case, such as None, leave the appender unwrapped.
        switch (writeBufferMode) {
            case Asynchronous:
                final EventLoop eventLoop = eventLoop();
                // build creates a loop for asynchronous mode when none was supplied, so this holds
                // for queues made by the builder.
                assert eventLoop != null;
                appender = new AsyncBufferedAppender(eventLoop,
                        appender,
                        EnterpriseRingBuffer.sizeFor(bufferCapacity()),
                        onRingBufferStats(),
                        pauser);
                break;

            case Copy:
                // Each appender gets its own encoder from a fresh supplier call, or null when
                // unencoded.
                appender = new BufferedAppender(appender, messageInitializer, encodingSupplier == null ? null : encodingSupplier.get());
                break;
        }

        return appender;
    }

    @Override
    @NotNull
    public ExcerptTailer createTailer() {

        ExcerptTailer tailer = wireType() == WireType.DELTA_BINARY
                ? new DeltaWireTailer(this)
                : super.createTailer();

        // Asynchronous and unknown modes log a warning and fall through to Copy, so the tailer is
        // still buffered; only None leaves it bare.
        switch (readBufferMode) {
            case Asynchronous:
            default:
                Jvm.warn().on(getClass(), readBufferMode + " tailer not supported");

            case Copy:
                tailer = new BufferedTailer(tailer, messageHeaderReader, decodingSupplier == null ? null : decodingSupplier.get());
                break;

            case None:
                break;
        }

        return tailer;
    }

    @Override
    public void close() {
        super.close();
        // onClose is the event loop that build created for asynchronous writing, if any, and it is
        // closed after the queue itself.
        Closeable.closeQuietly(onClose);
    }
}
