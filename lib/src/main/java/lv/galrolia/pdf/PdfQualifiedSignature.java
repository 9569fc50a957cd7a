package lv.galrolia.pdf;

import java.util.List;

/**
 * Extending a signature: a signature timestamp (PAdES B-T) and validation data in the document
 * security store (B-LT).
 */
public interface PdfQualifiedSignature extends PdfSignature {

    /**
     * Adds a signature timestamp, a token over the digest of the signature value (see
     * {@link #getSignatureValueDigest(String)}). An earlier one is replaced.
     *
     * @param signatureTimestamp the encoded timestamp token
     * @throws PdfException when the token cannot be read or its digest algorithm is not allowed
     */
    void setSignatureTimestamp(byte[] signatureTimestamp) throws PdfException;

    /**
     * @return the encoded document timestamp that follows this signature, or null
     */
    byte[] getDocumentTimestamp() throws PdfException;

    /**
     * Adds certificates to the document security store; ones already there are skipped.
     */
    void setCertificateValues(List<byte[]> certificateValues) throws PdfException;

    /**
     * Adds OCSP responses and CRLs to the document security store; ones already there are skipped.
     */
    void setRevocationValues(List<byte[]> ocspValues, List<byte[]> crlValues) throws PdfException;

    /**
     * Writes the changes into the document.
     */
    void complete() throws PdfException;
}
