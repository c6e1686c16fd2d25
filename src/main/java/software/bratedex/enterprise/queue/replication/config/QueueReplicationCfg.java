/*
 * Bundles the cluster config, the per-queue config and a Pauser for one replication setup. Each
 * getter and setter share a name. The no-arg constructor leaves all three null until they are set.
 */
package software.bratedex.enterprise.queue.replication.config;

import net.openhft.chronicle.threads.Pauser;
import net.openhft.chronicle.wire.AbstractMarshallableCfg;

public class QueueReplicationCfg extends AbstractMarshallableCfg {
    private Pauser pauser;
    private QueueClustersCfg clusters;
    private ReplicatedQueuesCfg queues;

    public QueueReplicationCfg() {
    }

    public QueueReplicationCfg(final QueueClustersCfg clusters, final ReplicatedQueuesCfg queues, final Pauser pauser) {
        this.clusters = clusters;
        this.queues = queues;
        this.pauser = pauser;
    }

    public QueueClustersCfg clusters() {
        return clusters;
    }

    public void clusters(final QueueClustersCfg clustersCfg) {
        this.clusters = clustersCfg;
    }

    public ReplicatedQueuesCfg queues() {
        return queues;
    }

    public void queues(final ReplicatedQueuesCfg queuesCfg) {
        this.queues = queuesCfg;
    }

    public Pauser pauser() {
        return pauser;
    }

    /**
     * Unlike the other setters, this one returns this, so it can be chained.
     */
    public QueueReplicationCfg pauser(final Pauser pauser) {
        this.pauser = pauser;
        return this;
    }
}
