package lv.pasts.eme.smartcard;

import java.security.cert.X509Certificate;

import lv.pasts.eme.security.CertificateEntry;

/**
 * User interaction of {@link CardAccessor}: PIN entry, certificate selection, card insertion.
 */
public interface CardAccessorCallback {

    /**
     * Returns card PIN
     * @param tokenSerial Token serial number
     * @param tokenLabel Token label (e.g. containing "PIN2")
     * @param sessionId Token session ID
     * @param cert Certificate of the key to be used
     * @param isRetry True if the previously given PIN was rejected
     * @return PIN, or null to cancel
     */
    char[] getCardPIN(String tokenSerial, String tokenLabel, long sessionId, X509Certificate cert, boolean isRetry);

    /**
     * Chooses a document signing certificate
     * @param certEntryList Document signing certificates
     * @return Chosen entry, or null
     */
    CertificateEntry selectDocumentSigningCertificate(CertificateEntry[] certEntryList);

    /**
     * Chooses a client authentication certificate
     * @param certEntryList Client authentication certificates
     * @return Chosen entry, or null to cancel
     */
    CertificateEntry selectClientAuthenticationCertificate(CertificateEntry[] certEntryList);

    /**
     * Asks the user to insert a card when none was found
     * @return True to look again, false to give up
     */
    default boolean insertCard() {
        return false;
    }

    /**
     * Tells whether the callback is waiting for PIN input
     * @return True while a PIN dialog is waiting
     */
    default boolean getIsWaitingOnPinInput() {
        return false;
    }
}
