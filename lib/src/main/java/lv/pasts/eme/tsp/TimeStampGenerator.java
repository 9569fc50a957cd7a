package lv.pasts.eme.tsp;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.security.KeyStore;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

import lv.galrolia.conf.ConfigManager;
import lv.galrolia.conf.GalroliaConfiguration;
import lv.galrolia.org.bouncycastle.v170.asn1.ASN1ObjectIdentifier;
import lv.galrolia.org.bouncycastle.v170.asn1.cmp.PKIFailureInfo;
import lv.galrolia.org.bouncycastle.v170.asn1.cmp.PKIStatus;
import lv.galrolia.org.bouncycastle.v170.tsp.TSPAlgorithms;
import lv.galrolia.org.bouncycastle.v170.tsp.TimeStampRequest;
import lv.galrolia.org.bouncycastle.v170.tsp.TimeStampRequestGenerator;
import lv.galrolia.org.bouncycastle.v170.tsp.TimeStampResponse;
import lv.galrolia.org.bouncycastle.v170.tsp.TimeStampToken;
import lv.galrolia.util.Stream;
import lv.pasts.eme.cert.TrustStore;
import lv.pasts.eme.security.KeyAccessor;
import lv.pasts.eme.util.Base64;
import lv.pasts.eme.util.HttpClient;
import lv.pasts.eme.util.HttpClientException;
import lv.pasts.eme.util.StringUtilities;
import lv.pasts.eme.util.X509ExtensionInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *    RFC 3161, Section 2.4.1
 *
 *    The TimeStampReq describes the format of a time-stamping request.
 *
 *     TimeStampReq ::= SEQUENCE  {
 *        version                      INTEGER  { v1(1) },
 *        messageImprint               MessageImprint,
 *                                      --a hash algorithm OID and the hash value of the data to be
 *                                      --time-stamped
 *        reqPolicy             TSAPolicyId                OPTIONAL,
 *        nonce                 INTEGER                    OPTIONAL,
 *        certReq               BOOLEAN                    DEFAULT FALSE,
 *        extensions            [0] IMPLICIT Extensions    OPTIONAL
 *     }
 *
 */
public final class TimeStampGenerator {
    
    private static final Logger LOGGER = LogManager.getLogger(TimeStampGenerator.class);
    
    /**
     * Digest Algorithm - SHA1 OID (1.3.14.3.2.26)
     */
    public static final String DIGEST_ALGORITHM_SHA1 = TSPAlgorithms.SHA1.getId();

    /**
     * Digest Algorithm - SHA256 OID (2.16.840.1.101.3.4.2.1)
     */
    public static final String DIGEST_ALGORITHM_SHA256 = TSPAlgorithms.SHA256.getId();

    /**
     * Digest Algorithm - SHA384 OID (2.16.840.1.101.3.4.2.2)
     */
    public static final String DIGEST_ALGORITHM_SHA384 = TSPAlgorithms.SHA384.getId();

    /**
     * Digest Algorithm - SHA512 OID (2.16.840.1.101.3.4.2.3)
     */
    public static final String DIGEST_ALGORITHM_SHA512 = TSPAlgorithms.SHA512.getId();


    /**
     * The constructor is package-private, and every member is static.
     */
    TimeStampGenerator() { }
    
    /**
     * Convenience method: see {@link #requestTimeStamp(String, byte[], KeyAccessor)}
     * for more details.
     *
     * @param digest
     *            a SHA1 digest to be time-stamped
     */
    @Deprecated
    public static TimeStamp requestTimeStamp(byte[] digest, KeyAccessor keyAccessor) throws TSPException {
        // The deprecated byte[]-first overloads always pin SHA-1, so the digest must then be
        // exactly 20 bytes.
        return requestTimeStamp(DIGEST_ALGORITHM_SHA1, digest, keyAccessor);
    }

