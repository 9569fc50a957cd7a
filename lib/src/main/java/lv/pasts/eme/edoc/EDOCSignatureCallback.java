package lv.pasts.eme.edoc;

import java.security.cert.X509Certificate;

/**
 * Decisions and progress of one signature made through {@link EDOCSignatureContext}.
 */
public interface EDOCSignatureCallback {

    /**
     * Chooses the signature type (and sets its level) among those the template offers.
     *
     * @return the type, or null to cancel
     */
    SignatureType selectSignatureType(SignatureTypeList signatureTypeList);

    /**
     * @param signingCertificate the certificate of the signing key
     * @param timeStampCertificate the client authentication certificate used towards the
     *            time-stamping authority, or null when no time stamp is requested
     * @return false to cancel
     */
    boolean confirmSignature(SignatureType signatureType, X509Certificate signingCertificate,
            X509Certificate timeStampCertificate);

    /**
     * Called after each step of making the signature.
     */
    void signatureProgress();
}
