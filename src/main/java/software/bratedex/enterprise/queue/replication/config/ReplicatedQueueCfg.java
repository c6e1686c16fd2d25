/*
 * Plain settings for one replicated queue: its cluster name, master id, acknowledge flag and wire
 * type. ReplicatedQueuesCfg fills them from wire through the inherited readMarshallable.
 */
package software.bratedex.enterprise.queue.replication.config;

import net.openhft.chronicle.wire.AbstractMarshallableCfg;
import net.openhft.chronicle.wire.WireType;

public class ReplicatedQueueCfg extends AbstractMarshallableCfg {
    private String cluster;
    /**
     * This is a byte, so callers cast, for example (byte) 1; unset it stays 0.
     */
    private byte masterId;
    private boolean acknowledge;
    private WireType wireType;

    public String cluster() {
        return cluster;
    }

    public void cluster(final String cluster) {
        this.cluster = cluster;
    }

    public byte masterId() {
        return masterId;
    }

    public void masterId(final byte masterId) {
        this.masterId = masterId;
    }

    public boolean acknowledge() {
        return acknowledge;
    }

    public void acknowledge(final boolean acknowledge) {
        this.acknowledge = acknowledge;
    }

    public WireType wireType() {
        return wireType;
    }

    public void wireType(WireType wireType) {
        this.wireType = wireType;
    }
}