    /**
     * Convenience method: see {@link #requestTimeStamp(String, byte[], KeyStore.Builder, String)}
     * for more details.
     *
     *
     * @param digestAlgorithmOID
     *            messageImprint digest algorithm OID
     * @param digest
     *            a digest to be time-stamped
     * @param keyAccessor
     *            KeyAccessor implementation
     */
    public static TimeStamp requestTimeStamp(String digestAlgorithmOID, byte[] digest, KeyAccessor keyAccessor)
        throws TSPException {
        
        try {
            // A null alias means no certificate was chosen. The method then returns null instead
            // of throwing, so callers must check for null.
            String alias = keyAccessor.selectClientAuthenticationCertificate();
            if (alias == null) {
                LOGGER.info("requestTimeStamp: alias is NULL, cancelling");
                return null;
            }
            return requestTimeStamp(digestAlgorithmOID, digest, keyAccessor.getKeyStoreBuilder(alias), alias);
        } catch (TSPException exc) {
            throw exc;
        } catch (Exception exc) {
            LOGGER.warn(exc.getMessage(), exc);
            throw new TSPException("Could not request TimeStamp!", exc, 31);
        }
    }

    /**
     * Convenience method: see {@link #requestTimeStamp(String, byte[], KeyStore.Builder, String)}
     * for more details.
     *
     * @param digest
     *            a SHA1 digest to be time-stamped
     * @param keyStoreBuilder
     *            key store builder that provides client authentication certificate
     * @param alias
     *            specifies the alias of client authentication certificate
     */
    @Deprecated
    public static TimeStamp requestTimeStamp(byte[] digest, KeyStore.Builder keyStoreBuilder, String alias)
        throws TSPException {

            return requestTimeStamp(DIGEST_ALGORITHM_SHA1, digest, keyStoreBuilder, alias);
        }

    /**
     * Convenience method: see {@link #requestTimeStamp(String, byte[], KeyStore.Builder, String, String)}
     * for more details.
     *
     * @param digestAlgorithmOID
     *            messageImprint digest algorithm OID
     * @param digest
     *            a digest to be time-stamped
     * @param keyStoreBuilder
     *            key store builder that provides client authentication certificate
     * @param alias
     *            specifies the alias of client authentication certificate
     */
    public static TimeStamp requestTimeStamp(String digestAlgorithmOID, byte[] digest, KeyStore.Builder keyStoreBuilder,
        String alias) throws TSPException {
        
        try {
            // An alias absent from the key store yields a null certificate. The URL lookup then
            // fails and is reported here as reason 31.
            X509Certificate cert = (X509Certificate) keyStoreBuilder.getKeyStore().getCertificate(alias);
            // The responder URL comes from the configuration, keyed by the issuing CA chain rather
            // than by this certificate.
            String responderURL = getTimeStampResponderURL(cert);
            return requestTimeStamp(digestAlgorithmOID, digest, keyStoreBuilder, alias, responderURL);
        } catch (TSPException exc) {
            throw exc;
        } catch (Exception exc) {
            LOGGER.warn(exc.getMessage(), exc);
            throw new TSPException("Could not resolve TimeStamp responder URL!", exc, 31);
        }
    }

    /**
     * Convenience method: see {@link #requestTimeStamp(String, byte[], KeyStore.Builder, String, String)}
     * for more details.
     *
     * @param digest
     *            a SHA1 digest to be time-stamped
     * @param keyStoreBuilder
     *            key store builder that provides client authentication certificate
     * @param alias
     *            specifies the alias of client authentication certificate
     * @param responderURL
     *            timestamp responder service URL
     */
    @Deprecated
    public static TimeStamp requestTimeStamp(byte[] digest, KeyStore.Builder keyStoreBuilder, String alias, String responderURL)
        throws TSPException {

            return requestTimeStamp(DIGEST_ALGORITHM_SHA1, digest, keyStoreBuilder, alias, responderURL);
    }

