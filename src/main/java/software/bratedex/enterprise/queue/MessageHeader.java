/*
 * Defines interchangeable message-header formats. Each constant both writes a header with update,
 * which clears the buffer first, and reads one back with accept. A writer and a reader must use
 * the same constant, since accept consumes exactly the bytes update wrote: 0 for NONE, 8 for
 * TIMESTAMP and SALT_64, and 16 for SALT_TIMESTAMP, SALT_128 and PAD128. Readers of timestamped
 * headers record the time per thread, which lastMessageMicro returns.
 */
package software.bratedex.enterprise.queue;

import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import net.openhft.chronicle.bytes.Bytes;
import net.openhft.chronicle.core.time.SystemTimeProvider;
import net.openhft.chronicle.core.util.Updater;

public enum MessageHeader implements Updater<Bytes>, Consumer<Bytes> {
    NONE {
        @Override
        public void accept(Bytes bytes) {
        }

        @Override
        public void update(Bytes bytes) {
            bytes.clear();
        }
    },
    TIMESTAMP {
        @Override
        public void accept(Bytes bytes) {
            // Stores the writer's microsecond clock in this thread's slot.
            lastMessageMicros.get()[0] = bytes.readLong();
        }

        @Override
        public void update(Bytes bytes) {
            bytes.clear();
            bytes.writeLong(SystemTimeProvider.INSTANCE.currentTimeMicros());
        }
    },
    SALT_TIMESTAMP {
        @Override
        public void accept(Bytes bytes) {
            // Skips the salt; the timestamp follows it.
            bytes.readLong();
            lastMessageMicros.get()[0] = bytes.readLong();
        }

        @Override
        public void update(Bytes bytes) {
            bytes.clear();
            bytes.writeLong(ThreadLocalRandom.current().nextLong());
            bytes.writeLong(SystemTimeProvider.INSTANCE.currentTimeMicros());
        }
    },
    SALT_64 {
        @Override
        public void accept(Bytes bytes) {
            bytes.readLong();
        }

        @Override
        public void update(Bytes bytes) {
            bytes.clear();
            bytes.writeLong(ThreadLocalRandom.current().nextLong());
        }
    },
    SALT_128 {
        @Override
        public void accept(Bytes bytes) {
            bytes.readLong();
            bytes.readLong();
        }

        @Override
        public void update(Bytes bytes) {
            bytes.clear();
            ThreadLocalRandom tlr = ThreadLocalRandom.current();
            bytes.writeLong(tlr.nextLong());
            bytes.writeLong(tlr.nextLong());
        }
    },
    PAD128 {
        @Override
        public void accept(Bytes bytes) {
            long a = bytes.readLong();
            long b = bytes.readLong();
            // Checked only with assertions enabled; otherwise the 16 bytes are simply skipped.
            assert a == -1;
            assert b == -1;
        }

        @Override
        public void update(Bytes bytes) {
            bytes.clear();
            bytes.writeLong(-1);
            bytes.writeLong(-1);
        }
    };

    static {
        // Assigned here after the constants are built; the constants use the field only inside
        // their methods, so it is set before any use.
        lastMessageMicros = ThreadLocal.withInitial(() -> new long[1]);
    }

    private static final ThreadLocal<long[]> lastMessageMicros;

    public static long lastMessageMicro() {
        // Returns the timestamp from the last TIMESTAMP or SALT_TIMESTAMP header read on the
        // calling thread, or 0 if none has been read.
        return lastMessageMicros.get()[0];
    }
}
