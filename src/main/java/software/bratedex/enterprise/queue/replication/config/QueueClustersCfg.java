/*
 * Holds the named replication clusters in one map and fills it from wire input. Each top-level
 * event name becomes a cluster key, and its nested content is read into the cluster already stored
 * under that name, or into a new one. After every entry is read, each cluster is given a predicate
 * that tests whether a name is a configured cluster. The no-arg constructor starts with a
 * ConcurrentHashMap, and the other constructor uses the caller's map directly.
 */
package software.bratedex.enterprise.queue.replication.config;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.openhft.chronicle.core.io.IORuntimeException;
import net.openhft.chronicle.wire.AbstractMarshallable;
import net.openhft.chronicle.wire.ValueIn;
import net.openhft.chronicle.wire.WireIn;
import net.openhft.chronicle.wire.Wires;

import org.jetbrains.annotations.NotNull;

import software.bratedex.enterprise.queue.replication.QueueCluster;

public class QueueClustersCfg extends AbstractMarshallable {
    private final Map<String, QueueCluster> clusters;

    public QueueClustersCfg() {
        clusters = new ConcurrentHashMap<>();
    }

    public QueueClustersCfg(final Map<String, QueueCluster> clusters) {
        this.clusters = clusters;
    }

    public QueueCluster getCluster(final String name) {
        return clusters.get(name);
    }

    public Collection<QueueCluster> getClusters() {
        // This returns the map's live values view, so clusters added later also appear in it.
        return clusters.values();
    }

    @Override
    public void readMarshallable(@NotNull final WireIn wire) throws IORuntimeException {
        final StringBuilder eventName = Wires.acquireStringBuilder();
        while (!wire.isEmpty()) {
            final ValueIn valueIn = wire.readEventName(eventName);
            // eventName is a buffer that is reused on each pass, so its text is copied into a
            // String before the lambda captures it.
            final String clusterName = eventName.toString();
            valueIn.marshallable(input -> {
                // computeIfAbsent merges into any existing entry, so a name given twice reads
                // twice into the same cluster.
                final QueueCluster cluster = clusters.computeIfAbsent(clusterName, QueueCluster::new);
                cluster.readMarshallable(input);
            });

        }
        // This runs after the loop, so every predicate sees the full set of names; it is bound to
        // the live keySet view.
        clusters.values().forEach(c -> c.validClusterPredicate(clusters.keySet()::contains));
    }
}
