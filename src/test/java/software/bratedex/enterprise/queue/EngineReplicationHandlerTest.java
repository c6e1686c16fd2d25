/*
 * Drives the engine's queue replication handlers by hand, without a network. Each handler is
 * joined to a network context over an asset tree, fed wire messages through onRead and polled
 * through its writer. The output wire is then decoded back into index:payload strings. The queue
 * under the asset's view uses a lock that only sets a flag, so the tests can see when the source
 * handler takes and releases it.
 */
package software.bratedex.enterprise.queue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.openhft.chronicle.bytes.Bytes;
import net.openhft.chronicle.core.io.Closeable;
import net.openhft.chronicle.engine.api.tree.Asset;
import net.openhft.chronicle.engine.api.tree.RequestContext;
import net.openhft.chronicle.engine.query.QueueConfig;
import net.openhft.chronicle.engine.server.internal.EngineWireNetworkContext;
import net.openhft.chronicle.engine.tree.ChronicleQueueView;
import net.openhft.chronicle.engine.tree.MessageAdaptor;
import net.openhft.chronicle.engine.tree.QueueView;
import net.openhft.chronicle.engine.tree.VanillaAssetTree;
import net.openhft.chronicle.network.cluster.AbstractSubHandler;
import net.openhft.chronicle.queue.impl.single.QueueLock;
import net.openhft.chronicle.queue.impl.single.SingleChronicleQueue;
import net.openhft.chronicle.queue.impl.single.SingleChronicleQueueBuilder;
import net.openhft.chronicle.queue.impl.single.SingleChronicleQueueExcerpts;
import net.openhft.chronicle.wire.DocumentContext;
import net.openhft.chronicle.wire.Wire;
import net.openhft.chronicle.wire.WireType;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The engine's replication handlers, run in an engine asset tree whose queue view holds a queue
 * with an observable lock.
 */