    /**
     * Request a time-stamp token using the client authentication certificate
     * from the key store for SSL client authentication.
     *
     * @param digestAlgorithmOID
     *            messageImprint digest algorithm OID
     * @param digest
     *            a digest to be time-stamped
     * @param keyStoreBuilder
     *            key store builder that provides client authentication certificate
     * @param alias
     *            specifies the alias of client authentication certificate
     * @param responderURL
     *            timestamp responder service URL
     */
    public static TimeStamp requestTimeStamp(String digestAlgorithmOID, byte[] digest, KeyStore.Builder keyStoreBuilder,
        String alias, String responderURL) throws TSPException {

        try {
            // The alias's key and certificate authenticate the TLS connection. This path passes
            // timeout 0 and no extra request properties.
            SSLSocketFactory sslSocketFactory = HttpClient.createSSLSocketFactory(keyStoreBuilder, alias);
            return new TimeStamp(fetchTimeStampToken(digestAlgorithmOID, digest, responderURL, 0, sslSocketFactory, null));
        } catch (TSPException exc) {
            throw exc;
        } catch (Exception exc) {
            LOGGER.warn(exc.getMessage(), exc);
            throw new TSPException("Could not request TimeStamp!", exc, 31);
        }
    }

    /**
     * Convenience method: see {@link #requestTimeStamp(byte[] digest, String responderURL, SSLSocketFactory sslSocketFactory)}
     * for more details.
     *
     * @param digest
     *            a SHA1 digest to be time-stamped
     * @param responderURL
     *            timestamp responder service URL
     */
    @Deprecated
    public static TimeStamp requestTimeStamp(byte[] digest, String responderURL)
        throws TSPException {

            return requestTimeStamp(DIGEST_ALGORITHM_SHA1, digest, responderURL, null);
        }

    /**
     * Convenience method: see {@link #requestTimeStamp(String, byte[], String, SSLSocketFactory)}
     * for more details.
     */
    @Deprecated
    public static TimeStamp requestTimeStamp(byte[] digest, String responderURL, SSLSocketFactory sslSocketFactory)
        throws TSPException {

            return requestTimeStamp(DIGEST_ALGORITHM_SHA1, digest, responderURL, sslSocketFactory);
    }

    /**
     * Convenience method: see {@link #requestTimeStamp(String, byte[], String, SSLSocketFactory, Map)}
     * for more details.
     */
    public static TimeStamp requestTimeStamp(String digestAlgorithmOID, byte[] digest, String responderURL, SSLSocketFactory sslSocketFactory) throws TSPException {
        
        return requestTimeStamp(digestAlgorithmOID, digest, responderURL, sslSocketFactory, null);
    }

    /**
     * Convenience method: see {@link #requestTimeStamp(String, byte[], String, SSLSocketFactory, Map)}
     * for more details.
     */
    @Deprecated
    public static TimeStamp requestTimeStamp(byte[] digest, String responderURL, SSLSocketFactory sslSocketFactory,
        Map<String,String> requestProperties) throws TSPException {

        return requestTimeStamp(DIGEST_ALGORITHM_SHA1, digest, responderURL, sslSocketFactory, requestProperties);
    }

    /**
     * Convenience method: see {@link #requestTimeStamp(String, byte[], String, int, SSLSocketFactory, Map)}
     * for more details.
     */
    public static TimeStamp requestTimeStamp(String digestAlgorithmOID, byte[] digest, String responderURL, SSLSocketFactory sslSocketFactory,
        Map<String,String> requestProperties) throws TSPException {

        return requestTimeStamp(digestAlgorithmOID, digest, responderURL, 0, sslSocketFactory, requestProperties);
    }

    /**
     * Request a time-stamp token with provided digest algorithm OID and a digest.
     * Otherwise follow process provided within RFC 3161, Section 2.4.2
     *
     * @param digestAlgorithmOID
     *            messageImprint digest algorithm OID
     * @param digest
     *            a digest to be time-stamped
     * @param responderURL
     *             timestamp responder service URL
     * @param timeout
     *             timeout of the HTTP request
     * @param sslSocketFactory
     *             SSLSocketFactory implementation if SSL client authentication is required
     * @param requestProperties
     *             additional request properties
     */
    public static TimeStamp requestTimeStamp(String digestAlgorithmOID, byte[] digest, String responderURL, int timeout,
        SSLSocketFactory sslSocketFactory, Map<String,String> requestProperties)
        throws TSPException {
        
        try {
            return new TimeStamp(fetchTimeStampToken(digestAlgorithmOID, digest, responderURL, timeout, sslSocketFactory, requestProperties));
        } catch (TSPException exc) {
            throw exc;
        } catch (Exception exc) {
            LOGGER.warn(exc.getMessage(), exc);
            throw new TSPException("Could not request TimeStamp!", exc, 31);
        }
    }

