/*
 * Shared configuration for a queue replication cluster: defaults() wires in the handler,
 * heartbeat, publisher, connection-manager and network-context factories, and gives the cluster a
 * busy-spinning event group that close() later releases. It also maps queue names to source and
 * sink directories, either under base paths read from wire configuration or through supplied
 * mapper functions. Each QueueClusterNetworkContext it creates reads the local id, paths, event
 * loop and linked QueueCluster from this one object.
 */
package software.bratedex.enterprise.queue.replication;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.function.Function;

import net.openhft.chronicle.core.io.Closeable;
import net.openhft.chronicle.core.io.IORuntimeException;
import net.openhft.chronicle.core.util.ThrowingFunction;
import net.openhft.chronicle.network.NetworkContext;
import net.openhft.chronicle.network.ServerThreadingStrategy;
import net.openhft.chronicle.network.TcpEventHandler;
import net.openhft.chronicle.network.cluster.ClusterContext;
import net.openhft.chronicle.network.cluster.HostIdConnectionStrategy;
import net.openhft.chronicle.network.cluster.handlers.HeartbeatHandler;
import net.openhft.chronicle.network.cluster.handlers.UberHandler;
import net.openhft.chronicle.network.connection.VanillaWireOutPublisher;
import net.openhft.chronicle.threads.EventGroup;
import net.openhft.chronicle.threads.Pauser;
import net.openhft.chronicle.wire.WireIn;
import net.openhft.chronicle.wire.WireParser;
import net.openhft.chronicle.wire.WireType;

import org.jetbrains.annotations.NotNull;

public class QueueClusterContext extends ClusterContext implements Closeable {
    private QueueCluster cluster;

    private String baseSourcePath;
    private String baseSinkPath;
    /**
     * The default mappers read the base path when applied, not when created, so a base path set
     * later still takes effect; applying one while its base path is null makes Paths.get throw
     * NullPointerException.
     */
    private Function<String, Path> sourcePathMapper = s -> Paths.get(baseSourcePath, s);
    private Function<String, Path> sinkPathMapper = s -> Paths.get(baseSinkPath, s);

    private ArrayList<Closeable> closeables;

    /**
     * Both constructors call defaults(), which creates the closeables list, so the event group it
     * registers there is closed by close().
     */
    QueueClusterContext(@NotNull final WireIn wire) throws IORuntimeException {
        super(wire);
    }

    public QueueClusterContext() {
    }

    public void defaults() {
        this.handlerFactory(new UberHandler.Factory());
        this.heartbeatFactory(new HeartbeatHandler.Factory())
                .wireOutPublisherFactory(VanillaWireOutPublisher::new)
                .wireType(WireType.TEXT)
                .connectionEventHandler(QueueConnectionManager::new);
        this.serverThreadingStrategy(ServerThreadingStrategy.CONCURRENT);
        // The factory's argument is ignored: every connection gets a new network context bound to
        // this shared context.
        this.networkContextFactory(ctx -> new QueueClusterNetworkContext(this))
                .networkStatsListenerFactory(ctx -> LoggingNetworkStatsListener.INSTANCE)
                .connectionStrategy(new HostIdConnectionStrategy());

        // The core loop spins with a busy pauser, while the group's concurrent threads yield
        // instead.
        final EventGroup eg = new EventGroup(true, Pauser.busy(), false, "queue-cluster-");
        eg.setConcThreadPauserSupplier(Pauser::yielding);
        eventLoop(eg);
        // The list is made on first use instead of by a field initialiser: if defaults() runs
        // inside the superclass constructor, an initialiser would run afterwards and replace the
        // list holding the event group.
        if (closeables == null)
            closeables = new ArrayList<>();
        closeables.add(eg);
    }

    public String baseSourcePath() {
        return baseSourcePath;
    }

    public void baseSourcePath(String baseSourcePath) {
        this.baseSourcePath = baseSourcePath;
    }

    public String baseSinkPath() {
        return baseSinkPath;
    }

    public void baseSinkPath(String baseSinkPath) {
        this.baseSinkPath = baseSinkPath;
    }

    public void sourcePathMapper(Function<String, Path> sourcePathMapper) {
        this.sourcePathMapper = sourcePathMapper;
    }

    public void sinkPathMapper(Function<String, Path> sinkPathMapper) {
        this.sinkPathMapper = sinkPathMapper;
    }

    public Path getSourcePath(String queueName) {
        return sourcePathMapper.apply(queueName);
    }

    public Path getSinkPath(String queueName) {
        return sinkPathMapper.apply(queueName);
    }

    /**
     * Returns the same handler factory the replication acceptors use.
     */
    public ThrowingFunction<NetworkContext, TcpEventHandler, IOException> tcpEventHandlerFactory() {
        return TcpHandlerFactory::createHandler;
    }

    public QueueCluster cluster() {
        return cluster;
    }

    public void cluster(QueueCluster cluster) {
        this.cluster = cluster;
    }

    @Override
    @NotNull
    protected WireParser<Void> wireParser() {
        // Adds two keys to the inherited parser so wire configuration can set the base paths along
        // with the standard fields.
        WireParser<Void> parser = super.wireParser();
        parser.register(() -> "baseSourcePath", (s, v, ignored) -> baseSourcePath(v.text()));
        parser.register(() -> "baseSinkPath", (s, v, ignored) -> baseSinkPath(v.text()));
        return parser;
    }

    public void close() {
        Closeable.closeQuietly(closeables);
    }
}
