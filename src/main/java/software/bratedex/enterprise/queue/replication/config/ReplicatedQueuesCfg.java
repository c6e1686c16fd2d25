/*
 * Maps queue names to their settings and fills the map from wire input. Each top-level event name
 * becomes the key for a new ReplicatedQueueCfg read from the nested content. A repeated name
 * replaces the earlier entry instead of merging into it, which differs from QueueClustersCfg.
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

public class ReplicatedQueuesCfg extends AbstractMarshallable {
    private final Map<String, ReplicatedQueueCfg> queues;

    public ReplicatedQueuesCfg() {
        queues = new ConcurrentHashMap<>();
    }

    public ReplicatedQueuesCfg(final Map<String, ReplicatedQueueCfg> queues) {
        this.queues = queues;
    }

    public ReplicatedQueueCfg getQueue(final String name) {
        return queues.get(name);
    }

    public Collection<String> getQueues() {
        // The names come from the map's live keySet view, not from a copy.
        return queues.keySet();
    }

    @Override
    public void readMarshallable(@NotNull final WireIn wire) throws IORuntimeException {
        final StringBuilder eventName = Wires.acquireStringBuilder();
        while (!wire.isEmpty()) {
            final ValueIn valueIn = wire.readEventName(eventName);
            // The reused buffer's text is copied before the lambda captures it.
            final String name = eventName.toString();
            valueIn.marshallable(input -> {
                final ReplicatedQueueCfg queue = new ReplicatedQueueCfg();
                queue.readMarshallable(input);
                // put keeps only the last definition of a name that appears twice.
                queues.put(name, queue);
            });
        }
    }
}
