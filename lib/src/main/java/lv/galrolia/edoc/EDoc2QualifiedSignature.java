package lv.galrolia.edoc;

import java.util.List;

/**
 * A signed signature that takes a signature time-stamp (T) and validation data (LT).
 */
public interface EDoc2QualifiedSignature extends EDoc2Signature {

    /**
     * @param messageDigestAlgorithm JCA digest name, e.g. "SHA-256"
     * @return the digest of the canonicalized SignatureValue, the time-stamp imprint
     */
    byte[] getSignatureValueDigest(String messageDigestAlgorithm) throws EDoc2Exception;

    /** Replaces the signature time-stamps; SHA-1 and SHA-224 imprints are refused. */
    void setSignatureTimestamps(List<byte[]> signatureTimestamps) throws EDoc2Exception;

    void setCertificateValues(List<byte[]> certificateValues) throws EDoc2Exception;

    void setRevocationValues(List<byte[]> ocspValues, List<byte[]> crlValues) throws EDoc2Exception;

    /** Writes the signature into the container. */
    void complete() throws EDoc2Exception;
}
