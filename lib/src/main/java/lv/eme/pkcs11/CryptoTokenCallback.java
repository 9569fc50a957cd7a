package lv.eme.pkcs11;

import java.security.cert.X509Certificate;

/**
 * Asks the user for the token PIN
 */
public interface CryptoTokenCallback {

    /**
     * Returns user PIN
     * @param tokenInfo Token information
     * @param sessionId Token session ID
     * @param cert Certificate of the key to be used
     * @param pinRetry True if the previously given PIN was rejected
     * @return PIN, or null to cancel
     */
    char[] getUserPIN(CryptoTokenInfo tokenInfo, long sessionId, X509Certificate cert, boolean pinRetry);
}
