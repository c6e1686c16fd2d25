/*
 * Replicates a Chronicle queue between this node and a remote peer over a cluster connection, and
 * is serialised as configuration through its wire constructor and writeMarshallable. onInitialize
 * must run first: it resolves the queue for csp(), takes the queue lock and acquires an appender.
 * Until END_OF_STREAM arrives, onRead writes each incoming REPLICATION_EVENT into the local queue
 * at the index it carries. END_OF_STREAM then releases the lock, creates a tailer and sets
 * handshaken. From then on, the out writer streams queue entries to the peer, and onRead reads
 * acknowledgements.
 */
package software.bratedex.enterprise.queue;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import net.openhft.chronicle.bytes.Bytes;
import net.openhft.chronicle.bytes.BytesStore;
import net.openhft.chronicle.core.annotation.UsedViaReflection;
import net.openhft.chronicle.core.pool.ClassAliasPool;
import net.openhft.chronicle.core.threads.EventLoop;
import net.openhft.chronicle.engine.api.tree.Asset;
import net.openhft.chronicle.engine.api.tree.RequestContext;
import net.openhft.chronicle.engine.server.internal.EngineWireNetworkContext;
import net.openhft.chronicle.engine.tree.ChronicleQueueView;
import net.openhft.chronicle.engine.tree.MessageAdaptor;
import net.openhft.chronicle.engine.tree.QueueView;
import net.openhft.chronicle.network.NetworkStatsListener;
import net.openhft.chronicle.network.cluster.AbstractSubHandler;
import net.openhft.chronicle.network.cluster.WritableSubHandler;
import net.openhft.chronicle.network.connection.CoreFields;
import net.openhft.chronicle.queue.ExcerptAppender;
import net.openhft.chronicle.queue.ExcerptTailer;
import net.openhft.chronicle.queue.impl.ExcerptContext;
import net.openhft.chronicle.queue.impl.RollingChronicleQueue;
import net.openhft.chronicle.queue.impl.single.SingleChronicleQueueExcerpts;
import net.openhft.chronicle.wire.Demarshallable;
import net.openhft.chronicle.wire.DocumentContext;
import net.openhft.chronicle.wire.Wire;
import net.openhft.chronicle.wire.WireIn;
import net.openhft.chronicle.wire.WireOut;
import net.openhft.chronicle.wire.Wires;
import net.openhft.chronicle.wire.WriteMarshallable;
import net.openhft.chronicle.wire.YamlLogging;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used on a Source to replicate the data to any Sinks that may want it
 */
