package lv.eme.pkcs11;

import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Set;

/**
 * Cryptographic token (smart card) holding certificates and private keys. Tokens are obtained from
 * {@link CryptoTokenStore}.
 */
public interface CryptoToken {

    /**
     * Returns PKCS#11 module name
     * @return Module name as configured (pkcs11.module.NAME.*)
     */
    String getModuleName();

    /**
     * Returns token label
     * @return Token label
     */
    String getTokenLabel();

    /**
     * Returns token serial number
     * @return Token serial number
     */
    String getTokenSerial();

    /**
     * Returns token information
     * @return Token information
     * @throws CryptoTokenException If the token could not be read
     */
    CryptoTokenInfo getTokenInfo() throws CryptoTokenException;

    /**
     * Returns the certificates readable without login
     * @return Token certificates
     * @throws CryptoTokenException If the certificates could not be read
     */
    List<CryptoTokenCertificate> getCertificates() throws CryptoTokenException;

    /**
     * Logs in (PIN through the callback) and returns the private key of the certificate
     * @param tokenCert Token certificate, must not be null
     * @param callback Callback for user PIN request, must not be null
     * @return Private key, or null if the token has no key with the certificate's ID
     * @throws CryptoTokenException If login or key search failed
     */
    CryptoTokenPrivateKey getPrivateKey(CryptoTokenCertificate tokenCert, CryptoTokenCallback callback) throws CryptoTokenException;

    /**
     * Digests data and signs the digest
     * @param data Data to sign
     * @param algorithm Signature algorithm, e.g. SHA256withRSA
     * @param tokenKey Private key
     * @return Signature value
     * @throws CryptoTokenException If signing failed
     */
    byte[] signData(byte[] data, String algorithm, CryptoTokenPrivateKey tokenKey) throws CryptoTokenException;

    /**
     * Signs a prepared hash (RSA: DER DigestInfo)
     * @param hash Hash to sign
     * @param tokenKey Private key
     * @return Signature value
     * @throws CryptoTokenException If signing failed
     */
    byte[] signHash(byte[] hash, CryptoTokenPrivateKey tokenKey) throws CryptoTokenException;

    /**
     * Changes the user PIN
     * @param oldPIN Current user PIN
     * @param newPIN New user PIN
     * @return True on success
     * @throws CryptoTokenException If the PIN could not be changed
     */
    boolean changePIN(char[] oldPIN, char[] newPIN) throws CryptoTokenException;

    /**
     * Sets a new user PIN after logging in as security officer
     * @param puk Security officer PIN (PUK)
     * @param pin New user PIN
     * @return True on success
     * @throws CryptoTokenException If the PIN could not be set
     */
    boolean unlockPIN(char[] puk, char[] pin) throws CryptoTokenException;

    /**
     * Returns the signature algorithms of the token's hash-and-sign mechanisms
     * @return Algorithm names, e.g. SHA256withRSA
     * @throws CryptoTokenException If the mechanism list could not be read
     */
    Set<String> getSignatureAlgorithms() throws CryptoTokenException;

    /**
     * Replaces the certificate of a private key with a new certificate of the same public key
     * @param tokenKey Private key
     * @param newCert New certificate
     * @return True on success
     * @throws CryptoTokenException If the certificate could not be replaced
     */
    boolean recertify(CryptoTokenPrivateKey tokenKey, X509Certificate newCert) throws CryptoTokenException;
}
