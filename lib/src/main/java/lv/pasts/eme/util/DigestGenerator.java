package lv.pasts.eme.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import lv.galrolia.util.Stream;

/**
 * Message digests through the JCA ({@link MessageDigest}). Algorithm names are JCA names such as
 * {@code "SHA-1"} or {@code "SHA-256"}.
 */
public final class DigestGenerator {

    private DigestGenerator() {
    }

    /**
     * Digests everything left in the stream. The stream is read to its end and closed.
     *
     * @param in the data
     * @param algorithm JCA digest name
     * @return the digest
     * @throws NoSuchAlgorithmException if the algorithm is unknown
     * @throws IOException if reading fails
     */
    public static byte[] digest(InputStream in, String algorithm) throws NoSuchAlgorithmException, IOException {
        MessageDigest md = MessageDigest.getInstance(algorithm);
        Stream.update(in, md);
        return md.digest();
    }

    /**
     * Digests the bytes.
     *
     * @param data the data
     * @param algorithm JCA digest name
     * @return the digest
     * @throws NoSuchAlgorithmException if the algorithm is unknown
     */
    public static byte[] digest(byte[] data, String algorithm) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance(algorithm).digest(data);
    }

    /**
     * SHA-1 of the bytes (certificate thumbprints, issuer name hashes).
     *
     * @param data the data
     * @return the 20-byte digest
     * @throws NoSuchAlgorithmException if the platform has no SHA-1
     */
    public static byte[] digestSHA1(byte[] data) throws NoSuchAlgorithmException {
        return digest(data, "SHA-1");
    }

    /**
     * SHA-1 of a file's content, as Base64 text.
     *
     * @param file the file
     * @return Base64 of the 20-byte digest
     * @throws NoSuchAlgorithmException if the platform has no SHA-1
     * @throws IOException if the file cannot be read
     */
    public static String digestSHA1EncodeBase64(File file) throws NoSuchAlgorithmException, IOException {
        return Base64.encode(digest(new FileInputStream(file), "SHA-1"));
    }

    /**
     * SHA-1 of the bytes, as Base64 text.
     *
     * @param data the data
     * @return Base64 of the 20-byte digest
     * @throws NoSuchAlgorithmException if the platform has no SHA-1
     */
    public static String digestSHA1EncodeBase64(byte[] data) throws NoSuchAlgorithmException {
        return Base64.encode(digestSHA1(data));
    }
}
