package lv.eme.pkcs11;

import java.security.cert.X509Certificate;

import lv.pasts.eme.util.StringUtilities;

/**
 * Certificate found on a token, with the ID (CKA_ID) it shares with its private key
 */
public class CryptoTokenCertificate {

    /** Token ID in CryptoTokenStore */
    private final int tokenId;

    /** CKA_ID */
    private final byte[] keyId;

    /** Certificate */
    private final X509Certificate certificate;

    /**
     * Creates new CryptoTokenCertificate
     * @param tokenId Token ID
     * @param keyId CKA_ID
     * @param certificate Certificate
     */
    CryptoTokenCertificate(int tokenId, byte[] keyId, X509Certificate certificate) {
        this.tokenId = tokenId;
        this.keyId = keyId;
        this.certificate = certificate;
    }

    /**
     * Returns CKA_ID of the certificate and its private key
     * @return Key ID
     */
    public byte[] getKeyId() {
        return keyId;
    }

    /**
     * Returns certificate
     * @return Certificate
     */
    public X509Certificate getCertificate() {
        return certificate;
    }

    /**
     * Returns the alias that {@link CryptoTokenStore#getToken(String)} resolves: "tokenId:hex(CKA_ID)"
     * @return Alias
     */
    public String getAlias() {
        return tokenId + ":" + StringUtilities.hex(keyId);
    }
}
