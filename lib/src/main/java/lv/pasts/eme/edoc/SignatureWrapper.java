/*
 * Adapts one parsed eDoc 2.0 signature to the EDOC signature interface by passing each query on to
 * the wrapped signature. Most getters catch any exception from it, log a warning and return null,
 * so unreadable data reaches callers as null rather than as an error. The signature type comes
 * from the validation profile and from whether a time stamp is present. The signed digest is
 * recovered by RSA-decrypting the signature value with the signing certificate's public key.
 */
package lv.pasts.eme.edoc;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import javax.crypto.Cipher;

import lv.galrolia.edoc.EDoc2Signature;
import lv.galrolia.validation.SignatureProfile;
import lv.pasts.eme.tsp.TimeStamp;
import lv.pasts.eme.util.X509CertificateInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A signature of an eDoc 2.0 container seen through the EDOC API. Its signature type is the
 * simple type at the level the signature reached: 1 without a time stamp, 2 with one, 3 with
 * long-term validation data.
 */
class SignatureWrapper implements EDOCSignature {

    private static final Logger LOG = LogManager.getLogger(SignatureWrapper.class);

    private final EDoc2Signature signature;

    SignatureWrapper(EDoc2Signature signature) {
        this.signature = signature;
    }

    @Override
    public String getID() {
        return signature.getId();
    }

    @Override
    public X509Certificate getCertificate() {
        try {
            return signature.getSigningCertificate();
        } catch (Exception exc) {
            LOG.warn(exc.getMessage(), exc);
            return null;
        }
    }

    @Override
    public Date getSigningTime() {
        try {
            return signature.getClaimedSigningTime();
        } catch (Exception exc) {
            LOG.warn(exc.getMessage(), exc);
            return null;
        }
    }

    @Override
    public TimeStamp getSignatureTimeStamp() {
        try {
            List<byte[]> timeStamps = signature.getSignatureTimestamps();
            // Only the first time stamp is used, and a null or empty list gives null. A failure in
            // the TimeStamp constructor also ends in the catch and gives null.
            return timeStamps == null || timeStamps.isEmpty() ? null : new TimeStamp(timeStamps.get(0));
        } catch (Exception exc) {
            LOG.warn(exc.getMessage(), exc);
            return null;
        }
    }

    @Override
    public SignatureType getSignatureType() {
        SignatureType type = new SignatureType("");
        type.markParsed(true);
        SignatureProfile profile = signature.getProfile();
        int level = SignatureType.LEVEL_BASIC;
        // Qualified and archived profiles both map to the verified level before any time stamp is
        // looked at. Otherwise a readable first time stamp raises the level from basic to
        // time-stamped. A time stamp that cannot be read comes back as null, so the level stays
        // basic.
        if (profile == SignatureProfile.QUALIFIED_SIGNATURE || profile == SignatureProfile.ARCHIVED_SIGNATURE) {
            level = SignatureType.LEVEL_VERIFIED;
        } else if (getSignatureTimeStamp() != null) {
            level = SignatureType.LEVEL_TIMESTAMPED;
        }
        try {
            type.setSignatureLevel(level);
        } catch (EDOCException exc) {
            // Rethrown unchecked so that this getter declares no checked exception.
            throw new IllegalStateException(exc.getMessage(), exc);
        }
        return type;
    }

    @Override
    public byte[] getSignatureValue() {
        try {
            return signature.getSignatureValue();
        } catch (Exception exc) {
            LOG.warn(exc.getMessage(), exc);
            return null;
        }
    }

    @Override
    public boolean isDigitalSeal() {
        X509Certificate certificate = getCertificate();
        // The certificate is null when it could not be read, and that counts as not a seal.
        return certificate != null && X509CertificateInfo.isDigitalSealCertificate(certificate);
    }

    /**
     * RSA signatures only.
     */
    @Override
    public byte[] getSignedDigest() throws EDOCException {
        try {
            // Cipher.init with a certificate uses its public key. Decrypting a PKCS#1 v1.5 RSA
            // signature value this way strips the padding and returns the signed DigestInfo.
            // Signatures with other key types fail here and come out as an EDOCException with code
            // -1.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, signature.getSigningCertificate());
            return cipher.doFinal(signature.getSignatureValue());
        } catch (Exception exc) {
            LOG.error(exc.getMessage(), exc);
            throw new EDOCException("Could not get signed digest: " + exc.getMessage(), exc, -1);
        }
    }

    @Override
    public EDOCValidatorResult validate(EDOCValidatorListener listener) {
        // Validation runs on the wrapped signature on every call, and its result is converted
        // together with the listener.
        return SignatureValidator.convert(signature.validate(), listener);
    }
}
