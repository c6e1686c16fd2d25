/*
 * Checks that QueueConnectionManager notifies its listeners about a network context only when that
 * context's connected state actually changes. It also checks that a listener added later is told
 * the current state of every context the manager has seen.
 */
package software.bratedex.enterprise.queue.replication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.openhft.chronicle.network.NetworkContext;
import net.openhft.chronicle.network.VanillaNetworkContext;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class QueueConnectionManagerTest {

    @Test
    public void lateListenersGetTheStateAndOnlyRealTransitionsAreReported() {
        final NetworkContext a = new VanillaNetworkContext(), b = new VanillaNetworkContext();
        final QueueConnectionManager manager = new QueueConnectionManager();
        final List<String> early = new ArrayList<>(), late = new ArrayList<>();
        // Records each notification as the context's letter followed by its state, such as
        // "btrue".
        manager.addListener((nc, connected) -> early.add((nc == a ? "a" : "b") + connected));

        // Nothing is recorded for this first report, so reporting a disconnected before it ever
        // connected is not treated as a transition.
        manager.onConnectionChanged(false, a);
        manager.onConnectionChanged(true, b);
        // A second true for b repeats its current state and is not reported.
        manager.onConnectionChanged(true, b);
        manager.onConnectionChanged(true, a);
        manager.onConnectionChanged(false, a);
        assertEquals(Arrays.asList("btrue", "atrue", "afalse"), early);

        manager.addListener((nc, connected) -> late.add((nc == a ? "a" : "b") + connected));
        // Sorting makes the check independent of the order in which the replayed states arrive.
        late.sort(null);
        assertEquals(Arrays.asList("afalse", "btrue"), late);
    }
}
