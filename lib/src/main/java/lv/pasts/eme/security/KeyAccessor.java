package lv.pasts.eme.security;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Access to signing keys and their certificates by alias (e.g. on a smart card).
 */
public interface KeyAccessor {

    /**
     * Lets the user choose a document signing certificate (key usage nonRepudiation)
     * @return Alias of the chosen certificate, or null
     * @throws KeyStoreException If the certificates could not be read
     */
    String selectDocumentSigningCertificate() throws KeyStoreException;

    /**
     * Lets the user choose a client authentication certificate (key usage digitalSignature
     * without nonRepudiation)
     * @return Alias of the chosen certificate, or null to cancel
     * @throws KeyStoreException If the certificates could not be read
     */
    String selectClientAuthenticationCertificate() throws KeyStoreException;

    /**
     * Returns certificate of an alias
     * @param alias Alias
     * @return Certificate
     * @throws KeyStoreException If the alias is unknown
     */
    X509Certificate getCertificate(String alias) throws KeyStoreException;

    /**
     * Returns private key of an alias; this may ask for a PIN
     * @param alias Alias
     * @return Private key, or null if there is no key for the certificate
     * @throws KeyStoreException If the key could not be accessed (the message keeps the cause's text)
     */
    PrivateKey getPrivateKey(String alias) throws KeyStoreException;

    /**
     * Returns a key store builder whose key store holds the key entry of an alias, for TLS client
     * authentication
     * @param alias Alias
     * @return Key store builder
     * @throws KeyStoreException If the key store could not be made
     */
    KeyStore.Builder getKeyStoreBuilder(String alias) throws KeyStoreException;
}
