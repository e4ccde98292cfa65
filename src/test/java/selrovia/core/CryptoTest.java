/*
 * Checks that two Crypto instances derive matching sessions from each other's public keys, that
 * sealed data opens only with the right key and unchanged bytes, and that malformed peer keys
 * throw.
 */
package selrovia.core;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CryptoTest {

    @Test
    void bothSidesAgreeAndAnythingAlteredOpensToNull() throws Exception {
        Crypto alice = new Crypto(), bob = new Crypto();
        assertTrue(alice.available());
        Crypto.Session a = alice.finish(bob.publicKeyHex());
        Crypto.Session b = bob.finish(alice.publicKeyHex());
        byte[] plain = "密文测试".getBytes(StandardCharsets.UTF_8);
        byte[] sealed = a.seal(plain);
        assertArrayEquals(plain, b.open(sealed));

        byte[] tampered = sealed.clone();
        // The plaintext is 12 UTF-8 bytes, so the sealed array is 40 bytes long and index 20 falls
        // inside the ciphertext, which GCM authentication catches.
        tampered[tampered.length / 2] ^= 1;
        assertNull(b.open(tampered), "篡改");
        assertNull(b.open(java.util.Arrays.copyOf(sealed, sealed.length - 1)), "截短");
        assertNull(b.open(new byte[3]), "太短");
        assertNull(new Crypto().finish(alice.publicKeyHex()).open(sealed), "别的密钥");
        // 28 is the 12-byte nonce plus the 16-byte tag.
        assertTrue(a.seal(new byte[0]).length >= 28, "空明文也要有 nonce + tag");
    }

    @Test
    void malformedPeerKeyThrows() {
        Crypto c = new Crypto();
        // Odd-length hex fails inside unhex; the 4-byte input on the next line is valid hex but
        // not an X.509 key.
        assertThrows(Exception.class, () -> c.finish("abc"));
        assertThrows(Exception.class, () -> c.finish("00112233"));
    }
}
