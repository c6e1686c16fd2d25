/*
 * Receives replicated entries for a Chronicle queue and appends them locally at the indexes they
 * carry. In onInitialize it resolves the queue for its csp and checks that the queue's wire type
 * matches the configured one. It then sends back a source handler that starts at the local end
 * index, replays local entries from nextIndexRequired onward, and writes an END_OF_STREAM marker.
 * Only after that handshake does onRead accept events, writing each one raw or through the sync
 * message adaptor. When acknowledgement is on, onWrite returns the written index and its
 * nanosecond timestamp.
 */
package software.bratedex.enterprise.queue;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import net.openhft.chronicle.bytes.Bytes;
import net.openhft.chronicle.bytes.BytesStore;
import net.openhft.chronicle.core.Jvm;
import net.openhft.chronicle.core.annotation.UsedViaReflection;
import net.openhft.chronicle.core.pool.ClassAliasPool;
import net.openhft.chronicle.engine.api.tree.Asset;
import net.openhft.chronicle.engine.api.tree.RequestContext;
import net.openhft.chronicle.engine.server.internal.EngineWireNetworkContext;
import net.openhft.chronicle.engine.tree.ChronicleQueueView;
import net.openhft.chronicle.engine.tree.MessageAdaptor;
import net.openhft.chronicle.engine.tree.QueueView;
import net.openhft.chronicle.network.cluster.AbstractSubHandler;
import net.openhft.chronicle.network.connection.CoreFields;
import net.openhft.chronicle.queue.ExcerptAppender;
import net.openhft.chronicle.queue.ExcerptTailer;
import net.openhft.chronicle.queue.impl.RollingChronicleQueue;
import net.openhft.chronicle.queue.impl.single.SingleChronicleQueueExcerpts;
import net.openhft.chronicle.wire.Demarshallable;
import net.openhft.chronicle.wire.DocumentContext;
import net.openhft.chronicle.wire.Wire;
import net.openhft.chronicle.wire.WireIn;
import net.openhft.chronicle.wire.WireOut;
import net.openhft.chronicle.wire.WireType;
import net.openhft.chronicle.wire.Wires;
import net.openhft.chronicle.wire.WriteMarshallable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("ALL")
@UsedViaReflection
public class QueueSyncReplicationHandler
        extends AbstractSubHandler<EngineWireNetworkContext>
        implements Demarshallable, WriteMarshallable {

    private static final Logger LOG = LoggerFactory.getLogger(QueueSyncReplicationHandler.class);
    /**
     * One event object is reused for every entry replayed in onInitialize and every event read in
     * onRead, so it only ever holds the latest message.
     */
    private final QueueReplicationEvent queueReplicationEvent = new QueueReplicationEvent();

    private Class topicType;
    private final Class elementType;
    private final boolean acknowledgement;
    /**
     * Start of the current logging window, in whole seconds since the epoch; onRead moves it
     * forward when the window ends.
     */
    private long second = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
    /**
     * Counts events since the window began, including events whose name is not supported.
     */
    private long messagesReadPerSecond = 0;
    /**
     * Starts as the local end index found in onInitialize, then follows the index of the last
     * written event; volatile, so reads from other threads see the latest write.
     */
    private volatile long nextIndexToWrite = 0;
    /**
     * Index waiting to be acknowledged, or -1 when none is pending.
     */
    private long lastIndex = -1L;
    private ExcerptAppender appender;
    private WireType wireType;
    /**
     * Wire of the configured type over the shared event's payload, built by the wire constructor
     * and handed to the sync message adaptor as its source.
     */
    private Wire wire;
    @Nullable
    private MessageAdaptor syncMessageAdaptor = null;
    private MessageAdaptor sourceMessageAdaptor = null;
    private long lastNanoTimeStamp;
    /**
     * First index the peer asked for; local entries from here to the end are replayed in
     * onInitialize.
     */
    private long nextIndexRequired;
    /**
     * Set at the end of onInitialize; until then onRead drops every incoming message rather than
     * buffering it.
     */
    private boolean handshaken;


    static {
        // Registers the class in the alias pool so its type literal can be written and read by its
        // simple name.
        ClassAliasPool.CLASS_ALIASES.addAlias(QueueSyncReplicationHandler.class);
    }

    @UsedViaReflection
    public QueueSyncReplicationHandler(@NotNull final WireIn wire) {

        // Fields are looked up by name in the handler's wire form; wireType must be read before
        // the Wire over the payload can be built.
        nextIndexRequired = wire.read(() -> "nextIndexRequired")
                .int64();

        topicType = wire.read(() -> "topicType").typeLiteral();
        elementType = wire.read(() -> "elementType").typeLiteral();
        acknowledgement = wire.read(() -> "acknowledgement").bool();
        syncMessageAdaptor = wire.read(() -> "syncMessageAdaptor").typedMarshallable();

        wireType = wire.read(() -> "wireType").asEnum(WireType.class);
        this.wire = wireType.apply(queueReplicationEvent.payload());
        sourceMessageAdaptor = wire.read(() -> "sourceMessageAdaptor").typedMarshallable();

    }

    @UsedViaReflection
    public QueueSyncReplicationHandler(@NotNull Class topicType,
                                       @NotNull final Class elementType,
                                       final boolean acknowledgement,
                                       @Nullable final MessageAdaptor syncMessageAdaptor,
                                       @NotNull final WireType wireType,
                                       @Nullable final MessageAdaptor sourceMessageAdaptor,
                                       final long nextIndexRequired) {
        // The required arguments fail fast on null; both adaptors may be null, and a null
        // syncMessageAdaptor makes onRead write events verbatim.
        Objects.requireNonNull(topicType);
        Objects.requireNonNull(elementType);
        Objects.requireNonNull(wireType);

        assert nextIndexRequired >= 0;
        this.nextIndexRequired = nextIndexRequired;

        this.topicType = topicType;
        this.elementType = elementType;
        this.acknowledgement = acknowledgement;
        this.syncMessageAdaptor = syncMessageAdaptor;
        this.wireType = wireType;
        this.sourceMessageAdaptor = sourceMessageAdaptor;
    }

    @Override
    public void writeMarshallable(@NotNull final WireOut wire) {
        assert nextIndexRequired >= 0;
        wire.write(() -> "topicType").typeLiteral(topicType);
        wire.write(() -> "elementType").typeLiteral(elementType);
        wire.write(() -> "acknowledgement").bool(acknowledgement);
        wire.write(() -> "syncMessageAdaptor").typedMarshallable(syncMessageAdaptor);
        wire.write(() -> "wireType").asEnum(wireType);
        wire.write(() -> "sourceMessageAdaptor").typedMarshallable(sourceMessageAdaptor);

        wire.write(() -> "nextIndexRequired").int64_0x(nextIndexRequired);

    }

    @Override
    public void onInitialize(@NotNull final WireOut outWire) {

        final Asset rootAsset = nc().rootAsset();

        final Asset asset = rootAsset.acquireAsset(csp());

        final RequestContext rc = RequestContext.requestContext(asset.fullName())
                .topicType(topicType)
                .elementType(elementType);


        final ChronicleQueueView chronicleQueueView = (ChronicleQueueView) asset.acquireView(QueueView.class, rc);

        final RollingChronicleQueue chronicleQueue = chronicleQueueView.chronicleQueue();

        // The check runs before anything is written to outWire, so a mismatch throws without
        // sending the peer anything.
        if (chronicleQueue.wireType() != wireType) {
            throw new IllegalStateException("Incompatible Wire Types: For queue replication " +
                    "the source and sync wire types have to be the same, sync wireType=" +
                    chronicleQueue.wireType() + ", source wireType=" + wireType);
        }

        // A tailer moved to the end gives the local end index, which becomes nextIndexToWrite and
        // the start point of the source handler written below.
        final ExcerptTailer excerptTailer = chronicleQueue.createTailer().toEnd();
        appender = chronicleQueue.acquireAppender();
        nextIndexToWrite = excerptTailer.index();


        if (syncMessageAdaptor != null)
            syncMessageAdaptor.onInitialize(asset);

        // write bootstrap data
        outWire.writeDocument(true, d -> d
                .writeEventName(CoreFields.csp).text(csp())
                .writeEventName(CoreFields.cid).int64(cid())
                .writeEventName(CoreFields.handler).typedMarshallable(
                        ChronicleQueueView.newSource(nextIndexToWrite,
                                topicType,
                                elementType,
                                acknowledgement,
                                sourceMessageAdaptor))
        );

        // write a metadata document holding the cid
        try (DocumentContext dc = outWire.writingDocument(true)) {
            dc.wire().write(CoreFields.cid).int64(cid());
        }

        // Catch-up runs only when the peer is behind. With nextIndexRequired 5 and a local end
        // index of 8, replay starts at 5. With nextIndexRequired 8 or more, nothing is replayed
        // and only the end marker follows.
        if (nextIndexRequired < nextIndexToWrite) {
            final ExcerptTailer tailer = chronicleQueue.createTailer();
            tailer.moveToIndex(nextIndexRequired);

            for (; ; ) {
                try (DocumentContext readingDC = tailer.readingDocument()) {
                    final long index = tailer.index();

                    // skip entries before the required index
                    if (index < nextIndexRequired)
                        continue;

                    if (!readingDC.isPresent())
                        break;

                    final Bytes<?> bytes = readingDC.wire().bytes();
                    if (bytes.isEmpty())
                        continue;

                    // The shared event takes the entry's index and bytes while the reading
                    // document is still open, so the bytes are written out before the tailer moves
                    // on.
                    queueReplicationEvent.index(index);
                    queueReplicationEvent.payload(bytes);

                    try (DocumentContext out = outWire.writingDocument(false)) {
                        final Wire wire = out.wire();
                        wire.writeEventName(QueueReplicationEvent.REPLICATION_EVENT);
                        queueReplicationEvent.writeMarshallable(wire);
                    }
                }
            }
        }

        // signal the end of the catch-up stream
        try (DocumentContext dc = outWire.writingDocument(false)) {
            dc.wire().write(QueueReplicationEvent.END_OF_STREAM).nu11();
        }

        // Set last, so onRead ignores traffic until the bootstrap, the replay and the end marker
        // have all been written.
        handshaken = true;
    }

    @Override
    public void onRead(@NotNull final WireIn in, @NotNull final WireOut out) {

        if (!handshaken)
            return;

        assert !in.bytes().isEmpty();

        // The thread's reusable StringBuilder receives the event name, so no String is allocated
        // per message.
        final StringBuilder eventName = Wires.acquireStringBuilder();

        in.readEventName(eventName);

        // The window is checked only when an event arrives, so it can run past ten seconds, but
        // the count is still divided by ten. For example, 250 events since the window began log 25
        // (integer division), and then the count restarts at zero.
        final long currentSecond = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        if (currentSecond >= second + 10) {
            second = currentSecond;
            LOG.info("replicationEvents read per second=" + messagesReadPerSecond / 10);
            messagesReadPerSecond = 0;
        }
        messagesReadPerSecond++;

        if (QueueReplicationEvent.REPLICATION_EVENT.contentEquals(eventName)) {

            queueReplicationEvent.readMarshallable(in);
            try {

                final long index = queueReplicationEvent.index();
                final BytesStore bytes = queueReplicationEvent.payload();

                System.out.println("index=" + Long.toHexString(index) + ",queuefile=" + appender.queue().file().getAbsoluteFile() + ",bytes=" + bytes);

                // without a sync message adaptor the message is written straight to the queue
                // at the index it had on the source
                if (syncMessageAdaptor == null) {
                    ((SingleChronicleQueueExcerpts.InternalAppender) appender).writeBytes(index, bytes);
                } else {

                    // otherwise the sync message adaptor translates the message, falling back to
                    // the raw bytes if it fails
                    final Bytes<?> sourceBytes = wire.bytes();
                    // Positions are saved so a failed adaptor call can be undone. The target write
                    // position and the source read position are restored, and the raw payload is
                    // written over any partial output.
                    final long readPosition = sourceBytes.readPosition();

                    try (DocumentContext targetDc = appender.writingDocument(index)) {
                        final Bytes<?> targetBytes = targetDc.wire().bytes();
                        final long writePosition = targetBytes.writePosition();
                        boolean success = false;
                        try {
                            // An exception from the adaptor is logged and then handled like a
                            // false result.
                            success = syncMessageAdaptor.apply(wire, targetDc.wire());
                        } catch (Throwable t) {
                            Jvm.warn().on(getClass(), "inWire=" + in.readingPeekYaml(), t);
                        }
                        if (!success) {
                            targetBytes.writePosition(writePosition);
                            sourceBytes.readPosition(readPosition);
                            targetBytes.write(bytes);
                        }
                    }
                }

                nextIndexToWrite = index;

                if (!acknowledgement)
                    return;

                // acknowledge to the queue that this index has been replicated.
                // this is done by putting the queue index and its appending timestamp back into the out wire
                this.lastIndex = index;
                this.lastNanoTimeStamp = queueReplicationEvent.nanoTimeStamp;

                // acknowledge the index has been written locally
                onWrite(out);

            } catch (IllegalStateException ise) {
                // An IllegalStateException while writing is logged at info level and the event is
                // skipped. Any other exception is logged as a warning, and that event is dropped
                // too.
                LOG.info("Skipping message " + in.readingPeekYaml() + ise);
            } catch (Exception e) {
                Jvm.warn().on(getClass(), "inWire=" + in.readingPeekYaml(), e);
            }

            return;
        }

        // Any other event name only produces a warning; nothing is written back.
        Jvm.warn().on(getClass(), "", new IllegalStateException(csp() + ": unsupported eventName=" +
                eventName));
    }


    @Override
    public void onWrite(@NotNull final WireOut wireOut) {
        // Sends at most one acknowledgement per written event. Because lastIndex goes back to -1
        // afterwards, a later onWrite with nothing pending writes nothing.
        if (lastIndex >= 0)
            acknowledgeIndex(wireOut, lastIndex, lastNanoTimeStamp);
        lastIndex = -1;
    }


    private void acknowledgeIndex(@NotNull final WireOut wire,
                                  final long acknowledgeIndex,
                                  final long lastNanoTimeStamp) {

        // As in onInitialize, a metadata document naming the cid comes before the data document it
        // belongs to.
        try (DocumentContext dc = wire.writingDocument(true)) {
            dc.wire().write(CoreFields.cid).int64(cid());
        }

        try (DocumentContext dc = wire.writingDocument(false)) {
            // idx goes out in hexadecimal form and ns as a plain int64.
            dc.wire().write("idx").int64_0x(acknowledgeIndex);
            dc.wire().write("ns").int64(lastNanoTimeStamp);
        }

    }

}
