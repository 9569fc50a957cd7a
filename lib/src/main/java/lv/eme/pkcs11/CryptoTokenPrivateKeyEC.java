package lv.eme.pkcs11;

import java.security.cert.X509Certificate;

/**
 * EC private key on a token
 */
public class CryptoTokenPrivateKeyEC extends CryptoTokenPrivateKey {

    private static final long serialVersionUID = 1L;

    /**
     * Creates new CryptoTokenPrivateKeyEC
     * @param keyId CKA_ID
     * @param tokenId Token ID
     * @param certificate Certificate of the key
     * @param callback Callback for user PIN request
     */
    CryptoTokenPrivateKeyEC(byte[] keyId, int tokenId, X509Certificate certificate, CryptoTokenCallback callback) {
        super(keyId, tokenId, certificate, callback);
    }

    /**
     * @see java.security.Key#getAlgorithm()
     */
    @Override
    public String getAlgorithm() {
        return "EC";
    }
}
