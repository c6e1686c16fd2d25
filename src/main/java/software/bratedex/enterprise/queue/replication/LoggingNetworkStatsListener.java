/*
 * Reports connection statistics through an SLF4J logger from a single shared enum instance, so it
 * keeps no per-connection state. Traffic rates and new connections log at info, round-trip latency
 * logs only at debug, and the context and close callbacks do nothing.
 */
package software.bratedex.enterprise.queue.replication;

import net.openhft.chronicle.network.NetworkContext;
import net.openhft.chronicle.network.NetworkStatsListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs the network stats of the cluster's connections. One instance serves every connection, so it
 * keeps no state of its own.
 */
public enum LoggingNetworkStatsListener implements NetworkStatsListener<NetworkContext> {
    INSTANCE;

    private static final Logger LOG = LoggerFactory.getLogger(LoggingNetworkStatsListener.class);

    @Override
    public void networkContext(NetworkContext networkContext) {
    }

    @Override
    public void onNetworkStats(long writeBps, long readBps, long socketPollCountPerSecond) {
        // Rates arrive in bytes per second and are divided by 1000 with integer division, so 1999
        // bytes per second logs as writeKBps=1.
        LOG.info("writeKBps=" + writeBps / 1000 + ", readKBps=" + readBps / 1000 +
                ", socketPollCountPerSecond=" + socketPollCountPerSecond);
    }

    @Override
    public void onHostPort(String hostName, int port) {
        LOG.info("connected to host=" + hostName + ", port=" + port);
    }

    @Override
    public void onRoundTripLatency(long nanosecondLatency) {
        if (LOG.isDebugEnabled())
            LOG.debug("roundTripLatency=" + nanosecondLatency / 1000 + " us");
    }

    @Override
    public void close() {
    }
}
