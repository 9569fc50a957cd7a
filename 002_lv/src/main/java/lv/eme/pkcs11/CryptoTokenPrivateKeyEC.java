package lv.eme.pkcs11;

import java.security.cert.X509Certificate;
import java.security.interfaces.ECKey;
import java.security.spec.ECParameterSpec;

/**
 * EC private key on a token. The curve parameters are taken from the certificate.
 */
public class CryptoTokenPrivateKeyEC extends CryptoTokenPrivateKey implements ECKey {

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

    /**
     * @see java.security.interfaces.ECKey#getParams()
     */
    @Override
    public ECParameterSpec getParams() {
        return ((ECKey)getCertificate().getPublicKey()).getParams();
    }
}