    /**
     * Request a time-stamp token with provided digest algorithm OID and a digest.
     * Otherwise follow process provided within RFC 3161, Section 2.4.2
     *
     * @param digestAlgorithmOID
     *            messageImprint digest algorithm OID, SHA-256 if null
     * @param digest
     *            a digest to be time-stamped
     * @param responderURL
     *             timestamp responder service URL
     * @param timeout
     *             timeout of the HTTP request
     * @param sslSocketFactory
     *             SSLSocketFactory implementation if SSL client authentication is required
     * @param requestProperties
     *             additional request properties
     *
     */
    private static TimeStampToken fetchTimeStampToken(String digestAlgorithmOID, byte[] digest, String responderURL, int timeout,
        SSLSocketFactory sslSocketFactory, Map<String,String> requestProperties)
        throws TSPException {
        
        GalroliaConfiguration.init();
        
        try {
            // A null OID means SHA-256. Any other OID string is passed to the TSA as given.
            ASN1ObjectIdentifier digestAlgorithm = TSPAlgorithms.SHA256;
            if (digestAlgorithmOID != null) {
                digestAlgorithm = new ASN1ObjectIdentifier(digestAlgorithmOID);
            }

            if (digest == null) {
                throw new IllegalArgumentException("Invalid digest: null");
            }

            // Only the SHA-1 length is checked. A wrong-length digest under another OID is sent as
            // is and left to the TSA.
            if (digestAlgorithm.equals(TSPAlgorithms.SHA1) &&
               digest.length != 20) {
                throw new IllegalArgumentException("Invalid SHA-1 digest!");
            }

            TimeStampRequest tsRequest = createTimeStampRequest(digestAlgorithm, digest);
            LOGGER.debug("requestTimeStamp: url: " + responderURL);
            
            HttpClient httpClient = new HttpClient(responderURL);
            httpClient.setTimeout(timeout);
            ByteArrayInputStream data = new ByteArrayInputStream(tsRequest.getEncoded());
            // This is the RFC 3161 HTTP media type for a DER-encoded TimeStampReq.
            InputStream tspInputStream = httpClient.sendRequest(data, "application/timestamp-query", sslSocketFactory, requestProperties);
            
            TimeStampResponse tsResponse = null;
            // A parse failure gets reason 21, and the stream is closed whether or not parsing
            // succeeds.
            try {
                tsResponse = new TimeStampResponse(tspInputStream);
            } catch (Exception exc) {
                LOGGER.warn(exc.getMessage(), exc);
                throw new TSPException(exc.getMessage(), exc, 21);
            } finally {
                Stream.closeCloseable(tspInputStream);
            }
            
            try {
                // This checks that the response answers this request, including the nonce and
                // message imprint, and a failure gets reason 22. It runs before the status check,
                // so a response failing it never reaches the status mapping.
                tsResponse.validate(tsRequest);
                LOGGER.debug("TSP response is valid");
            } catch (Exception exc) {
                LOGGER.warn(exc.getMessage(), exc);
                throw new TSPException(exc.getMessage(), exc, 22);
            }
            
            int tsResponseStatus = tsResponse.getStatus();
            LOGGER.debug("TSP response status: " + tsResponseStatus + " - " + getStatusMessage(tsResponseStatus));
            if (tsResponseStatus != PKIStatus.GRANTED) {
                String failureInfo = getFailureInfoMessage(tsResponse.getFailInfo());
                
                // Any non-zero status other than 2, including 1 (granted with modifications), gets
                // reason 31.
                int reason = 31;
                if (tsResponseStatus == PKIStatus.REJECTION) {
                    reason = 33;
                }
                throw new TSPException("TSP response status: " +
                    getStatusMessage(tsResponseStatus) +
                    (failureInfo == null ? "" :
                        ", failure: " + failureInfo), reason);
            }
            
            TimeStampToken token = tsResponse.getTimeStampToken();
            LOGGER.debug("TimeStampToken:\r\n" + Base64.encode(token.getEncoded()));
            return token;
        } catch (TSPException exc) {
            throw exc;
        } catch (Exception exc) {
            LOGGER.warn(exc.getMessage(), exc);
            // Failures outside the checks above get reason 31, except that an HTTP 403 from the
            // responder gets 32.
            int reason = 31;
            if (exc instanceof HttpClientException) {
                if (((HttpClientException) exc).getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN) {
                    reason = 32;
                }
            }
            throw new TSPException("Could not request TimeStamp!", exc, reason);
        }
    }

