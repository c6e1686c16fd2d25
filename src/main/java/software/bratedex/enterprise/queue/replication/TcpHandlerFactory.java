package software.bratedex.enterprise.queue.replication;

import net.openhft.chronicle.network.HeaderTcpHandler;
import net.openhft.chronicle.network.NetworkContext;
import net.openhft.chronicle.network.TcpEventHandler;
import net.openhft.chronicle.network.WireTypeSniffingTcpHandler;
import net.openhft.chronicle.network.api.TcpHandler;
import net.openhft.chronicle.network.connection.VanillaWireOutPublisher;
import net.openhft.chronicle.wire.WireType;

import org.jetbrains.annotations.NotNull;

/**
 * Creates the TCP handler of a cluster connection. It finds the wire type from the first message,
 * then takes the handler that message carries (the cluster's UberHandler), which runs the
 * connection from then on.
 */
public enum TcpHandlerFactory {
    ;

    @NotNull
    public static TcpEventHandler createHandler(@NotNull final NetworkContext nc) {
        // an accepted connection has no publisher of its own yet
        if (nc.wireOutPublisher() == null)
            nc.wireOutPublisher(new VanillaWireOutPublisher(WireType.TEXT));
        final TcpEventHandler handler = new TcpEventHandler(nc);
        handler.tcpHandler(new WireTypeSniffingTcpHandler<>(handler,
                n -> new HeaderTcpHandler<>(handler, o -> (TcpHandler) o, n)));
        return handler;
    }
}
