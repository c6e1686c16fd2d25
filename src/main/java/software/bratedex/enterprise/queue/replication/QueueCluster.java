/*
 * Describes a named replication cluster of hosts, read from wire configuration, plus a predicate
 * on cluster names that network contexts test remote clusters against. After the inherited fields
 * are read, the cluster hands itself to its context, and connections reach it through that
 * context.
 */
package software.bratedex.enterprise.queue.replication;

import java.util.ArrayList;
import java.util.function.Predicate;

import net.openhft.chronicle.core.io.Closeable;
import net.openhft.chronicle.network.cluster.Cluster;
import net.openhft.chronicle.network.cluster.HostDetails;
import net.openhft.chronicle.wire.WireIn;

import org.jetbrains.annotations.NotNull;

public class QueueCluster extends Cluster<HostDetails, QueueClusterContext> {

    /**
     * Until another predicate is set, every cluster name is accepted.
     */
    private Predicate<String> validClusterPredicate = cluster -> true;
    private ArrayList<Closeable> closeables = new ArrayList<>();

    public QueueCluster(String clusterName) {
        super(clusterName);
    }

    @NotNull
    protected HostDetails newHostDetails() {
        return new HostDetails();
    }

    public void addHostDetails(String hostName, HostDetails hd) {
        hostDetails.put(hostName, hd);
    }

    @Override
    public void readMarshallable(@NotNull WireIn wire) throws IllegalStateException {
        super.readMarshallable(wire);
        // This is the only place the context learns its cluster here, so a cluster not read from
        // wire leaves the context's cluster() null until cluster(...) is called.
        clusterContext().cluster(this);
    }

    public void validClusterPredicate(Predicate<String> clusters) {
        this.validClusterPredicate = clusters;
    }

    public Predicate<String> validClusterPredicate() {
        return validClusterPredicate;
    }
}
