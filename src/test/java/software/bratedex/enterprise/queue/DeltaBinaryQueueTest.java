/*
 * Checks the delta-binary builder. A shift of 3 gives a checkpoint interval of 8, shifts of -1 and
 * 64 are rejected, and the default interval is 64. Appending to such a queue fails with an
 * IllegalStateException naming the licence product.
 */
package software.bratedex.enterprise.queue;

import net.openhft.chronicle.queue.impl.single.SingleChronicleQueue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class DeltaBinaryQueueTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void deltaBinaryQueuesCarryTheirCheckpointIntervalBehindTheWireLicence() throws Exception {
        try (SingleChronicleQueue queue = EnterpriseChronicleQueueBuilder.deltaBinary(tmp.newFolder(), (byte) 3).build()) {
            assertEquals(8, queue.deltaCheckpointInterval());
        }
        // -1 and 64 lie just outside 0 to 63, the shift counts a 64-bit long allows, and each must
        // throw as soon as the builder is made.
        for (byte shift : new byte[]{-1, 64})
            try {
                EnterpriseChronicleQueueBuilder.deltaBinary(tmp.newFolder(), shift);
                fail("shift " + shift);
            } catch (IllegalArgumentException expected) {
            }

        try (SingleChronicleQueue queue = EnterpriseChronicleQueueBuilder.deltaBinary(tmp.newFolder()).build()) {
            assertEquals(64, queue.deltaCheckpointInterval());
            // Build and the interval check succeed; the append is where the licence check trips,
            // so fail() is reached only if the write goes through.
            EnterpriseQueueTest.append(queue.acquireAppender(), "delta");
            fail();
        } catch (IllegalStateException licence) {
            assertTrue(licence.getMessage(), licence.getMessage().contains("DELTA_BINARY which is a licence product"));
        }
    }
}
