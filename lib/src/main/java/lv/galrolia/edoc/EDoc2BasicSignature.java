package lv.galrolia.edoc;

import java.security.cert.X509Certificate;
import java.util.List;

/**
 * A new signature, signed by an external signer: set the certificate (and optionally place and
 * roles), take {@link #getSignableBytes()}, sign them with
 * {@link #getSignatureMethodAlgorithm()}, then {@link #setSignatureValue(byte[])} and
 * {@link #complete()}.
 */
public interface EDoc2BasicSignature extends EDoc2Signature {

    /** @throws EDoc2Exception after getSignableBytes */
    void setSigningCertificate(X509Certificate certificate) throws EDoc2Exception;

    /** Kept until getSignableBytes writes them. */
    void setSignerClaimedRoles(List<String> signerClaimedRoles) throws EDoc2Exception;

    /** Kept until getSignableBytes writes it. */
    void setSignatureProductionPlace(SignatureProductionPlace signatureProductionPlace) throws EDoc2Exception;

    /**
     * Fixes the signed properties and digests, once.
     *
     * @return the canonicalized SignedInfo, the bytes to sign
     */
    byte[] getSignableBytes() throws EDoc2Exception;

    /** Sets the value after checking it against the signing certificate. */
    void setSignatureValue(byte[] signatureValue) throws EDoc2Exception;

    /** Writes the signature into the container. */
    void complete() throws EDoc2Exception;
}
