package lv.galrolia.pdf;

import java.security.cert.X509Certificate;

/**
 * Creating a signature with an external signer: set the signing certificate and the optional
 * properties, get the signable bytes, sign them, set the signature value, complete.
 */
public interface PdfBasicSignature extends PdfSignature {

    void setSigningCertificate(X509Certificate signingCertificate) throws PdfException;

    void setLocation(String location);

    void setReason(String reason);

    void setContactInfo(String contactInfo);

    /**
     * Makes the signature visible. Call before {@link #getSignableBytes()}.
     *
     * @param visualSignature page, rectangle and content; null for an invisible signature
     */
    void setVisualSignature(PdfVisualSignature visualSignature) throws PdfException;

    /**
     * Adds the signature to the document with a placeholder value.
     *
     * @return the DER-encoded signed attributes, which the signer signs with the signature method
     */
    byte[] getSignableBytes() throws PdfException;

    /**
     * @param signatureValue the signature over the signable bytes; a raw ECDSA value (r and s) is
     *        accepted too
     */
    void setSignatureValue(byte[] signatureValue) throws PdfException;

    /**
     * Writes the changes into the document.
     */
    void complete() throws PdfException;
}
