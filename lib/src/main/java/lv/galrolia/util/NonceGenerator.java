package lv.galrolia.util;

import java.security.SecureRandom;

/**
 * Random nonces, e.g. for the OCSP nonce extension.
 */
public final class NonceGenerator {

    /** RFC 8954 recommends 32 bytes. */
    private static final int NONCE_LENGTH = 32;

    private static final SecureRandom RANDOM = new SecureRandom();

    private NonceGenerator() {
    }

    /**
     * @return a new random nonce
     */
    public static byte[] getNonce() {
        byte[] nonce = new byte[NONCE_LENGTH];
        RANDOM.nextBytes(nonce);
        return nonce;
    }
}
