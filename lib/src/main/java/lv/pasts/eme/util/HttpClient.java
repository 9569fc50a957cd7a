package lv.pasts.eme.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509ExtendedKeyManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A small HTTP client for the protocol requests of the library (OCSP, RFC 3161 time-stamps): one
 * POST per call, through {@link HttpURLConnection}, so the JVM's proxy and TLS settings apply.
 */
public class HttpClient {

    private static final Logger LOG = LogManager.getLogger(HttpClient.class);

    private final URL url;

    /** Connect and read timeout in milliseconds; 0 means no timeout. */
    private int timeout;

    /**
     * @param url the address requests are sent to
     * @throws MalformedURLException if the address is not a URL
     */
    public HttpClient(String url) throws MalformedURLException {
        this.url = new URL(url);
    }

    /**
     * Sets the connect timeout and the read timeout.
     *
     * @param millis the timeout in milliseconds; 0 means no timeout
     */
    public void setTimeout(int millis) {
        this.timeout = millis;
    }

    /**
     * Same as {@link #sendRequest(InputStream, String, SSLSocketFactory, Map)} with no extra
     * headers.
     */
    public InputStream sendRequest(InputStream body, String contentType, SSLSocketFactory sslSocketFactory)
        throws IOException {
        return sendRequest(body, contentType, sslSocketFactory, null);
    }

    /**
     * POSTs the body and returns the response body.
     *
     * @param body the request body, read to its end; the caller closes it
     * @param contentType the request's Content-Type
     * @param sslSocketFactory the socket factory for an https address (for example one made by
     *            {@link #createSSLSocketFactory}); null for the JVM default; ignored for http
     * @param headers extra request headers; may be null
     * @return the response body; the caller closes it
     * @throws HttpClientException if the response status is not 2xx
     * @throws IOException if the request fails
     */
    public InputStream sendRequest(InputStream body, String contentType, SSLSocketFactory sslSocketFactory,
        Map<String, String> headers) throws IOException {

        URLConnection urlConnection = url.openConnection();
        if (!(urlConnection instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP URL: " + url);
        }
        HttpURLConnection connection = (HttpURLConnection) urlConnection;
        if (sslSocketFactory != null && connection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(sslSocketFactory);
        }
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        if (contentType != null) {
            connection.setRequestProperty("Content-Type", contentType);
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }

        LOG.debug("sendRequest: POST " + url + ", " + contentType);
        try (OutputStream out = connection.getOutputStream()) {
            body.transferTo(out);
        }

        int responseCode = connection.getResponseCode();
        LOG.debug("sendRequest: response " + responseCode + " " + connection.getResponseMessage());
        if (responseCode < 200 || responseCode > 299) {
            throw new HttpClientException("HTTP " + responseCode + " " + connection.getResponseMessage() + ": " + url,
                responseCode);
        }
        return connection.getInputStream();
    }

    /**
     * Makes a socket factory for TLS client authentication with the key and certificate chain of
     * one alias. The builder's key store may be backed by a token (PKCS#11); the key entry is taken
     * with the protection the builder gives for the alias. The server is checked against the JVM's
     * default trust (the {@code javax.net.ssl.trustStore} system properties, else the JRE's
     * cacerts).
     *
     * @param keyStoreBuilder the key store holding the client key
     * @param alias the alias of the client authentication key
     * @return the socket factory
     * @throws Exception if the key entry cannot be read or TLS cannot be set up
     */
    public static SSLSocketFactory createSSLSocketFactory(KeyStore.Builder keyStoreBuilder, String alias)
        throws Exception {

        KeyStore keyStore = keyStoreBuilder.getKeyStore();
        KeyStore.Entry entry = keyStore.getEntry(alias, keyStoreBuilder.getProtectionParameter(alias));
        if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
            throw new KeyStoreException("No private key entry for alias: " + alias);
        }
        KeyStore.PrivateKeyEntry keyEntry = (KeyStore.PrivateKeyEntry) entry;
        Certificate[] certificates = keyEntry.getCertificateChain();
        X509Certificate[] chain = new X509Certificate[certificates.length];
        for (int i = 0; i < certificates.length; i++) {
            chain[i] = (X509Certificate) certificates[i];
        }

        // TLS 1.2 at most: a TLS 1.3 CertificateVerify needs RSASSA-PSS, which a card key signing
        // PKCS#1 v1.5 cannot give.
        SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
        // Null trust managers: the default TrustManagerFactory, which reads javax.net.ssl.trustStore.
        sslContext.init(new KeyManager[] {new AliasKeyManager(alias, keyEntry.getPrivateKey(), chain)}, null, null);
        return sslContext.getSocketFactory();
    }

    /**
     * Returns the first http or https address of the list.
     *
     * @param uriList addresses, for example from a certificate's Authority Information Access
     * @return the first http or https address as a URL, or null if there is none
     * @throws MalformedURLException if that address cannot be made a URL
     */
    public static URL getFirstURL(List<URI> uriList) throws MalformedURLException {
        for (URI uri : uriList) {
            String scheme = uri.getScheme();
            if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                return uri.toURL();
            }
        }
        return null;
    }

    /**
     * A client key manager with one key: it offers the given alias whatever the server asks for.
     */
    private static final class AliasKeyManager extends X509ExtendedKeyManager {

        private final String alias;
        private final PrivateKey privateKey;
        private final X509Certificate[] chain;

        AliasKeyManager(String alias, PrivateKey privateKey, X509Certificate[] chain) {
            this.alias = alias;
            this.privateKey = privateKey;
            this.chain = chain;
        }

        @Override
        public String[] getClientAliases(String keyType, Principal[] issuers) {
            return new String[] {alias};
        }

        @Override
        public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
            return alias;
        }

        @Override
        public String chooseEngineClientAlias(String[] keyType, Principal[] issuers, SSLEngine engine) {
            return alias;
        }

        @Override
        public String[] getServerAliases(String keyType, Principal[] issuers) {
            return null;
        }

        @Override
        public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
            return null;
        }

        @Override
        public X509Certificate[] getCertificateChain(String requested) {
            return alias.equals(requested) ? chain.clone() : null;
        }

        @Override
        public PrivateKey getPrivateKey(String requested) {
            return alias.equals(requested) ? privateKey : null;
        }
    }
}
