package lv.galrolia.pdf;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import lv.galrolia.validation.SignatureProfile;

/**
 * A signature of a PDF document, as read from the document. {@link #basicSignature()} and
 * {@link #qualifiedSignature()} give the views that change it; only the last signature of a
 * document can be changed.
 */
public interface PdfSignature {

    /**
     * @return the name of the signature field
     */
    String getId();

    /**
     * @return the profile reached: BASIC for PAdES B-B and B-T, QUALIFIED for B-LT and B-LTA,
     *         PROPRIETARY for adbe.pkcs7.detached
     */
    SignatureProfile getProfile() throws PdfException;

    /**
     * @return the JCA name of the signature method, e.g. SHA256withRSA
     */
    String getSignatureMethodAlgorithm();

    X509Certificate getSigningCertificate() throws PdfException;

    /**
     * @return the signing time claimed by the signer, or null when there is none
     */
    Date getClaimedSigningTime() throws PdfException;

    String getLocation() throws PdfException;

    String getReason() throws PdfException;

    /**
     * @return the signature value of the CMS signer, or null when the CMS cannot be read
     */
    byte[] getSignatureValue() throws PdfException;

    /**
     * @param messageDigestAlgorithm JCA digest name, e.g. SHA-256
     * @return the digest of the signature value, the message imprint of a signature timestamp
     */
    byte[] getSignatureValueDigest(String messageDigestAlgorithm) throws PdfException;

    /**
     * @return the encoded signature timestamp token, or null when there is none
     */
    byte[] getSignatureTimestamp() throws PdfException;

    /**
     * @return the encoded certificates of the CMS container (besides the signing certificate) and
     *         of the document security store
     */
    List<byte[]> getCerts() throws PdfException;

    /**
     * @return the encoded OCSP responses of the CMS container and of the document security store
     */
    List<byte[]> getOCSPs() throws PdfException;

    /**
     * @return the encoded CRLs of the CMS container and of the document security store
     */
    List<byte[]> getCRLs() throws PdfException;

    /**
     * @return this signature for changes
     * @throws PdfException when this is not the last signature of the document
     */
    PdfBasicSignature basicSignature() throws PdfException;

    /**
     * @return this signature for adding a timestamp and validation data
     * @throws PdfException when this is not the last signature of the document
     */
    PdfQualifiedSignature qualifiedSignature() throws PdfException;
}
