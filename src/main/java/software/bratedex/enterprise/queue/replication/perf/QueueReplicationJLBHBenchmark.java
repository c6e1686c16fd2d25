/*
 * Measures end-to-end replication latency with JLBH. Each run call writes a timestamp into the
 * source queue, replication carries it over TCP to the sink queue, and a background thread reads
 * it there and records the delay. init must finish first: it builds the replication config in
 * memory, registers both socket names, builds both queues, starts replication for host ids 1 and
 * 2, and then starts the reader. complete tears everything down and ends the JVM.
 */
package software.bratedex.enterprise.queue.replication.perf;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.openhft.chronicle.core.io.IOTools;
import net.openhft.chronicle.core.jlbh.JLBH;
import net.openhft.chronicle.core.jlbh.JLBHOptions;
import net.openhft.chronicle.core.jlbh.JLBHTask;
import net.openhft.chronicle.network.TCPRegistry;
import net.openhft.chronicle.network.cluster.HostDetails;
import net.openhft.chronicle.network.connection.TcpChannelHub;
import net.openhft.chronicle.queue.ChronicleQueueBuilder;
import net.openhft.chronicle.queue.ExcerptAppender;
import net.openhft.chronicle.queue.ExcerptTailer;
import net.openhft.chronicle.queue.impl.single.SingleChronicleQueue;
import net.openhft.chronicle.threads.Pauser;
import net.openhft.chronicle.wire.DocumentContext;
import net.openhft.chronicle.wire.WireType;

import org.jetbrains.annotations.NotNull;

import software.bratedex.enterprise.queue.replication.QueueCluster;
import software.bratedex.enterprise.queue.replication.QueueClusterContext;
import software.bratedex.enterprise.queue.replication.ReplicatedQueue;
import software.bratedex.enterprise.queue.replication.config.QueueClustersCfg;
import software.bratedex.enterprise.queue.replication.config.QueueReplicationCfg;
import software.bratedex.enterprise.queue.replication.config.ReplicatedQueueCfg;
import software.bratedex.enterprise.queue.replication.config.ReplicatedQueuesCfg;

public class QueueReplicationJLBHBenchmark implements JLBHTask {
    private static final String CLUSTER_NAME = "cluster";
    private JLBH jlbh;
    private ReplicatedQueue queueReplication;
    private SingleChronicleQueue sourceQueue;
    private SingleChronicleQueue sinkQueue;
    private ExcerptTailer tailer;
    private ExcerptAppender appender;

    @Override
    public void init(final JLBH jlbh) {
        this.jlbh = jlbh;
        // Delete queue directories at startup
        IOTools.deleteDirWithFiles("replica", 10);
        // Statically configure each node
        queueReplication = createConfig();

        try {
            // These names match the connectUri values in createConfig; an IOException here is
            // ignored.
            TCPRegistry.createServerSocketChannelFor("host.port1", "host.port2");
        } catch (final IOException ignored) {
        }

        // This path equals the base source path "replica/source" joined with the queue name
        // "jlbh", and the sink path follows the same pattern.
        sourceQueue = ChronicleQueueBuilder
                .single("replica/source/jlbh/")
                .wireType(WireType.BINARY_LIGHT)
                .build();
        sinkQueue = ChronicleQueueBuilder
                .single("replica/sink/jlbh/")
                .wireType(WireType.BINARY_LIGHT)
                .build();

        // Both hosts are started in this one process, so both ends of the replication run locally.
        queueReplication.startReplication((byte) 1);
        queueReplication.startReplication((byte) 2);

        appender = sourceQueue.acquireAppender();
        tailer = sinkQueue.createTailer();

        // The reader spins without pausing and never exits, which is why complete calls
        // System.exit.
        new Thread(() -> {
            while (true) {
                try (final DocumentContext dc = tailer.readingDocument()) {
                    if (dc.wire() == null) {
                        continue;
                    }
                    // Subtracting the time stored under "T" from System.nanoTime gives the delay
                    // from the scheduled send time to receipt.
                    jlbh.sample(System.nanoTime() - dc.wire().read("T").int64());
                }
            }
        }).start();
    }

    @Override
    public void run(final long startTimeNS) {
        // Each iteration writes one document that holds only the field "T".
        try (final DocumentContext dc = appender.writingDocument()) {
            dc.wire().write("T").int64(startTimeNS);
        }
    }

    public static void main(String[] args) {
        // At 100,000 per second, the 1,000,000 iterations take about 10 seconds per run. There are
        // five runs, and the first is skipped.
        final JLBHOptions lth = new JLBHOptions()
                .warmUpIterations(50000)
                .iterations(1000000)
                .throughput(100000)
                .skipFirstRun(true)
                .runs(5)
                .jlbhTask(new QueueReplicationJLBHBenchmark());
        new JLBH(lth).start();
    }

    @Override
    public void complete() {
        // Replication is shut down, then the TCP hubs are closed, and only then does the JVM exit.
        queueReplication.shutdown();
        TcpChannelHub.closeAllHubs();
        System.exit(0);
    }

    private ReplicatedQueue createConfig() {
        final QueueCluster cluster = new QueueCluster(CLUSTER_NAME);
        cluster.addHostDetails("host1", createHostDetails(1, "host.port1"));
        cluster.addHostDetails("host2", createHostDetails(2, "host.port2"));

        final QueueClusterContext ctx = new QueueClusterContext();
        ctx.cluster(cluster);
        // The context and the cluster reference each other.
        cluster.clusterContext(ctx);

        ctx.baseSinkPath("replica/sink");
        ctx.baseSourcePath("replica/source");
        // The heartbeat interval is 120,000 ms and the timeout is 240,000 ms.
        ctx.heartbeatIntervalMs(2 * 60 * 1000L);
        ctx.heartbeatTimeoutMs(2 * 120 * 1000L);
        ctx.wireType(WireType.BINARY);

        final ReplicatedQueueCfg queue = new ReplicatedQueueCfg();
        // This matches the BINARY_LIGHT queues built in init, while the cluster context uses
        // BINARY.
        queue.wireType(WireType.BINARY_LIGHT);
        queue.acknowledge(false);
        queue.cluster(CLUSTER_NAME);
        queue.masterId((byte) 1);

        final Map<String, QueueCluster> clusterMap = new ConcurrentHashMap<>();
        clusterMap.put(CLUSTER_NAME, cluster);

        final Map<String, ReplicatedQueueCfg> queueMap = new ConcurrentHashMap<>();
        queueMap.put("jlbh", queue);

        return new ReplicatedQueue(new QueueReplicationCfg(
                new QueueClustersCfg(clusterMap),
                new ReplicatedQueuesCfg(queueMap),
                Pauser.busy()
        ));
    }

    @NotNull
    private HostDetails createHostDetails(final int hostId, final String connectUri) {
        final HostDetails hd = new HostDetails();
        hd.hostId(hostId);
        // The hostId values 1 and 2 are the ones init passes to startReplication.
        hd.connectUri(connectUri);
        return hd;
    }

}
