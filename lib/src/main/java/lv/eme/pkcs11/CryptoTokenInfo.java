package lv.eme.pkcs11;

import iaik.pkcs.pkcs11.TokenInfo;

/**
 * Token information handed to the PIN callback
 */
public class CryptoTokenInfo {

    /** Token label */
    private final String tokenLabel;

    /** Token serial number */
    private final String tokenSerial;

    /**
     * Creates new CryptoTokenInfo
     * @param tokenInfo PKCS#11 token info, must not be null
     * @param tokenLabel Token label
     */
    CryptoTokenInfo(TokenInfo tokenInfo, String tokenLabel) {
        this.tokenLabel = tokenLabel;
        this.tokenSerial = tokenInfo.getSerialNumber().trim();
    }

    /**
     * Returns token label
     * @return Token label
     */
    public String getTokenLabel() {
        return tokenLabel;
    }

    /**
     * Returns token serial number
     * @return Token serial number
     */
    public String getTokenSerial() {
        return tokenSerial;
    }
}
