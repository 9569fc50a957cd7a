package lv.galrolia.pdf.signature;

import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lv.galrolia.org.bouncycastle.v170.asn1.x509.AlgorithmIdentifier;
import lv.galrolia.org.bouncycastle.v170.operator.ContentSigner;
import lv.galrolia.org.bouncycastle.v170.operator.DefaultSignatureAlgorithmIdentifierFinder;

/**
 * The signature methods of PDF signatures: CMS algorithm identifiers and JCA names
 * (e.g. SHA256withRSA).
 * <p>
 * An instance stands for the signature algorithm of a signer whose value is computed elsewhere
 * (by the card): it names the algorithm, ignores the data written to it and has no signature.
 */
public class SignatureAlgorithms implements ContentSigner {

    private static final String RSA = "1.2.840.113549.1.1.1";
    private static final String EC = "1.2.840.10045.2.1";
    private static final String SHA1 = "1.3.14.3.2.26";
    private static final String SHA224 = "2.16.840.1.101.3.4.2.4";
    private static final String SHA256 = "2.16.840.1.101.3.4.2.1";
    private static final String SHA384 = "2.16.840.1.101.3.4.2.2";
    private static final String SHA512 = "2.16.840.1.101.3.4.2.3";

    /**
     * Digest algorithm OID to JCA digest name.
     */
    public static final Map<String, String> DIGEST_ALGORITHMS;

    /**
     * Digest algorithm OIDs that are recognised but refused for new content.
     */
    public static final Set<String> DEPRECATED_DIGEST_ALGORITHMS =
            Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(SHA1, SHA224)));

    static {
        Map<String, String> digests = new HashMap<String, String>();
        digests.put(SHA1, "SHA-1");
        digests.put(SHA224, "SHA-224");
        digests.put(SHA256, "SHA-256");
        digests.put(SHA384, "SHA-384");
        digests.put(SHA512, "SHA-512");
        DIGEST_ALGORITHMS = Collections.unmodifiableMap(digests);
    }

    private static final List<Method> METHODS = Arrays.asList(
            new Method("1.2.840.113549.1.1.5", "SHA1withRSA", SHA1, RSA),
            new Method("1.2.840.113549.1.1.14", "SHA224withRSA", SHA224, RSA),
            new Method("1.2.840.113549.1.1.11", "SHA256withRSA", SHA256, RSA),
            new Method("1.2.840.113549.1.1.12", "SHA384withRSA", SHA384, RSA),
            new Method("1.2.840.113549.1.1.13", "SHA512withRSA", SHA512, RSA),
            new Method("1.2.840.10045.4.1", "SHA1withECDSA", SHA1, EC),
            new Method("1.2.840.10045.4.3.1", "SHA224withECDSA", SHA224, EC),
            new Method("1.2.840.10045.4.3.2", "SHA256withECDSA", SHA256, EC),
            new Method("1.2.840.10045.4.3.3", "SHA384withECDSA", SHA384, EC),
            new Method("1.2.840.10045.4.3.4", "SHA512withECDSA", SHA512, EC));

    private final AlgorithmIdentifier algorithmIdentifier;

    /**
     * @param digestAlgOid digest algorithm OID of a CMS signer
     * @param encryptionAlgOid signature algorithm OID of the signer: a key algorithm
     *        (rsaEncryption) or a whole signature algorithm (ecdsa-with-SHA256)
     * @throws IllegalArgumentException when the pair is not a known signature method
     */
    public SignatureAlgorithms(String digestAlgOid, String encryptionAlgOid) {
        String method = signatureMethodFromOids(digestAlgOid, encryptionAlgOid);
        if (method == null) {
            throw new IllegalArgumentException(
                    "Unknown signature algorithm: " + digestAlgOid + ", " + encryptionAlgOid);
        }
        algorithmIdentifier = new DefaultSignatureAlgorithmIdentifierFinder().find(method);
    }

    /**
     * @return the signature algorithm, e.g. sha256WithRSAEncryption
     */
    @Override
    public AlgorithmIdentifier getAlgorithmIdentifier() {
        return algorithmIdentifier;
    }

    /**
     * @return a stream that drops what is written: the data is signed elsewhere
     */
    @Override
    public OutputStream getOutputStream() {
        return OutputStream.nullOutputStream();
    }

    /**
     * Not available: the signature value comes from the external signer.
     */
    @Override
    public byte[] getSignature() {
        throw new UnsupportedOperationException("The signature value is computed by the external signer");
    }

    /**
     * The signature method of a new signature.
     *
     * @param signatureOid signature algorithm OID, e.g. 1.2.840.113549.1.1.11
     * @return the JCA name, e.g. SHA256withRSA
     * @throws NoSuchAlgorithmException when the OID is unknown or its digest is deprecated
     */
    public static String signatureMethodFromOid(String signatureOid) throws NoSuchAlgorithmException {
        for (Method method : METHODS) {
            if (method.signatureOid.equals(signatureOid)) {
                if (DEPRECATED_DIGEST_ALGORITHMS.contains(method.digestOid)) {
                    throw new NoSuchAlgorithmException("Deprecated signature algorithm: " + method.name);
                }
                return method.name;
            }
        }
        throw new NoSuchAlgorithmException("Unsupported signature algorithm: " + signatureOid);
    }

    /**
     * The signature method of a CMS signer.
     *
     * @param digestOid digest algorithm OID
     * @param encryptionOid a key algorithm OID or a whole signature algorithm OID
     * @return the JCA name, or null when unknown
     */
    public static String signatureMethodFromOids(String digestOid, String encryptionOid) {
        for (Method method : METHODS) {
            if (method.signatureOid.equals(encryptionOid)) {
                return method.name;
            }
        }
        for (Method method : METHODS) {
            if (method.digestOid.equals(digestOid) && method.keyOid.equals(encryptionOid)) {
                return method.name;
            }
        }
        return null;
    }

    /**
     * @param signatureMethod JCA name
     * @return true when it is a known signature method
     */
    public static boolean isSupported(String signatureMethod) {
        return find(signatureMethod) != null;
    }

    /**
     * @param signatureMethod JCA name
     * @return true when it is a known signature method whose digest is deprecated
     */
    public static boolean isDeprecated(String signatureMethod) {
        Method method = find(signatureMethod);
        return method != null && DEPRECATED_DIGEST_ALGORITHMS.contains(method.digestOid);
    }

    private static Method find(String signatureMethod) {
        for (Method method : METHODS) {
            if (method.name.equals(signatureMethod)) {
                return method;
            }
        }
        return null;
    }

    private static final class Method {
        final String signatureOid;
        final String name;
        final String digestOid;
        final String keyOid;

        Method(String signatureOid, String name, String digestOid, String keyOid) {
            this.signatureOid = signatureOid;
            this.name = name;
            this.digestOid = digestOid;
            this.keyOid = keyOid;
        }
    }
}