public class EngineReplicationHandlerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private VanillaAssetTree tree;
    private Asset asset;
    private SingleChronicleQueue queue;
    /**
     * Set and cleared by the queue's lock, so it shows whether the lock is held.
     */
    private boolean locked;

    @Before
    public void setUp() throws Exception {
        tree = new VanillaAssetTree().forTesting();
        asset = tree.acquireAsset("/replicated/queue");
        // The asset's queue configuration uses the BINARY wire type, which the sync test relies
        // on: TEXT must be rejected as incompatible while BINARY reaches the licence check.
        asset.addView(QueueConfig.class, new QueueConfig(uri -> 1, true, null, WireType.BINARY));
        // An anonymous builder subclass swaps in a lock whose checkLock does nothing and whose
        // acquire and unlock only flip the flag.
        queue = new SingleChronicleQueueBuilder(tmp.newFolder()) {
            @Override
            protected QueueLock queueLock() {
                return new QueueLock() {
                    public void checkLock() {
                    }

                    public void acquireLock() {
                        locked = true;
                    }

                    public void unlock() {
                        locked = false;
                    }
                };
            }
        }.wireType(WireType.BINARY).build();
        final RequestContext rc = RequestContext.requestContext(asset.fullName())
                .topicType(String.class).elementType(String.class);
        asset.addView(QueueView.class, new ChronicleQueueView(queue, rc, asset));
    }

    @After
    public void tearDown() {
        tree.close();
        queue.close();
    }

    /**
     * Gives a handler what a cluster connection would: a network context over the asset, the
     * asset's full name as csp, cid 1, and a closeable that never reports closed.
     */
    private <H extends AbstractSubHandler<EngineWireNetworkContext>> H joined(H handler) {
        handler.nc(new EngineWireNetworkContext(asset));
        handler.csp(asset.fullName());
        handler.cid(1);
        handler.closeable(new Closeable() {
            public void close() {
            }

            public boolean isClosed() {
                return false;
            }
        });
        return handler;
    }

    private static Wire wire() {
        return WireType.BINARY.apply(Bytes.elasticByteBuffer());
    }

    /**
     * Builds an incoming replication event: the event name, then the index and payload as
     * QueueReplicationEvent marshals them.
     */
    private static Wire event(long index, String payload) {
        final QueueReplicationEvent event = new QueueReplicationEvent();
        event.index(index);
        event.payload(Bytes.from(payload));
        final Wire wire = wire();
        wire.writeEventName(QueueReplicationEvent.REPLICATION_EVENT);
        event.writeMarshallable(wire);
        return wire;
    }

    @Test
    public void sourceHandlerWritesTheCatchUpThenStreamsAndRecordsAcknowledgements() throws Exception {
        final QueueSourceReplicationHandler handler = joined(
                new QueueSourceReplicationHandler(String.class, String.class, true, null, null, 0));
        final Wire out = wire();
        handler.onInitialize(out);
        // onInitialize must take the queue lock before catch-up entries arrive.
        assertTrue(locked);

        // Index of entry 0 in the current cycle; the indexes sent and the streamed labels are
        // offsets from it.
        final long first = queue.rollCycle().toIndex(queue.cycle(), 0);
        handler.onRead(event(first, "caught up 0"), out);
        handler.onRead(event(first + 1, "caught up 1"), out);
        handler.writer().writeMarshallable(out);
        // Catch-up entries are held while the handshake lasts, so the writer produces nothing
        // until end of stream.
        assertTrue("nothing streams before eos", out.bytes().isEmpty());

        handler.onRead(endOfStream(), out);
        // End of stream ends the catch-up and releases the lock.
        assertFalse(locked);

        queue.acquireAppender().writeBytes(Bytes.from("live"));
        handler.writer().writeMarshallable(out);
        // The two caught-up entries take offsets 0 and 1, so the live append lands at offset 2,
        // and all three stream in order.
        assertEquals(Arrays.asList("0:caught up 0", "1:caught up 1", "2:live"), streamed(out, first));

        final Wire ack = wire();
        // An acknowledgement carries the index in an idx field; the handler records it on the
        // queue, where a fresh tailer reads it back.
        ack.write("idx").int64_0x(first + 2);
        handler.onRead(ack, out);
        assertEquals(first + 2, ((SingleChronicleQueueExcerpts.StoreTailer) queue.createTailer()).lastAcknowledgedIndexReplicated());
    }

    @Test
    public void sourceHandlerSendsTheAdaptorsOutputOrElseTheEntryAsItIs() {
        // Consumes the whole input, returns false for text starting with "left", and otherwise
        // writes the upper-cased text into the adapted wire.
        final MessageAdaptor upperCase = (in, adapted) -> {
            final String text = in.bytes().toString();
            in.bytes().readSkip(in.bytes().readRemaining());
            if (text.startsWith("left"))
                return false;
            adapted.bytes().append(text.toUpperCase());
            return true;
        };
        final QueueSourceReplicationHandler handler = joined(
                new QueueSourceReplicationHandler(String.class, String.class, false, null, upperCase, 0));
        final Wire out = wire();
        handler.onInitialize(out);
        handler.onRead(endOfStream(), out);

        queue.acquireAppender().writeBytes(Bytes.from("adapted"));
        queue.acquireAppender().writeBytes(Bytes.from("left as it is"));
        // the queue had no file when the handshake ended; the writer is called again, as by an event loop
        for (long end = System.currentTimeMillis() + 5_000; out.bytes().isEmpty() && System.currentTimeMillis() < end; )
            handler.writer().writeMarshallable(out);
        final long first = queue.rollCycle().toIndex(queue.cycle(), 0);
        // A false return from the adaptor sends the entry unchanged, so the second message streams
        // as written.
        assertEquals(Arrays.asList("0:ADAPTED", "1:left as it is"), streamed(out, first));
    }

    private static Wire endOfStream() {
        final Wire eos = wire();
        // End of stream is a field named by END_OF_STREAM holding null.
        eos.write(QueueReplicationEvent.END_OF_STREAM).nu11();
        return eos;
    }

    /**
     * Decodes every data document on the wire into its index minus first, a colon and the payload;
     * metadata documents are skipped.
     */
    private static List<String> streamed(Wire out, long first) {
        final List<String> streamed = new ArrayList<>();
        final QueueReplicationEvent event = new QueueReplicationEvent();
        for (; ; )
            try (DocumentContext dc = out.readingDocument()) {
                if (!dc.isPresent())
                    return streamed;
                if (dc.isMetaData())
                    continue;
                assertEquals(QueueReplicationEvent.REPLICATION_EVENT, dc.wire().readEvent(String.class));
                event.readMarshallable(dc.wire());
                streamed.add(event.index() - first + ":" + event.payload());
            }
    }

    @Test
    public void syncHandlerRejectsAnotherWireTypeAndOtherwiseMeetsTheEngineLicenceCheck() {
        try {
            // TEXT differs from the BINARY wire type configured for the asset, so initialization
            // throws the incompatibility error rather than the licence one.
            joined(new QueueSyncReplicationHandler(String.class, String.class, false, null, WireType.TEXT, null, 0))
                    .onInitialize(wire());
            fail();
        } catch (IllegalStateException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().startsWith("Incompatible Wire Types"));
        }
        try {
            // With matching wire types, initialization goes on to the licence check, which fails
            // here.
            joined(new QueueSyncReplicationHandler(String.class, String.class, false, null, WireType.BINARY, null, 0))
                    .onInitialize(wire());
            fail();
        } catch (IllegalStateException licence) {
            assertTrue(licence.getMessage(), licence.getMessage().contains("licence is required"));
        }
    }
}
