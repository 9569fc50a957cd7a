package lv.pasts.eme.edoc;

import java.security.cert.X509Certificate;
import java.util.Date;

import lv.pasts.eme.tsp.TimeStamp;

/**
 * A signature of an {@link EDOC}.
 */
public interface EDOCSignature {

    String getID();

    /**
     * @return the signing certificate, or null when it cannot be read
     */
    X509Certificate getCertificate();

    /**
     * @return the signing time the signer claims
     */
    Date getSigningTime();

    /**
     * @return the signature time stamp, or null
     */
    TimeStamp getSignatureTimeStamp();

    SignatureType getSignatureType();

    byte[] getSignatureValue();

    boolean isDigitalSeal();

    /**
     * @return the signature value decrypted with the certificate's public key: the DigestInfo
     *         that was signed
     */
    byte[] getSignedDigest() throws EDOCException;

    /**
     * @param listener may be null
     * @return a result of type 20
     */
    EDOCValidatorResult validate(EDOCValidatorListener listener) throws EDOCException;
}
