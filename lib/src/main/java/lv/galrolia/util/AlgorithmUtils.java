package lv.galrolia.util;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import lv.galrolia.org.bouncycastle.v170.asn1.ASN1Encoding;
import lv.galrolia.org.bouncycastle.v170.asn1.ASN1Integer;
import lv.galrolia.org.bouncycastle.v170.asn1.ASN1Primitive;
import lv.galrolia.org.bouncycastle.v170.asn1.ASN1Sequence;
import lv.galrolia.org.bouncycastle.v170.asn1.DERSequence;

/**
 * Algorithm names, identifiers and signature value encodings.
 */
public final class AlgorithmUtils {

    /**
     * One message digest algorithm under its three names.
     */
    public static class AlgorithmInfo {
        /** JCA name, e.g. "SHA-256". */
        public final String name;
        /** ASN.1 object identifier. */
        public final String oid;
        /** XML Signature DigestMethod URI. */
        public final String uri;

        AlgorithmInfo(String name, String oid, String uri) {
            this.name = name;
            this.oid = oid;
            this.uri = uri;
        }
    }

    private static final Map<String, AlgorithmInfo> DIGESTS_BY_NAME = new HashMap<String, AlgorithmInfo>();
    private static final Map<String, AlgorithmInfo> DIGESTS_BY_OID = new HashMap<String, AlgorithmInfo>();

    static {
        addDigest("SHA-1", "1.3.14.3.2.26", "http://www.w3.org/2000/09/xmldsig#sha1");
        addDigest("SHA-224", "2.16.840.1.101.3.4.2.4", "http://www.w3.org/2001/04/xmldsig-more#sha224");
        addDigest("SHA-256", "2.16.840.1.101.3.4.2.1", "http://www.w3.org/2001/04/xmlenc#sha256");
        addDigest("SHA-384", "2.16.840.1.101.3.4.2.2", "http://www.w3.org/2001/04/xmldsig-more#sha384");
        addDigest("SHA-512", "2.16.840.1.101.3.4.2.3", "http://www.w3.org/2001/04/xmlenc#sha512");
    }

    private AlgorithmUtils() {
    }

    private static void addDigest(String name, String oid, String uri) {
        AlgorithmInfo info = new AlgorithmInfo(name, oid, uri);
        DIGESTS_BY_NAME.put(name, info);
        DIGESTS_BY_OID.put(oid, info);
    }

    /**
     * @param oid message digest algorithm OID
     * @return JCA name of the algorithm, e.g. "SHA-256", or null if the OID is unknown
     */
    public static String getMessageDigestAlgNameByOid(String oid) {
        AlgorithmInfo info = DIGESTS_BY_OID.get(oid);
        return (info != null) ? info.name : null;
    }

    /**
     * @param name JCA name of a message digest algorithm, e.g. "SHA-256"
     * @return the algorithm's names, or null if the name is null or unknown
     */
    public static AlgorithmInfo getMessageDigestAlgInfo(String name) {
        return DIGESTS_BY_NAME.get(name);
    }

    /**
     * @param data bytes to test
     * @return true if the bytes are exactly one DER/BER encoded ASN.1 SEQUENCE
     */
    public static boolean isASN1Sequence(byte[] data) {
        try {
            return ASN1Primitive.fromByteArray(data) instanceof ASN1Sequence;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Converts an ECDSA signature value from DER (SEQUENCE of INTEGER r, INTEGER s) to the raw
     * form r||s used by XML Signature, each integer padded to the byte length of the curve order.
     *
     * @param order order of the curve's base point
     * @param der DER encoded signature value
     * @return raw signature value
     * @throws IOException if the value is not an ECDSA signature value for that order
     */
    public static byte[] ecdsaSignatureValueDerToRaw(BigInteger order, byte[] der) throws IOException {
        ASN1Sequence sequence;
        try {
            sequence = ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(der));
        } catch (IllegalArgumentException e) {
            throw new IOException("ECDSA signature value is not a SEQUENCE", e);
        }
        if (sequence.size() != 2) {
            throw new IOException("ECDSA signature value must hold two INTEGERs");
        }
        int length = orderLength(order);
        byte[] raw = new byte[2 * length];
        for (int i = 0; i < 2; i++) {
            BigInteger value;
            try {
                value = ASN1Integer.getInstance(sequence.getObjectAt(i)).getValue();
            } catch (IllegalArgumentException e) {
                throw new IOException("ECDSA signature value must hold two INTEGERs", e);
            }
            if (value.signum() <= 0 || value.bitLength() > 8 * length) {
                throw new IOException("ECDSA signature integer out of range");
            }
            byte[] bytes = value.toByteArray();
            // toByteArray may add a leading zero byte for the sign; copy the last bytes only
            int copy = Math.min(bytes.length, length);
            System.arraycopy(bytes, bytes.length - copy, raw, (i + 1) * length - copy, copy);
        }
        return raw;
    }

    /**
     * Converts an ECDSA signature value from the raw form r||s to DER (SEQUENCE of INTEGER r,
     * INTEGER s).
     *
     * @param order order of the curve's base point
     * @param raw raw signature value, twice the byte length of the order
     * @return DER encoded signature value
     * @throws IOException if the length does not fit the order
     */
    public static byte[] ecdsaSignatureValueRawToDer(BigInteger order, byte[] raw) throws IOException {
        int length = orderLength(order);
        if (raw == null || raw.length != 2 * length) {
            throw new IOException("Raw ECDSA signature value must be " + (2 * length) + " bytes");
        }
        BigInteger r = new BigInteger(1, Arrays.copyOfRange(raw, 0, length));
        BigInteger s = new BigInteger(1, Arrays.copyOfRange(raw, length, raw.length));
        return new DERSequence(new ASN1Integer[] { new ASN1Integer(r), new ASN1Integer(s) })
                .getEncoded(ASN1Encoding.DER);
    }

    private static int orderLength(BigInteger order) {
        return (order.bitLength() + 7) / 8;
    }
}