public class QueueSourceReplicationHandler extends AbstractSubHandler<EngineWireNetworkContext>
        implements Demarshallable, WriteMarshallable, WritableSubHandler {

    private static final Logger LOG = LoggerFactory.getLogger(QueueSourceReplicationHandler.class);

    /**
     * When false, onRead ignores every message that arrives after the handshake.
     */
    final boolean acknowledgement;
    /**
     * Null until onInitialize sets it, so out and onRead depend on onInitialize having run first.
     */
    private RollingChronicleQueue chronicleQueue;
    /**
     * The same event object is reused for each inbound entry in onRead and each outbound entry in
     * out, so its index and payload are overwritten for every entry.
     */
    private final QueueReplicationEvent queueReplicationEvent = new QueueReplicationEvent();
    private final Class topicType;
    private final Class elementType;
    /**
     * out skips any entry whose tailer index is lower than this value; writeMarshallable asserts
     * it is non-negative.
     */
    private long nextIndexRequired;
    private ExcerptAppender appender;
    private ExcerptTailer tailer;
    /**
     * Created only when sourceMessageAdaptor is non-null, and it holds the adaptor's output for
     * one entry at a time.
     */
    private Wire adaptedWire;
    @Nullable
    private MessageAdaptor syncMessageAdaptor = null;
    @Nullable
    private MessageAdaptor sourceMessageAdaptor = null;
    /**
     * Start of the current logging window, in epoch seconds.
     */
    private long second = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
    /**
     * Counts events written since the window started, not per second; the count is divided by 10
     * when it is logged.
     */
    private long messagesReadPerSecond = 0;
    /**
     * Set when out finds no .cq4 file, so the next call of out replaces the tailer before it
     * reads.
     */
    private boolean noQueueFileExists = false;
    /**
     * False until END_OF_STREAM is received; it both gates out and switches onRead from writing
     * entries to reading acknowledgements.
     */
    private boolean handshaken;

    static {
        // Registering these aliases lets the wire refer to the classes by their short names
        // instead of fully qualified ones.
        ClassAliasPool.CLASS_ALIASES.addAlias(QueueReplicationEvent.class, "QueueReplicationEvent");
        ClassAliasPool.CLASS_ALIASES.addAlias(QueueSourceReplicationHandler.class,
                "QueueSourceReplicationHandler");
    }

    /**
     * for serialisation
     *
     * @param wire used to deserialise the data
     */
    @UsedViaReflection
    private QueueSourceReplicationHandler(@NotNull WireIn wire) {
        // Fields are read by the same keys that writeMarshallable writes, so the two must be
        // changed together.
        topicType = wire.read(() -> "topicType").typeLiteral();
        elementType = wire.read(() -> "elementType").typeLiteral();
        acknowledgement = wire.read(() -> "acknowledgement").bool();
        syncMessageAdaptor = wire.read(() -> "syncMessageAdaptor").object(MessageAdaptor.class);
        sourceMessageAdaptor = wire.read(() -> "sourceMessageAdaptor").object(MessageAdaptor.class);
        nextIndexRequired = wire.read(() -> "nextIndexRequired").int64();

        // A missing type literal fails here, at construction, instead of later when onInitialize
        // builds the RequestContext.
        Objects.requireNonNull(topicType);
        Objects.requireNonNull(elementType);
    }

    /**
     * @param topicType            the type of the topic
     * @param elementType          the type of the message
     * @param acknowledgement      if true, the client will receive confirmation messages
     *                             (that the sink has received the messages)
     * @param syncMessageAdaptor   if passed the sync handler will pass the message through
     *                             this message adaptor
     * @param sourceMessageAdaptor if passed the source QueueView will use this adaptor
     * @param nextIndexRequired    this is the very first index that you want returned, set this to zero
     *                             to read from the start of the queue
     */
    @UsedViaReflection
    public QueueSourceReplicationHandler(@NotNull final Class topicType,
                                         @NotNull final Class elementType,
                                         final boolean acknowledgement,
                                         @Nullable final MessageAdaptor syncMessageAdaptor,
                                         @Nullable final MessageAdaptor sourceMessageAdaptor,
                                         final long nextIndexRequired) {

        Objects.requireNonNull(topicType);
        Objects.requireNonNull(elementType);

        this.nextIndexRequired = nextIndexRequired;
        this.topicType = topicType;
        this.elementType = elementType;
        this.acknowledgement = acknowledgement;
        this.syncMessageAdaptor = syncMessageAdaptor;
        this.sourceMessageAdaptor = sourceMessageAdaptor;
    }

    @Override
    public void writeMarshallable(@NotNull WireOut wire) {
        // These keys must match the reads in the wire constructor.
        wire.write(() -> "topicType").typeLiteral(topicType);
        wire.write(() -> "elementType").typeLiteral(elementType);
        wire.write(() -> "acknowledgement").bool(acknowledgement);
        wire.write(() -> "syncMessageAdaptor").typedMarshallable(syncMessageAdaptor);
        wire.write(() -> "sourceMessageAdaptor").typedMarshallable(sourceMessageAdaptor);
        assert nextIndexRequired >= 0;
        // int64_0x renders the index in hexadecimal in text wire formats.
        wire.write(() -> "nextIndexRequired").int64_0x(nextIndexRequired);
        Objects.requireNonNull(topicType);
    }

    @NotNull
    private WriteMarshallable out = outWire -> {

        // Nothing is sent before the handshake, while the appender still holds the queue lock.
        if (!handshaken)
            return;

        if (noQueueFileExists) {
            // The old tailer found no cycle file, so a fresh tailer is created to pick up a file
            // the appender may have created since.
            tailer = chronicleQueue.createTailer();
            noQueueFileExists = false;
        }

        // Ensures the cid header is written once per call, and only if at least one event follows.
        boolean first = true;

        for (; ; ) {

            // Stops once 32768 bytes are pending in the output; remaining entries are sent on a
            // later call.
            if (outWire.bytes().readRemaining() >= 32768)
                break;

            // A null wire means the tailer has not loaded a cycle file yet.
            if (((ExcerptContext) tailer).wire() == null) {

                // Lists the queue directory's .cq4 cycle files to tell an empty queue apart from
                // one that is merely not loaded yet.
                String[] childFiles = chronicleQueue.file().list((f, n) -> n.endsWith(".cq4"));

                // check if there is a queue file, otherwise we will just have to wait for one to be
                // created by the appender; once one exists, reading loads it
                if (childFiles == null || childFiles.length == 0) {
                    // The loop ends here, and the next call of out recreates the tailer.
                    noQueueFileExists = true;
                    break;
                }
            }

            // Closing the document context moves the tailer past the entry, including on break and
            // continue.
            try (DocumentContext dc = tailer.readingDocument()) {

                if (closable().isClosed())
                    break;

                if (!dc.isPresent())
                    break;

                // Skipped entries are still consumed: with nextIndexRequired 5, entries 3 and 4
                // are read and dropped, and index 5 is the first one sent.
                final long index = tailer.index();

                // skip entries before the first index required
                if (index < nextIndexRequired)
                    continue;

                Bytes<?> bytes = dc.wire().bytes();
                // An entry with no bytes ends the batch.
                if (bytes.isEmpty())
                    break;

                queueReplicationEvent.index(index);

                // The adaptor writes its output into a wire of its own, which is sent when it
                // returns true; otherwise the entry is sent as it is in the queue.
                if (sourceMessageAdaptor != null) {
                    // Saved so that, if the adaptor declines, the original entry is sent from its
                    // start even though the adaptor may have read some of its bytes.
                    final long readPosition = bytes.readPosition();
                    // Cleared so the previous entry's adapted output is not sent again.
                    adaptedWire.clear();
                    if (sourceMessageAdaptor.apply(dc.wire(), adaptedWire))
                        queueReplicationEvent.payload(adaptedWire.bytes());
                    else
                        queueReplicationEvent.payload(bytes.readPosition(readPosition));
                } else {
                    queueReplicationEvent.payload(bytes);
                }

                // A metadata document carrying cid precedes the batch, so the peer can route the
                // data documents that follow it.
                if (first) {
                    first = false;
                    try (DocumentContext dc2 = outWire.writingDocument(true)) {
                        dc2.wire().write(CoreFields.cid).int64(cid());
                    }
                }

                // Each entry becomes its own data document, named REPLICATION_EVENT.
                try (DocumentContext dc2 = outWire.writingDocument(false)) {
                    final Wire wire = dc2.wire();
                    wire.writeEventName(QueueReplicationEvent.REPLICATION_EVENT);
                    queueReplicationEvent.writeMarshallable(wire);
                }

                messagesReadPerSecond++;

                // The rate is logged at most once per ten seconds; for example, 2500 events in a
                // window log 250. The window is checked only when an event is sent, so it can run
                // longer than ten seconds.
                long currentSecond = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());

                if (currentSecond >= second + 10) {
                    second = currentSecond;
                    LOG.info("replicationEvents send per second=" + messagesReadPerSecond / 10);
                    messagesReadPerSecond = 0;

                }

            }

            // useful when debugging
            if (YamlLogging.showServerWrites())
                LOG.info("server wrote:\n" + Wires.fromSizePrefixedBlobs((Wire) outWire));
        }
    };


    @Override
    public void onInitialize(@NotNull WireOut outWire) {

        // The asset for this handler's csp() is resolved under the connection's root asset.
        final Asset rootAsset = nc().rootAsset();

        final Asset asset = rootAsset.acquireAsset(csp());
        RequestContext rc = RequestContext.requestContext(asset.fullName())
                .topicType(this.topicType)
                .elementType(this.elementType);
        // The cast requires the QueueView to be a ChronicleQueueView, because the underlying queue
        // is needed.
        final ChronicleQueueView chronicleQueueView = (ChronicleQueueView) asset.acquireView(QueueView.class, rc);

        if (sourceMessageAdaptor != null) {
            sourceMessageAdaptor.onInitialize(asset);
            // Uses the queue's own wire type, so adapted output has the same format as queue
            // entries; the elastic buffer grows as needed.
            adaptedWire = chronicleQueueView.chronicleQueue().wireType().apply(Bytes.elasticByteBuffer());
        }

        chronicleQueue = chronicleQueueView.chronicleQueue();
        // The lock is held until END_OF_STREAM arrives in onRead, and the appender is acquired
        // while it is held.
        chronicleQueue.queueLock().acquireLock();
        appender = chronicleQueue.acquireAppender();

        final EventLoop eventLoop = rootAsset.findOrCreateView(EventLoop.class);

        // The event loop is started only after the queue and appender are ready.
        eventLoop.start();
    }

    @Override
    public void onRead(@NotNull WireIn inWire, @NotNull WireOut outWire) {

        // Before the handshake, inbound messages are queue entries to copy into the local queue.
        if (!handshaken) {

            final StringBuilder eventName = Wires.acquireStringBuilder();
            inWire.readEventName(eventName);

            if (QueueReplicationEvent.REPLICATION_EVENT.contentEquals(eventName)) {
                queueReplicationEvent.readMarshallable(inWire);

                // Each entry is written at the index the sender gave it, so local indices match
                // the sender's.
                final long index = queueReplicationEvent.index();
                final BytesStore payload = queueReplicationEvent.payload();
                ((SingleChronicleQueueExcerpts.InternalAppender) appender).writeBytes(index, payload);

            } else if (QueueReplicationEvent.END_OF_STREAM.contentEquals(eventName)) {
                // After END_OF_STREAM, the appender is dropped, the lock is released, and a tailer
                // is created for out to read from.
                appender = null;
                chronicleQueue.queueLock().unlock();
                tailer = chronicleQueue.createTailer();
                handshaken = true;
            }

            return;
        }

        // After the handshake, each message is an acknowledgement, which is read only when
        // acknowledgement is enabled.
        if (!acknowledgement)
            return;

        // The acknowledged index is recorded on the tailer.
        final long acknowledgeIndex = inWire.read(() -> "idx").int64();
        ((SingleChronicleQueueExcerpts.StoreTailer) tailer).lastAcknowledgedIndexReplicated(acknowledgeIndex);

        NetworkStatsListener nl = nc().networkStatsListener();
        if (nl != null) {
            // The ns field is read only when a listener is present; for example, a timestamp of
            // 1000 read when nanoTime is 1500 reports a round trip of 500 ns.
            long nanotimeStamp = inWire.read(() -> "ns").int64();
            nl.onRoundTripLatency(System.nanoTime() - nanotimeStamp);
        }

    }

    @NotNull
    @Override
    public WriteMarshallable writer() {
        // The same writer instance is returned on every call, and the state it shares with the
        // handler persists between calls.
        return out;
    }

}
