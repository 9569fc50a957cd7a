package lv.eme.pkcs11;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Reference to a private key on a token. It holds no key material, only the key ID, the token ID,
 * the certificate and the PIN callback; every signature logs in again through the callback. The
 * JCA provider of this package signs with it (Signature.initSign).
 */
public abstract class CryptoTokenPrivateKey implements PrivateKey {

    private static final long serialVersionUID = 1L;

    /** CKA_ID */
    private final byte[] keyId;

    /** Token ID in CryptoTokenStore */
    private final int tokenId;

    /** Certificate of the key */
    private final X509Certificate certificate;

    /** Callback for user PIN request */
    private final transient CryptoTokenCallback callback;

    /**
     * Creates new CryptoTokenPrivateKey
     * @param keyId CKA_ID
     * @param tokenId Token ID
     * @param certificate Certificate of the key
     * @param callback Callback for user PIN request
     */
    CryptoTokenPrivateKey(byte[] keyId, int tokenId, X509Certificate certificate, CryptoTokenCallback callback) {
        this.keyId = keyId;
        this.tokenId = tokenId;
        this.certificate = certificate;
        this.callback = callback;
    }

    /**
     * Returns CKA_ID of the key
     * @return Key ID
     */
    public byte[] getKeyId() {
        return keyId;
    }

    /**
     * Returns certificate of the key
     * @return Certificate
     */
    public X509Certificate getCertificate() {
        return certificate;
    }

    /**
     * Returns callback for user PIN request
     * @return Callback
     */
    public CryptoTokenCallback getCallback() {
        return callback;
    }

    /**
     * Returns the token holding the key
     * @return Token
     * @throws CryptoTokenException If the token is no longer known
     */
    Pkcs11Token getToken() throws CryptoTokenException {
        return CryptoTokenStore.getInstance().getToken(tokenId);
    }

    /**
     * The key cannot be exported
     * @return null
     */
    @Override
    public String getFormat() {
        return null;
    }

    /**
     * The key cannot be exported
     * @return null
     */
    @Override
    public byte[] getEncoded() {
        return null;
    }
}
