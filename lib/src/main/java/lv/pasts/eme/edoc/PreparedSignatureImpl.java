package lv.pasts.eme.edoc;

import java.security.MessageDigest;
import java.util.Collections;

import lv.galrolia.edoc.EDoc2QualifiedSignature;
import lv.pasts.eme.tsp.TimeStamp;

/**
 * A new signature of an eDoc 2.0 container (RSA-SHA256), signed outside: the document digest is
 * the DER DigestInfo of SHA-256 over the canonicalized SignedInfo, to be signed with
 * "NONEwithRSA"; the time stamp goes over SHA-256 of the canonicalized SignatureValue.
 */
class PreparedSignatureImpl extends SignatureWrapper implements EDOCPreparedSignature {

    /** DER prefix of a DigestInfo with the SHA-256 algorithm (NULL parameters) and a 32-byte digest */
    private static final byte[] SHA256_DIGEST_INFO_PREFIX = {
        0x30, 0x31, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x01, 0x05,
        0x00, 0x04, 0x20
    };

    static final String TIMESTAMP_DIGEST_ALGORITHM = "SHA-256";

    private final EDoc2QualifiedSignature qualifiedSignature;

    private final byte[] signableBytes;

    private boolean completed;

    PreparedSignatureImpl(EDoc2QualifiedSignature qualifiedSignature, byte[] signableBytes) {
        super(qualifiedSignature);
        this.qualifiedSignature = qualifiedSignature;
        this.signableBytes = signableBytes;
    }

    @Override
    public byte[] getDocumentDigest() throws EDOCException {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(signableBytes);
            byte[] digestInfo = new byte[SHA256_DIGEST_INFO_PREFIX.length + digest.length];
            System.arraycopy(SHA256_DIGEST_INFO_PREFIX, 0, digestInfo, 0, SHA256_DIGEST_INFO_PREFIX.length);
            System.arraycopy(digest, 0, digestInfo, SHA256_DIGEST_INFO_PREFIX.length, digest.length);
            return digestInfo;
        } catch (Exception exc) {
            throw ExceptionMapper.toEDOCException(exc);
        }
    }

    @Override
    public void setSignatureValue(byte[] signatureValue) throws EDOCException {
        try {
            qualifiedSignature.basicSignature().setSignatureValue(signatureValue);
        } catch (Exception exc) {
            throw ExceptionMapper.toEDOCException(exc);
        }
    }

    /**
     * @return SHA-256 of the canonicalized SignatureValue
     * @throws IllegalStateException before the signature value is set
     */
    @Override
    public byte[] getSignatureValueImprintDigest() {
        try {
            return qualifiedSignature.getSignatureValueDigest(TIMESTAMP_DIGEST_ALGORITHM);
        } catch (Exception exc) {
            throw new IllegalStateException(exc.getMessage(), exc);
        }
    }

    @Override
    public void setTimeStamp(TimeStamp timeStamp) throws EDOCException {
        try {
            qualifiedSignature.setSignatureTimestamps(Collections.singletonList(timeStamp.getEncoded()));
        } catch (Exception exc) {
            throw ExceptionMapper.toEDOCException(exc);
        }
    }

    @Override
    public void complete() throws EDOCException {
        try {
            qualifiedSignature.complete();
            completed = true;
        } catch (Exception exc) {
            throw ExceptionMapper.toEDOCException(exc);
        }
    }

    @Override
    public boolean isCompleted() {
        return completed;
    }
}
