/*
 * Wraps a single AES/ECB/PKCS5Padding Cipher, initialised once for a chosen mode, as a BiConsumer
 * that transforms a BytesStore into a Bytes target. The constructor validates the mode, creates
 * and initialises the cipher, and reports any setup failure as IllegalArgumentException. Each
 * accept call reuses that same cipher and a pair of lazily created direct buffers, so every call
 * on one instance shares this state.
 */
package software.bratedex.enterprise.queue;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.function.BiConsumer;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import net.openhft.chronicle.bytes.Bytes;
import net.openhft.chronicle.bytes.BytesStore;
import net.openhft.chronicle.wire.WireType;

/**
 * Provides a simple facility for encrypting or decrypting bytes using an AES block cipher
 * in ECB mode with PKCS5Padding.
 **/
public class VanillaCipher implements BiConsumer<BytesStore, Bytes> {

    private final transient Cipher cipher;
    private final String mode;

    // See BytesStore.cipher(...)
    private transient ByteBuffer byteBuffer1;
    private transient ByteBuffer byteBuffer2;

    /**
     * The mode is validated before the cipher is created, so an unknown mode fails fast; checked
     * JCE exceptions from lookup or key initialisation are rethrown unchecked.
     */
    public VanillaCipher(final int mode, final SecretKeySpec secretKeySpec) throws IllegalArgumentException {
        try {
            this.mode = getOpmodeString(mode);
            this.cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            this.cipher.init(mode, secretKeySpec);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Maps the four Cipher mode constants to readable text for the mode field; any other int
     * throws IllegalArgumentException.
     */
    private static String getOpmodeString(int opmode) {
        switch (opmode) {
            case Cipher.ENCRYPT_MODE:
                return "encryption";
            case Cipher.DECRYPT_MODE:
                return "decryption";
            case Cipher.WRAP_MODE:
                return "key wrapping";
            case Cipher.UNWRAP_MODE:
                return "key unwrapping";
            default:
                throw new IllegalArgumentException("mode: " + opmode);
        }
    }

    @Override
    public String toString() {
        // Renders the object through Chronicle Wire's text format rather than a hand-written
        // string.
        return WireType.TEXT.asString(this);
    }

    @Override
    public void accept(final BytesStore bytesStore, final Bytes bytes) {
        // Both transient buffers start null and are created here with zero capacity on first use;
        // later calls reuse the same instances.
        if (byteBuffer1 == null) {
            byteBuffer1 = ByteBuffer.allocateDirect(0);
        }
        if (byteBuffer2 == null) {
            byteBuffer2 = ByteBuffer.allocateDirect(0);
        }
        bytesStore.cipher(this.cipher, bytes, byteBuffer1, byteBuffer2);
    }

}
