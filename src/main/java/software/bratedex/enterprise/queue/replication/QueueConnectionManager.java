/*
 * Records whether each network context is connected and tells listeners only when that state
 * flips; a listener added later is first told the current state of every known context.
 */
package software.bratedex.enterprise.queue.replication;

import java.util.Collection;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.openhft.chronicle.network.NetworkContext;
import net.openhft.chronicle.network.cluster.ConnectionManager;

import org.jetbrains.annotations.NotNull;

public class QueueConnectionManager implements ConnectionManager {

    private Collection<ConnectionListener> listeners = new LinkedList<>();

    @NotNull
    private ConcurrentHashMap<NetworkContext, AtomicBoolean> isConnected = new ConcurrentHashMap<>();

    @Override
    public synchronized void addListener(ConnectionListener connectionListener) {
        this.listeners.add(connectionListener);
        // The replay holds the same lock as change notifications, so the two never interleave.
        isConnected.forEach((nc, connected) -> connectionListener.onConnectionChange(nc, connected.get()));
    }

    public synchronized void onConnectionChanged(final boolean isConnected, final NetworkContext nc) {
        // Unknown contexts start as disconnected: a first false sends nothing, false then true
        // notifies once, and a repeated true is ignored.
        final boolean wasConnected = this.isConnected.computeIfAbsent(nc, v -> new AtomicBoolean()).getAndSet(isConnected);
        if (wasConnected != isConnected) {
            listeners.forEach(l -> {
                // An IllegalStateException from one listener is dropped so the rest are still
                // told.
                try {
                    l.onConnectionChange(nc, isConnected);

                } catch (IllegalStateException ignore) {
                }
            });
        }
    }

}
