/*
 * Starts queue replication for one host. startReplication first sets the local id on each
 * configured cluster and installs it, then handles each queue: if this host is the queue's master,
 * it records the source queue's end index and, each time a remote host connects, sends that host a
 * sink replication handler over the connection. Every host, master or not, also starts one
 * acceptor per host port on its own event group. shutdown() only stops those groups, while close()
 * also releases acceptors, groups and cluster contexts.
 */
package software.bratedex.enterprise.queue.replication;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.openhft.chronicle.core.Jvm;
import net.openhft.chronicle.core.io.Closeable;
import net.openhft.chronicle.core.threads.EventLoop;
import net.openhft.chronicle.network.AcceptorEventHandler;
import net.openhft.chronicle.network.cluster.ConnectionManager;
import net.openhft.chronicle.network.connection.CoreFields;
import net.openhft.chronicle.queue.impl.RollingChronicleQueue;
import net.openhft.chronicle.queue.impl.single.SingleChronicleQueueBuilder;
import net.openhft.chronicle.threads.EventGroup;
import net.openhft.chronicle.threads.Pauser;
import net.openhft.chronicle.wire.WireType;
import net.openhft.chronicle.wire.WriteMarshallable;

import software.bratedex.enterprise.queue.replication.config.QueueClustersCfg;
import software.bratedex.enterprise.queue.replication.config.QueueReplicationCfg;
import software.bratedex.enterprise.queue.replication.config.ReplicatedQueueCfg;
import software.bratedex.enterprise.queue.replication.config.ReplicatedQueuesCfg;

/**
 * Configures and starts a {@link ReplicatedQueue} in an {@link EventLoop}.
 */
public class ReplicatedQueue implements Closeable {
    /**
     * One channel id per queue and remote host, allocated on the first connection and reused on
     * reconnects, so a remote keeps receiving a queue's handler under the same id.
     */
    private final Map<SubQueueKey, Long> queueHostToCid = new ConcurrentHashMap<>();
    private final Set<String> acceptingHostPorts = new HashSet<>();
    private QueueReplicationCfg config;

    private void replicate(final String queueName,
                           final ReplicatedQueueCfg cfg,
                           final QueueCluster queueCluster,
                           final byte localHostId)
            throws IOException {
        // Only the master publishes; other hosts get their data through the replication
        // handlers it sends them.
        if (localHostId == cfg.masterId()) {
            /**
             * start a reading on each {@link ConnectionManager} for this queue once the connections
             * are established.
             */
            final long index;
            // The source queue is opened only to read its end index and is closed straight away;
            // the handler gets this index as it stood when replication started, not when a host
            // connects.
            try (RollingChronicleQueue source = getChronicleQueue(
                    queueCluster.clusterContext().getSourcePath(queueName), cfg.wireType())) {
                index = source.createTailer().toEnd().index();
            }

            queueCluster.hostDetails().forEach(remote -> {
                // skip the local host, only remote hosts are sent a sink handler
                final byte remoteId = (byte) remote.hostId();
                if (localHostId == remoteId)
                    return;
                final ConnectionManager connectionManager = queueCluster.findConnectionManager(remoteId);
                // This unchecked exception is not caught by startReplication's IOException
                // handler, so it ends startup with the queues handled so far left running.
                if (connectionManager == null)
                    throw new IllegalStateException("Connection manager not found: " + remote);
                connectionManager.addListener((nc, isConnected) -> {
                    // Disconnects are ignored; nothing is sent until the next connection.
                    if (!isConnected)
                        return;
                    final SubQueueKey subQueueKey = new SubQueueKey(queueName, remoteId);
                    // For example, queue orders and remote 2: the first connection calls newCid()
                    // and stores the id, and a later connection finds and reuses it.
                    final long cid = queueHostToCid.computeIfAbsent(subQueueKey, id -> nc.newCid());
                    // One published document names a csp of the form
                    // /replication/<queue>/<remoteId>, then the cid and the typed handler.
                    nc
                            .wireOutPublisher()
                            .publish(w -> w.writeDocument(true,
                                    d -> d.writeEventName(CoreFields.csp).text("/replication/" + queueName + "/" + remoteId)
                                            .writeEventName(CoreFields.cid).int64(cid)
                                            .writeEventName(CoreFields.handler)
                                            .typedMarshallable(
                                                    createHandler(queueName, cfg, index))));
                });
            });
        }

        // One acceptor per host port, however many queues this host replicates: acceptors sharing
        // TCPRegistry's server socket would see it closed under them.
        final String hostPort = queueCluster.findHostDetails(localHostId).connectUri();
        // add() returns false when the port is already taken, so later queues on this host stop
        // here.
        if (!acceptingHostPorts.add(hostPort))
            return;

        final Pauser pauser;
        final Pauser configuredPauser = config.pauser();

        // No configured pauser means a busy-spinning one.
        if (configuredPauser == null)
            pauser = Pauser.busy();
        else pauser = configuredPauser;

        // Every host accepts connections, since the cluster's connection strategy lets only the
        // lower host id of a pair connect. A separate event group is created for each host port.
        final EventGroup eventLoop = new EventGroup(true,
                pauser,
                false,
                "replicated-queue-" + localHostId + "-");
        // Each accepted socket gets a new network context bound to this queue's cluster context.
        final AcceptorEventHandler acceptorEventHandler = new AcceptorEventHandler(hostPort,
                TcpHandlerFactory::createHandler,
                () -> new QueueClusterNetworkContext(queueCluster.clusterContext())
        );

        // Kept for close(); the acceptor is listed before its event group so it closes first.
        closable.add(acceptorEventHandler);
        closable.add(eventLoop);

        eventLoop.addHandler(acceptorEventHandler);

        eventLoop.start();
        eventLoops.add(eventLoop);
    }