    /**
     * Get responder URL for given certificate.
     *
     * Gets specific issuer certificate (CA - Certification Authority)
     * and locates SubjectKeyIdentifier extension value, walking up the
     * chain until a URL is configured.
     *
     * Following property name in GalroliaConfiguration will be used:
     * tsp.responder.url.<hex of SubjectKeyIdentifier extension value>
     */
    public static String getTimeStampResponderURL(X509Certificate cert) throws Exception {
        LOGGER.debug("getTimeStampResponderURL for certificate: " + cert.getSubjectX500Principal());
        
        TrustStore trustStore = TrustStore.getInstance(true);
        String url = null;
        // The walk starts at the certificate's issuer, and the first CA whose subject key
        // identifier has a configured URL wins. Intermediate CAs without one are skipped via the
        // null default. At a root certificate the lookup goes through getRequiredProperty instead.
        while (url == null) {
            X509Certificate caCert = trustStore.findCertificateCA(cert);
            byte[] ski = X509ExtensionInfo.getSubjectKeyIdentifier(caCert);
            String key = ConfigManager.KEY_TSP_RESPONDER_URL + "." + StringUtilities.hex(ski);
            LOGGER.debug("getTimeStampResponderURL: try key: " + key);
            if (TrustStore.isRootCert(caCert)) {
                url = GalroliaConfiguration.getRequiredProperty(key);
            } else {
                url = GalroliaConfiguration.getProperty(key, null);
            }
            // The next pass looks up the issuer of this CA.
            cert = caCert;
        }
        return url;
    }

    /**
     * Get request properties map with X-Forwarded-Client-Cert request property,
     * using provided certificate.
     *
     * @param cert
     *            certificate used in request properties
     */
    public static Map<String,String> getForwardedClientCertRequestProperties(X509Certificate cert)
        throws CertificateEncodingException {

        // The certificate's DER bytes become one Base64 string with no line breaks.
        String xForwardedClientCert = lv.galrolia.org.bouncycastle.v170.util.encoders.Base64.toBase64String(cert.getEncoded());
        // The map is immutable and holds a single entry, so callers needing more headers must copy
        // it.
        return Collections.singletonMap("X-Forwarded-Client-Cert", xForwardedClientCert);
    }

    /**
     * Generate TimeStampRequest with provided digest algorithm OID
     * and a digest to be time stamped
     */
    private static TimeStampRequest createTimeStampRequest(ASN1ObjectIdentifier digestAlgorithm, byte[] digest) {
        
        TimeStampRequestGenerator requestGenerator = new TimeStampRequestGenerator();
        // specifies that the TSA server should include its certificate in its response
        requestGenerator.setCertReq(true);
        // The TSA echoes this nonce and validate compares it, which ties the response to this
        // request. The value is the current time in milliseconds.
        BigInteger nonce = BigInteger.valueOf(System.currentTimeMillis());
        return requestGenerator.generate(digestAlgorithm, digest, nonce);
    }

