package lv.galrolia.edoc;

import java.net.URISyntaxException;
import java.text.Normalizer;

import lv.galrolia.util.UriEncoder;

import org.apache.xml.security.algorithms.MessageDigestAlgorithm;

/**
 * Caller-computed digest of one canonical EDoc2/ASiC payload file.
 */
public final class EDoc2FileDigest {

    /**
     * The only algorithm URI the constructor accepts.
     */
    public static final String SHA256 = MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA256;
    private final String archiveName;
    private final String referenceUri;
    private final String mimeType;
    private final String digestAlgorithmUri;
    private final byte[] digest;

    /**
     * Creates an immutable file digest descriptor.
     *
     * @param archiveName canonical NFC payload file name
     * @param mimeType non-blank MIME type
     * @param digestAlgorithmUri XML signature digest algorithm URI
     * @param digest raw digest bytes
     */
    public EDoc2FileDigest(String archiveName, String mimeType, String digestAlgorithmUri, byte[] digest) {
        // Names must be flat: no '/' or '\\', no dot segments, and none of the names the container
        // itself reserves. NFC is required because the same visible name in another normal form
        // yields different bytes and a different reference URI.
        if (archiveName == null || archiveName.trim().isEmpty()
                || !Normalizer.isNormalized(archiveName, Normalizer.Form.NFC)
                || archiveName.indexOf('/') >= 0 || archiveName.indexOf('\\') >= 0
                || ".".equals(archiveName) || "..".equals(archiveName)
                || "mimetype".equals(archiveName) || "META-INF".equals(archiveName)
                || "manifest.xml".equals(archiveName)) {
            throw new IllegalArgumentException("Invalid canonical archive name");
        }
        for (int i = 0; i < archiveName.length(); i++) {
            if (Character.isISOControl(archiveName.charAt(i))) {
                throw new IllegalArgumentException("Control character in archive name");
            }
            if (Character.isHighSurrogate(archiveName.charAt(i))) {
                // On success i now points at the low surrogate, so the pair is skipped as one
                // character.
                if (++i >= archiveName.length() || !Character.isLowSurrogate(archiveName.charAt(i))) {
                    throw new IllegalArgumentException("Invalid Unicode in archive name");
                }
            } else if (Character.isLowSurrogate(archiveName.charAt(i))) {
                throw new IllegalArgumentException("Invalid Unicode in archive name");
            }
        }
        if (mimeType == null || mimeType.trim().isEmpty()) {
            throw new IllegalArgumentException("MIME type is required");
        }
        // SHA-256 yields exactly 32 bytes (256 bits), so any other length is refused.
        if (!SHA256.equals(digestAlgorithmUri) || digest == null || digest.length != 32) {
            throw new IllegalArgumentException("A 32-byte SHA-256 digest is required");
        }
        try {
            // The reference URI is computed once here. URISyntaxException is rewrapped, so the
            // constructor only throws IllegalArgumentException.
            this.referenceUri = UriEncoder.encodeRfc3986(archiveName).toString();
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Invalid archive name", e);
        }
        this.archiveName = archiveName;
        this.mimeType = mimeType;
        this.digestAlgorithmUri = digestAlgorithmUri;
        // The array is cloned here and in getDigest, so no array held by a caller can change the
        // stored digest.
        this.digest = digest.clone();
    }

    /** @return canonical payload file name */ public String getArchiveName() { return archiveName; }
    /** @return RFC 3986-encoded reference URI */ public String getReferenceUri() { return referenceUri; }
    /** @return payload MIME type */ public String getMimeType() { return mimeType; }
    /** @return digest algorithm URI */ public String getDigestAlgorithmUri() { return digestAlgorithmUri; }
    /** @return copy of raw digest bytes */ public byte[] getDigest() { return digest.clone(); }
}