    private Collection<EventLoop> eventLoops = new LinkedList<>();
    private Collection<Closeable> closable = new LinkedList<>();

    public ReplicatedQueue(final QueueReplicationCfg config) {
        this.config = config;
    }

    /**
     * Clusters are installed before any queue is handled, because replicate() looks up each remote
     * host's connection manager in its cluster and fails if none is found.
     */
    public void startReplication(final byte localHostId) {
        final QueueClustersCfg clusters = config.clusters();
        startClusterMember(clusters, localHostId);

        final ReplicatedQueuesCfg queuesCfg = config.queues();
        queuesCfg.getQueues().forEach(queueName -> {
            try {
                final ReplicatedQueueCfg cfg = queuesCfg.getQueue(queueName);
                replicate(queueName, cfg, clusters.getCluster(cfg.cluster()), localHostId);
            } catch (IOException e) {
                // A failed queue stops the loop; queues already handled stay running.
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Stops the event groups without closing them or the cluster contexts; close() does the full
     * release.
     */
    public void shutdown() {
        eventLoops.forEach(EventLoop::stop);
    }

    private void startClusterMember(final QueueClustersCfg clusters, final byte localHostId) {
        clusters.getClusters().forEach(c -> {
            // The local id is set on each context before install(), and network contexts later
            // read it back as their local host identifier.
            c.clusterContext().localIdentifier(localHostId);
            c.install();
        });
    }


    /**
     * Map key for queueHostToCid; equality and hash use both the queue name and the remote id.
     */
    private static class SubQueueKey {
        private final String queueName;
        int remoteId;

        public SubQueueKey(final String queueName, final byte remoteId) {
            this.queueName = queueName;
            this.remoteId = remoteId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (!(o instanceof SubQueueKey))
                return false;
            final SubQueueKey that = (SubQueueKey) o;
            return remoteId == that.remoteId &&
                    Objects.equals(queueName, that.queueName);
        }

        @Override
        public int hashCode() {
            return Objects.hash(queueName, remoteId);
        }

        @Override
        public String toString() {
            return queueName + ":" + remoteId;
        }
    }

    private WriteMarshallable createHandler(final String queueName, final ReplicatedQueueCfg cfg, final long index) {
        // The handler carries the queue name, the queue's wire type and acknowledge setting, and
        // the start index.
        return new SinkReplicationHandler(queueName, cfg.wireType(), cfg.acknowledge(), index);
    }

    private RollingChronicleQueue getChronicleQueue(final Path queuePath, final WireType wireType) {
        return SingleChronicleQueueBuilder.builder(queuePath, wireType).build();
    }

    public void close() {
        // Event groups are closed first, so their handlers stop before acceptors and the rest are
        // released.
        Closeable.closeQuietly(eventLoops);

        // short pause before closing the remaining resources
        Jvm.pause(100);

        Closeable.closeQuietly(closable);
        // the cluster contexts' event groups run the connections that startReplication installed
        config.clusters().getClusters().forEach(c -> Closeable.closeQuietly(c.clusterContext()));
    }
}
