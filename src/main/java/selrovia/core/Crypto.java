/*
 * Provides key agreement and authenticated encryption. Each instance holds a fresh X25519 key
 * pair. finish combines it with the peer's hex-encoded public key and hashes the shared secret
 * with SHA-256 into a 32-byte AES key, and the resulting Session seals and opens messages with
 * AES-GCM. The hex helpers convert keys to and from the lowercase text form sent between peers.
 */
package selrovia.core;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 加密原语：X25519 密钥交换 + SHA-256 派生 + AES-256-GCM。
 * 每个实例一对新密钥；公钥以 X.509 编码的小写 hex 传输。
 * 密文格式：[nonce:12][密文 + tag:16]。
 */
public final class Crypto {

    /**
     * Shared by every Session for nonces; SecureRandom is safe to use from several threads.
     */
    private static final SecureRandom RND = new SecureRandom();

    private final KeyPair pair;

    public Crypto() {
        KeyPair kp = null;
        try {
            kp = KeyPairGenerator.getInstance("X25519").generateKeyPair();
            // Also probes that AES-GCM exists, so available() reports false when either algorithm
            // is missing instead of seal or open failing later.
            Cipher.getInstance("AES/GCM/NoPadding");
        } catch (Exception e) {
            // Any failure leaves pair null; publicKeyHex and finish dereference pair, so callers
            // check available() first.
            kp = null;
        }
        pair = kp;
    }

    /** 本机 JVM 不支持所需算法时为 false。 */
    public boolean available() { return pair != null; }

    /**
     * An X25519 key in X.509 form is 44 bytes, so this yields 88 hex characters.
     */
    public String publicKeyHex() { return hex(pair.getPublic().getEncoded()); }

    /** 与对端公钥做密钥交换，双方得到同一个会话；公钥格式不对时抛异常。 */
    public Session finish(String peerPublicKeyHex) throws Exception {
        KeyAgreement ka = KeyAgreement.getInstance("X25519");
        ka.init(pair.getPrivate());
        // Odd-length or non-hex text throws IllegalArgumentException from unhex; well-formed hex
        // that is not an X.509 key throws from generatePublic.
        ka.doPhase(KeyFactory.getInstance("X25519")
                .generatePublic(new X509EncodedKeySpec(unhex(peerPublicKeyHex))), true);
        // Hashing the 32-byte shared secret gives exactly the 32-byte AES-256 key; both sides
        // compute the same secret, so they build equal sessions.
        return Session.fromRaw(MessageDigest.getInstance("SHA-256").digest(ka.generateSecret()));
    }

    /** 一个 AES-256-GCM 会话。 */
    public static final class Session {
        private static final int NONCE = 12;
        private static final int TAG_BITS = 128;
        private final SecretKeySpec key;

        /**
         * Clones the bytes so later changes to the caller's array cannot alter the session key.
         */
        private Session(byte[] k) { key = new SecretKeySpec(k.clone(), "AES"); }

        /** 直接用 32 字节原始密钥建会话（内容密钥）。 */
        public static Session fromRaw(byte[] key) { return new Session(key); }

        public byte[] seal(byte[] plain) throws Exception {
            // A fresh random 12-byte nonce on every call, because GCM must not reuse a nonce under
            // the same key.
            byte[] nonce = new byte[NONCE];
            RND.nextBytes(nonce);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, nonce));
            // doFinal returns the ciphertext followed by the 16-byte tag, so n plaintext bytes
            // become n + 28 output bytes, and an empty plaintext still gives 28.
            byte[] ct = c.doFinal(plain);
            byte[] out = new byte[NONCE + ct.length];
            System.arraycopy(nonce, 0, out, 0, NONCE);
            System.arraycopy(ct, 0, out, NONCE, ct.length);
            return out;
        }

        /** 解密；被篡改、截短或密钥不对时返回 null，从不抛异常。 */
        public byte[] open(byte[] sealed) {
            // Anything shorter than 12 + 16 = 28 bytes cannot hold a nonce and a tag, so it is
            // rejected before the cipher is touched.
            if (sealed == null || sealed.length < NONCE + TAG_BITS / 8) return null;
            try {
                Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
                // Takes the nonce straight from the first 12 input bytes, matching the layout seal
                // writes.
                c.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, sealed, 0, NONCE));
                // Decrypts everything after the nonce; a tag mismatch throws AEADBadTagException,
                // which the catch turns into null.
                return c.doFinal(sealed, NONCE, sealed.length - NONCE);
            } catch (Exception e) {
                return null;
            }
        }
    }

    public static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        // Each byte becomes two lowercase digits, high nibble first; for example 0xA5 gives "a5".
        for (byte x : b) sb.append(Character.forDigit((x >> 4) & 0xF, 16)).append(Character.forDigit(x & 0xF, 16));
        return sb.toString();
    }

    public static byte[] unhex(String s) {
        // Each byte needs two digits, so odd lengths are refused; an empty string gives an empty
        // array.
        if (s.length() % 2 != 0) throw new IllegalArgumentException("hex 长度为奇数");
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) {
            // Character.digit accepts both letter cases, so uppercase hex decodes too, and it
            // returns -1 for characters that are not hex.
            int hi = Character.digit(s.charAt(2 * i), 16), lo = Character.digit(s.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) throw new IllegalArgumentException("不是 hex：" + s);
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }
}
