package lv.eme.pkcs11;

import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPublicKey;

/**
 * RSA private key on a token. The modulus (key size) is taken from the certificate; JSSE needs it
 * (RSAKey) to choose a signature scheme for TLS client authentication.
 */
public class CryptoTokenPrivateKeyRSA extends CryptoTokenPrivateKey implements RSAKey {

    private static final long serialVersionUID = 1L;

    /**
     * Creates new CryptoTokenPrivateKeyRSA
     * @param keyId CKA_ID
     * @param tokenId Token ID
     * @param certificate Certificate of the key
     * @param callback Callback for user PIN request
     */
    CryptoTokenPrivateKeyRSA(byte[] keyId, int tokenId, X509Certificate certificate, CryptoTokenCallback callback) {
        super(keyId, tokenId, certificate, callback);
    }

    /**
     * @see java.security.Key#getAlgorithm()
     */
    @Override
    public String getAlgorithm() {
        return "RSA";
    }

    /**
     * @see java.security.interfaces.RSAKey#getModulus()
     */
    @Override
    public BigInteger getModulus() {
        return ((RSAPublicKey)getCertificate().getPublicKey()).getModulus();
    }
}
