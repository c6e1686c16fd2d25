/*
 * Forwards each finished excerpt to the wrapped appender on the caller's thread. When an encoding
 * function is given, it writes data excerpts straight into the bytes of a document opened on the
 * wrapped appender. Metadata is always copied unencoded into a metadata document.
 */
package software.bratedex.enterprise.queue;

import java.util.function.BiConsumer;

import net.openhft.chronicle.bytes.Bytes;
import net.openhft.chronicle.bytes.BytesStore;
import net.openhft.chronicle.core.util.Updater;
import net.openhft.chronicle.queue.ExcerptAppender;
import net.openhft.chronicle.wire.DocumentContext;

import org.jetbrains.annotations.NotNull;

public class BufferedAppender extends DelegatingAppender {

    private final BiConsumer<BytesStore, Bytes> encoding;

    BufferedAppender(@NotNull ExcerptAppender underlyingAppender,
                     Updater<Bytes> initializer,
                     BiConsumer<BytesStore, Bytes> encoding) {
        super(underlyingAppender, initializer);
        this.encoding = encoding;
    }

    @Override
    public void writeBytes(@NotNull final BytesStore bytes) {
        if (isMetaData()) {
            try (final DocumentContext dc = underlyingAppender.writingDocument(true)) {
                dc.wire().bytes().write(bytes);
            }
            // The flag is cleared because `writeDocument` and `writeBytes(WriteBytesMarshallable)`
            // do not set it, so their next excerpt would otherwise go out as metadata.
            metaData(false);
        } else if (encoding == null) {
            // With no encoding, the staged bytes are handed over unchanged.
            underlyingAppender.writeBytes(bytes);
        } else {
            try (final DocumentContext dc = underlyingAppender.writingDocument()) {
                Bytes<?> target = dc.wire().bytes();
                encoding.accept(bytes, target);
            }
        }
    }
}
