/*
 * Runs queue replication end to end inside one JVM. Each test builds a two-host cluster
 * configuration in which host 1 masters queue "q", starts a ReplicatedQueue per host over endpoint
 * names registered with TCPRegistry, appends to the master's source queue, and polls the other
 * host's sink queue until the same messages appear at the same indexes. Every started
 * ReplicatedQueue is kept in a list so that tearDown can stop them all and free the endpoint
 * names. Tests that restart hosts or close them mid-test call tearDown themselves and then clear
 * the list.
 */
package software.bratedex.enterprise.queue.replication;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.openhft.chronicle.core.Jvm;
import net.openhft.chronicle.core.onoes.ExceptionKey;
import net.openhft.chronicle.core.onoes.LogLevel;
import net.openhft.chronicle.network.TCPRegistry;
import net.openhft.chronicle.network.cluster.HostDetails;
import net.openhft.chronicle.queue.ExcerptAppender;
import net.openhft.chronicle.queue.ExcerptTailer;
import net.openhft.chronicle.queue.impl.single.SingleChronicleQueue;
import net.openhft.chronicle.queue.impl.single.SingleChronicleQueueBuilder;
import net.openhft.chronicle.queue.impl.single.SingleChronicleQueueExcerpts;
import net.openhft.chronicle.threads.Pauser;
import net.openhft.chronicle.wire.DocumentContext;
import net.openhft.chronicle.wire.Marshallable;
import net.openhft.chronicle.wire.WireType;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import software.bratedex.enterprise.queue.replication.config.QueueClustersCfg;
import software.bratedex.enterprise.queue.replication.config.QueueReplicationCfg;
import software.bratedex.enterprise.queue.replication.config.ReplicatedQueueCfg;
import software.bratedex.enterprise.queue.replication.config.ReplicatedQueuesCfg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ReplicatedQueueTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Holds every ReplicatedQueue started through start, in start order, for tearDown to stop.
     */
    private final List<ReplicatedQueue> replicatedQueues = new ArrayList<>();

    @After
    public void tearDown() {
        // Every instance is shut down before any of them is closed.
        replicatedQueues.forEach(ReplicatedQueue::shutdown);
        replicatedQueues.forEach(ReplicatedQueue::close);
        // Resetting the registry drops the names bound by createServerSocketChannelFor, so a later
        // test or a later round can register the same names again.
        TCPRegistry.reset();
    }

    /**
     * The configuration of one host of a two-host cluster in which host 1 masters queue "q", as the
     * benchmark sets it up.
     */
    private static QueueReplicationCfg config(File hostDir, boolean acknowledge) {
        // The hosts get the connectUri names host.port1 and host.port2, which are the names the
        // tests register with TCPRegistry, so the hosts reach each other through the registry.
        final QueueCluster cluster = new QueueCluster("cluster");
        for (int hostId = 1; hostId <= 2; hostId++) {
            final HostDetails hd = new HostDetails();
            hd.hostId(hostId);
            hd.connectUri("host.port" + hostId);
            cluster.addHostDetails("host" + hostId, hd);
        }
        final QueueClusterContext ctx = new QueueClusterContext();
        ctx.cluster(cluster);
        // The cluster and its context refer to each other, and both links are set explicitly.
        cluster.clusterContext(ctx);
        // Queues sit under these base paths by queue name, which is why the tests look for queue q
        // at source/q on the master and at sink/q on the other host.
        ctx.baseSourcePath(new File(hostDir, "source").getPath());
        ctx.baseSinkPath(new File(hostDir, "sink").getPath());
        ctx.wireType(WireType.BINARY);

        final ReplicatedQueueCfg queue = new ReplicatedQueueCfg();
        queue.wireType(WireType.BINARY);
        queue.acknowledge(acknowledge);
        queue.cluster("cluster");
        // Host 1 is the master, so on host 2 the queue is a sink.
        queue.masterId((byte) 1);
        return new QueueReplicationCfg(new QueueClustersCfg(Collections.singletonMap("cluster", cluster)),
                new ReplicatedQueuesCfg(Collections.singletonMap("q", queue)), Pauser.millis(1));
    }

    private void start(QueueReplicationCfg cfg, int hostId) {
        final ReplicatedQueue replicatedQueue = new ReplicatedQueue(cfg);
        replicatedQueues.add(replicatedQueue);
        // The configuration has the same shape for every host; the id passed here decides which
        // host this instance acts as.
        replicatedQueue.startReplication((byte) hostId);
    }

    private static SingleChronicleQueue queue(File dir) {
        return SingleChronicleQueueBuilder.builder(dir, WireType.BINARY).build();
    }

    /**
     * @return the indexes the messages were appended at
     */
    private static List<Long> append(File source, String... messages) {
        final List<Long> indexes = new ArrayList<>();
        // The queue is closed on return, so each call opens the source directory afresh.
        try (SingleChronicleQueue sourceQueue = queue(source)) {
            final ExcerptAppender appender = sourceQueue.acquireAppender();
            for (String message : messages) {
                try (DocumentContext dc = appender.writingDocument()) {
                    dc.wire().write("msg").text(message);
                }
                // Read after the document has closed, this is the index the message was just
                // given.
                indexes.add(appender.lastIndexAppended());
            }
        }
        return indexes;
    }

    /**
     * Appends the messages to the source queue and waits until the sink queue holds them all.
     *
     * @return the indexes they were written at, on both queues
     */
    private static List<Long> replicate(File source, File sink, String... messages) throws InterruptedException {
        final List<Long> indexes = append(source, messages);
        awaitSink(sink, Arrays.asList(messages), indexes);
        return indexes;
    }

    /**
     * Waits until the sink queue holds exactly these messages at these indexes.
     */
    private static void awaitSink(File sink, List<String> messages, List<Long> indexes) throws InterruptedException {
        final List<String> read = new ArrayList<>();
        final List<Long> readIndexes = new ArrayList<>();
        // Polls every 50 ms for up to 20 seconds; on timeout the loop simply ends and the
        // assertions below fail, showing what was read last.
        for (long end = System.currentTimeMillis() + 20_000; read.size() < messages.size() && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            // Until the sink directory exists there is nothing to read, so the poll is skipped
            // instead of opening a queue there.
            if (!sink.exists())
                continue;
            // Each poll reopens the sink and reads it from the start, and the lists are cleared so
            // they hold only this full pass and never an earlier partial one.
            try (SingleChronicleQueue sinkQueue = queue(sink)) {
                final ExcerptTailer tailer = sinkQueue.createTailer();
                read.clear();
                readIndexes.clear();
                for (; ; )
                    try (DocumentContext dc = tailer.readingDocument()) {
                        if (!dc.isPresent())
                            break;
                        readIndexes.add(dc.index());
                        read.add(dc.wire().read("msg").text());
                    }
            }
        }
        assertEquals(messages, read);
        // Replication has to keep the source's indexes, not only the messages and their order.
        assertEquals(indexes, readIndexes);
    }

    @Test
    public void whatTheMasterAppendsReachesTheOtherHostAndIsAcknowledged() throws Exception {
        // Binds server channels under both hosts' connect names before either host starts.
        TCPRegistry.createServerSocketChannelFor("host.port1", "host.port2");
        final File host1 = tmp.newFolder(), host2 = tmp.newFolder();
        start(config(host1, true), 1);
        start(config(host2, true), 2);

        final List<Long> indexes = replicate(new File(host1, "source/q"), new File(host2, "sink/q"),
                "one", "two", "three");

        // -1 means no acknowledgement has been read yet; polling stops once the source reports the
        // last of the three indexes as acknowledged, or after 10 seconds.
        long acknowledged = -1;
        for (long end = System.currentTimeMillis() + 10_000; acknowledged != indexes.get(2) && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            try (SingleChronicleQueue sourceQueue = queue(new File(host1, "source/q"))) {
                // The cast to StoreTailer is what gives access to lastAcknowledgedIndexReplicated,
                // and a freshly opened queue is read on each poll.
                acknowledged = ((SingleChronicleQueueExcerpts.StoreTailer) sourceQueue.createTailer()).lastAcknowledgedIndexReplicated();
            }
        }
        assertEquals((long) indexes.get(2), acknowledged);
        // only the master publishes: host 1 is sent no sink
        assertFalse(new File(host1, "sink").exists());
    }

    @Test
    public void aSinkBehindTheMasterAsksForWhatItLacks() throws Exception {
        final File host1 = tmp.newFolder(), host2 = tmp.newFolder();
        final File source = new File(host1, "source/q"), sink = new File(host2, "sink/q");
        final List<String> messages = new ArrayList<>();
        final List<Long> indexes = new ArrayList<>();
        // the master holds an entry before replication first starts, then one appended while every host was down
        for (String earlier : new String[]{"before start", "while down"}) {
            indexes.addAll(append(source, earlier));
            messages.add(earlier);
            // The names are registered again in each round because tearDown reset the registry.
            TCPRegistry.createServerSocketChannelFor("host.port1", "host.port2");
            start(config(host1, false), 1);
            start(config(host2, false), 2);
            indexes.addAll(append(source, "live"));
            messages.add("live");
            // The sink must hold every message from all rounds so far at the source's indexes; in
            // round two that is before start, live, while down, live.
            awaitSink(sink, messages, indexes);
            tearDown();
            // Clearing the list after tearDown stops @After from shutting down and closing these
            // instances a second time.
            replicatedQueues.clear();
        }
    }

    @Test
    public void aHostOfTwoQueuesClosesWithoutAFatalReport() throws Exception {
        TCPRegistry.createServerSocketChannelFor("host.port1", "host.port2");
        final QueueReplicationCfg cfg = config(tmp.newFolder(), false);
        final Map<String, ReplicatedQueueCfg> queues = new HashMap<>();
        // q and q2 map to the same ReplicatedQueueCfg object, so one host runs two queues with
        // identical settings.
        queues.put("q", cfg.queues().getQueue("q"));
        queues.put("q2", cfg.queues().getQueue("q"));
        cfg.queues(new ReplicatedQueuesCfg(queues));
        // Exceptions reported through Jvm are recorded in this map, keyed with their level, until
        // resetExceptionHandlers in finally restores the handlers.
        final Map<ExceptionKey, Integer> exceptions = Jvm.recordExceptions(false);
        try {
            // Only host 1 is started, and the short sleep lets it run before it is closed.
            start(cfg, 1);
            Thread.sleep(100);
            tearDown();
            replicatedQueues.clear();
            // Any entry at FATAL level fails the test, with the whole map as the failure message.
            assertFalse(exceptions.toString(), exceptions.keySet().stream().anyMatch(k -> k.level == LogLevel.FATAL));
        } finally {
            Jvm.resetExceptionHandlers();
        }
    }

    @Test
    public void aConfigurationLoadedFromYamlReplicates() throws Exception {
        TCPRegistry.createServerSocketChannelFor("yaml.port1", "yaml.port2");
        final File host1 = tmp.newFolder(), host2 = tmp.newFolder();
        for (int hostId = 1; hostId <= 2; hostId++) {
            final File dir = hostId == 1 ? host1 : host2;
            // The YAML describes the same setup that config builds in code, but names the
            // context's type with a tag and uses its own endpoint names.
            start(Marshallable.fromString(QueueReplicationCfg.class, "" +
                    "clusters: {\n" +
                    "  cluster: {\n" +
                    "    context: !software.bratedex.enterprise.queue.replication.QueueClusterContext {\n" +
                    "      wireType: BINARY,\n" +
                    "      baseSourcePath: \"" + new File(dir, "source") + "\",\n" +
                    "      baseSinkPath: \"" + new File(dir, "sink") + "\"\n" +
                    "    },\n" +
                    "    host1: { hostId: 1, connectUri: yaml.port1 },\n" +
                    "    host2: { hostId: 2, connectUri: yaml.port2 }\n" +
                    "  }\n" +
                    "},\n" +
                    "queues: {\n" +
                    "  q: { cluster: cluster, masterId: 1, acknowledge: false, wireType: BINARY }\n" +
                    "}\n"), hostId);
        }

        // A single message is enough to show that the loaded configuration replicates.
        replicate(new File(host1, "source/q"), new File(host2, "sink/q"), "from yaml");

        // closing ends the cluster's connections and their event loops too
        tearDown();
        replicatedQueues.clear();
        boolean running = true;
        // Polls every 50 ms for up to 5 seconds until no live thread has a name containing
        // queue-cluster.
        for (long end = System.currentTimeMillis() + 5_000; running && System.currentTimeMillis() < end; Thread.sleep(50))
            running = Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().contains("queue-cluster"));
        assertFalse(running);
    }

    @Test
    public void aMasterWithoutConnectionManagersFailsToStart() throws Exception {
        // host 3 is no member of the cluster, so installing it connects nothing
        final QueueReplicationCfg cfg = config(tmp.newFolder(), false);
        // The change is made on the queue object held by the configuration, and start then uses
        // that object.
        cfg.queues().getQueue("q").masterId((byte) 3);
        try {
            // start adds the instance to replicatedQueues before startReplication can throw, so
            // @After still shuts it down and closes it.
            start(cfg, 3);
            fail();
        } catch (IllegalStateException expected) {
            // Only the beginning of the message is checked.
            assertTrue(expected.getMessage().startsWith("Connection manager not found"));
        }
    }
}
