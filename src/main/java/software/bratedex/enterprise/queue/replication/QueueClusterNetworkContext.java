/*
 * Per-connection network context for queue replication that defers each cluster-specific question,
 * such as the local host id, queue paths, cluster lookup and event loop, to the one
 * QueueClusterContext it was built with.
 */
package software.bratedex.enterprise.queue.replication;

import java.nio.file.Path;

import net.openhft.chronicle.core.threads.EventLoop;
import net.openhft.chronicle.network.VanillaNetworkContext;
import net.openhft.chronicle.network.cluster.Cluster;
import net.openhft.chronicle.network.cluster.ClusteredNetworkContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueueClusterNetworkContext
        extends VanillaNetworkContext<QueueClusterNetworkContext>
        implements ClusteredNetworkContext<QueueClusterNetworkContext> {

    private static final Logger LOGGER = LoggerFactory.getLogger(QueueClusterNetworkContext.class);

    private final EventLoop eventLoop;
    private final QueueClusterContext clusterContext;

    public QueueClusterNetworkContext(final QueueClusterContext clusterContext) {
        this.clusterContext = clusterContext;
        // Captured once, so the context's event loop must already be set when connections are
        // created.
        this.eventLoop = clusterContext.eventLoop();
        this.heartbeatListener(this::logMissedHeartbeat);
    }

    public byte getLocalHostIdentifier() {
        return clusterContext.localIdentifier();
    }

    public Path getSourcePath(String queueName) {
        return clusterContext.getSourcePath(queueName);
    }

    public Path getSinkPath(String queueName) {
        return clusterContext.getSinkPath(queueName);
    }

    @Override
    public boolean isValidCluster(String clusterName) {
        // Needs the context's cluster to be linked; that cluster's predicate decides, and by
        // default accepts any name.
        return clusterContext.cluster().validClusterPredicate().test(clusterName);
    }

    @Override
    public Cluster getCluster(String clusterName) {
        // The name is not used: each context has one cluster.
        return clusterContext.cluster();
    }

    @Override
    public EventLoop eventLoop() {
        return eventLoop;
    }

    private void logMissedHeartbeat() {
        LOGGER.warn("Missed heartbeat on network context {}", socketChannel());
    }
}