    /**
     *
     *     PKIStatus ::= INTEGER {
     *         granted                (0),
     *         -- when the PKIStatus contains the value zero a TimeStampToken, as
     *            requested, is present.
     *         grantedWithMods        (1),
     *         -- when the PKIStatus contains the value one a TimeStampToken,
     *            with modifications, is present.
     *         rejection              (2),
     *         waiting                (3),
     *         revocationWarning      (4),
     *         -- this message contains a warning that a revocation is
     *            imminent
     *         revocationNotification (5)
     *         -- notification that a revocation has occurred
     *     }
     */
    public static String getStatusMessage(int status) {
        // Unknown statuses return a text rather than throwing, so building the error message never
        // fails on them.
        switch (status) {
            case PKIStatus.GRANTED:
                return "Granted";
            case PKIStatus.GRANTED_WITH_MODS:
                return "Granted With Mods";
            case PKIStatus.REJECTION:
                return "Rejected";
            case PKIStatus.WAITING:
                return "Waiting";
            case PKIStatus.REVOCATION_WARNING:
                return "Revocation Warning";
            case PKIStatus.REVOCATION_NOTIFICATION:
                return "Revocation Notification";
            default:
                return "Unknown PKIStatus: " + status;
        }
    }

    /**
     *     PKIFailureInfo ::= BIT STRING {
     *          badAlg               (0),
     *          -- unrecognized or unsupported Algorithm Identifier
     *          badRequest           (2),
     *          -- transaction not permitted or supported
     *          badDataFormat        (5),
     *          -- the data submitted has the wrong format
     *          timeNotAvailable    (14),
     *          -- the TSA's time source is not available
     *          unacceptedPolicy    (15),
     *          -- the requested TSA policy is not supported by the TSA
     *          unacceptedExtension (16),
     *          -- the requested extension is not supported by the TSA
     *          addInfoNotAvailable (17),
     *          -- the additional information requested could not be
     *          -- understood or is not available
     *          systemFailure       (25)
     *          -- the request cannot be handled due to system failure
     *      }
     */
    public static String getFailureInfoMessage(PKIFailureInfo failureInfo) {
        /*
         * Failure info is optional field.
         * If provided, it should only contain exactly one bit set.
         */
        if (failureInfo != null) {
            switch (failureInfo.intValue()) {
                case PKIFailureInfo.incorrectData:
                    return "The requester's data is incorrect (for notary services)";
                case PKIFailureInfo.wrongAuthority:
                    return "The authority indicated in the request is different from the one creating the response token";
                case PKIFailureInfo.badDataFormat:
                    return "The data submitted has the wrong format";
                case PKIFailureInfo.badCertId:
                    return "No certificate could be found matching the provided criteria";
                case PKIFailureInfo.badTime:
                    return "MessageTime was not sufficiently close to the system time, as defined by local policy";
                case PKIFailureInfo.badRequest:
                    return "Transaction not permitted or supported";
                case PKIFailureInfo.badMessageCheck:
                    return "Integrity check failed (e.g., signature did not verify)";
                case PKIFailureInfo.badAlg:
                    return "Unrecognized or unsupported Algorithm Identifier";
                case PKIFailureInfo.unacceptedPolicy:
                    return "The requested TSA policy is not supported by the TSA";
                case PKIFailureInfo.timeNotAvailable:
                    return "The TSA's time source is not available";
                case PKIFailureInfo.badPOP:
                    return "The proof-of-possession failed";
                case PKIFailureInfo.missingTimeStamp:
                    return "When the timestamp is missing but should be there (by policy)";
                case PKIFailureInfo.addInfoNotAvailable:
                    return "The additional information requested could not be understood or is not available";
                case PKIFailureInfo.unacceptedExtension:
                    return "The requested extension is not supported by the TSA";
                case PKIFailureInfo.systemFailure:
                    return "The request cannot be handled due to system failure";
                default:
                    return "Unknown PKIFailureInfo value: " + failureInfo.intValue();
            }
        }
        
        // Null is returned when the response carried no failure info, and the caller then omits
        // the failure part.
        return null;
    }
    
}
