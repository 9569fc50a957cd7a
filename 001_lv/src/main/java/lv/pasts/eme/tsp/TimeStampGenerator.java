package lv.pasts.eme.tsp;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

import lv.galrolia.conf.LibConfig;
import lv.galrolia.org.bouncycastle.v170.asn1.ASN1ObjectIdentifier;
import lv.galrolia.org.bouncycastle.v170.asn1.cmp.PKIFailureInfo;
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

/** Simple wrapper class to request {@link TimeStamp}s from TSA. */
public final class TimeStampGenerator
{
    private static final Logger LOGGER = LogManager.getLogger(TimeStampGenerator.class);

    /**
     * OID strings accepted by the overloads that take digestAlgorithmOID.
     */
    public static final String DIGEST_ALGORITHM_SHA1   = TSPAlgorithms.SHA1.getId();
    public static final String DIGEST_ALGORITHM_SHA256 = TSPAlgorithms.SHA256.getId();
    public static final String DIGEST_ALGORITHM_SHA384 = TSPAlgorithms.SHA384.getId();
    public static final String DIGEST_ALGORITHM_SHA512 = TSPAlgorithms.SHA512.getId();

    /**
     * Holds no state. All behaviour is in static methods.
     */
    TimeStampGenerator() { }

    /**
     * Request TimeStamp from TSA with default digest algorithm SHA-1 OID: {@value #DIGEST_ALGORITHM_SHA1}.
     * 
     * @param digest the digest of the data that is being timestamped
     * @param keyAccessor the accessor for the user's keystore
     * @return the validated TimeStamp object or <code>null</code> if operation is cancelled 
     * @throws TSPException
     * @see #requestTimeStamp(String digestAlgorithmOID, byte[] digest, KeyAccessor keyAccessor)
     * @deprecated default algorithm SHA-1 is now deprecated
     */
    @Deprecated
    public static TimeStamp requestTimeStamp(byte[] digest, KeyAccessor keyAccessor)
            throws TSPException
    {
        // Delegates with SHA-1 explicitly instead of relying on the SHA-256 default below.
        return requestTimeStamp(DIGEST_ALGORITHM_SHA1, digest, keyAccessor);
    }

    /**
     * Request TimeStamp from TSA.
     * 
     * @param digestAlgorithmOID the OID for the digest algorithm such as: {@value #DIGEST_ALGORITHM_SHA256}
     * @param digest the digest of the data that is being timestamped
     * @param keyAccessor the accessor for the user's keystore
     * @return the validated TimeStamp object or <code>null</code> if operation is cancelled 
     * @throws TSPException
     * @see #DIGEST_ALGORITHM_SHA1, #DIGEST_ALGORITHM_SHA256 etc.
     */
    public static TimeStamp requestTimeStamp(String digestAlgorithmOID, byte[] digest, KeyAccessor keyAccessor)
            throws TSPException
    {
        try
        {
            // WARNING: depending on the KeyAccessor an alias can be returned as null
            String alias = keyAccessor.selectClientAuthenticationCertificate();
            // A null alias means the selection was cancelled. That ends with a null return, not an
            // exception.
            if (alias != null)
            {
                return requestTimeStamp(digestAlgorithmOID, digest, keyAccessor.getKeyStoreBuilder(alias), alias);
            }
            
            LOGGER.info("requestTimeStamp: alias is NULL, cancelling");
        }
        catch (TSPException exc)
        {
            throw exc;
        }
        catch (Exception exc)
        {
            LOGGER.warn(exc.getMessage(), exc);
            throw new TSPException("Could not request TimeStamp!",
                    exc, 31);
        }

        return null;
    }

    /**
     * Request TimeStamp from TSA with default digest algorithm SHA-1 OID: {@value #DIGEST_ALGORITHM_SHA1}.
     *
     * @param digest the digest of the data that is being timestamped
     * @param keyStoreBuilder the key store builder for TSA related keys 
     * @param alias the alias for the user's key entry
     * @return the validated TimeStamp object
     * @throws TSPException
     * @see #requestTimeStamp(String digestAlgorithmOID, byte[] digest, KeyStore.Builder keyStoreBuilder, String alias)
     * @deprecated default algorithm SHA-1 is now deprecated
     */
    @Deprecated
    public static TimeStamp requestTimeStamp(byte[] digest, KeyStore.Builder keyStoreBuilder, String alias)
            throws TSPException
    {
        return requestTimeStamp(DIGEST_ALGORITHM_SHA1, digest, keyStoreBuilder, alias);
    }

    /**
     * Request TimeStamp from TSA.
     *
     * @param digestAlgorithmOID the OID for the digest algorithm such as: {@value #DIGEST_ALGORITHM_SHA256}
     * @param digest the digest of the data that is being timestamped
     * @param keyStoreBuilder the key store builder for TSA related keys 
     * @param alias the alias for the user's key entry
     * @return the validated TimeStamp object
     * @throws TSPException
     * @see #DIGEST_ALGORITHM_SHA1, #DIGEST_ALGORITHM_SHA256 etc.
     */
    public static TimeStamp requestTimeStamp(String digestAlgorithmOID, byte[] digest, KeyStore.Builder keyStoreBuilder, String alias)
            throws TSPException
    {
        try
        {
            // KeyStore.getCertificate returns null for an unknown alias. The null then fails
            // inside getTimeStampResponderURL and surfaces as the "responder URL" TSPException
            // with reason 31.
            X509Certificate cert = (X509Certificate) keyStoreBuilder.getKeyStore().getCertificate(alias);
            String responderURL = getTimeStampResponderURL(cert);
            return requestTimeStamp(digestAlgorithmOID, digest, keyStoreBuilder, alias, responderURL);
        }
        catch (TSPException exc)
        {
            throw exc;
        }
        catch (Exception exc)
        {
            LOGGER.warn(exc.getMessage(), exc);
            // A failure to read the key store or resolve the URL is reported as reason 31.
            throw new TSPException("Could not resolve TimeStamp responder URL!",
                    exc, 31);
        }
    }

    /**
     * Request TimeStamp from TSA.
     *
     * @param digest the digest of the data that is being timestamped with default digest algorithm SHA-1: {@value #DIGEST_ALGORITHM_SHA1}
     * @param keyStoreBuilder the key store builder for TSA related keys 
     * @param alias the alias for the user's key entry
     * @param responderURL the URL where to direct the TimeStamp request
     * @return the validated TimeStamp object
     * @throws TSPException
     * @see #requestTimeStamp(String digestAlgorithmOID, byte[] digest, KeyStore.Builder keyStoreBuilder, String alias, String responderURL)
     * @deprecated default algorithm SHA-1 is now deprecated
     */
    @Deprecated
    public static TimeStamp requestTimeStamp(byte[] digest, KeyStore.Builder keyStoreBuilder, String alias,
            String responderURL) throws TSPException
    {
        return requestTimeStamp(DIGEST_ALGORITHM_SHA1, digest, keyStoreBuilder, alias, responderURL);
    }

    /**
     * Request TimeStamp from TSA.
     *
     * @param digestAlgorithmOID the OID for the digest algorithm such as: {@value #DIGEST_ALGORITHM_SHA256}
     * @param digest the digest of the data that is being timestamped
     * @param keyStoreBuilder the key store builder for TSA related keys 
     * @param alias the alias for the user's key entry
     * @param responderURL the URL where to direct the TimeStamp request
     * @return the validated TimeStamp object
     * @throws TSPException
     * @see #DIGEST_ALGORITHM_SHA1, #DIGEST_ALGORITHM_SHA256 etc.
     */
    public static TimeStamp requestTimeStamp(String digestAlgorithmOID, byte[] digest,
            KeyStore.Builder keyStoreBuilder, String alias, String responderURL)
                    throws TSPException
    {
        try
        {
            // The TLS client certificate comes from the alias's key entry, so the TSA can
            // authenticate the caller.
            SSLSocketFactory sslSocketFactory = HttpClient
                    .createSSLSocketFactory(keyStoreBuilder, alias);

            // Timeout 0 and no extra HTTP headers, the same values the overloads without a timeout
            // use.
            TimeStampToken token = requestTimeStampToken(
                    digestAlgorithmOID, digest, responderURL, 0,
                            sslSocketFactory, null);
            // The token has passed request matching and a granted status check before it is
            // wrapped.
            return new TimeStamp(token);
        }
        catch (TSPException exc)
        {
            throw exc;
        }
        catch (Exception exc)
        {
            LOGGER.warn(exc.getMessage(), exc);
            throw new TSPException("Could not request TimeStamp!",
                    exc, 31);
        }
    }

    /**
     * Request TimeStamp from TSA with default digest algorithm SHA-1: {@value #DIGEST_ALGORITHM_SHA1}.
     * 
     * <p> NOTE: this operation does not require TLS authentication,
     * therefore SSLSocketFactory is set to null!
     * 
     * @param digest the digest of the data that is being timestamped
     * @param responderURL the URL where to direct the TimeStamp request.
     * @return Validated TimeStamp object
     * @deprecated default algorithm SHA-1 is now deprecated
     */
    @Deprecated
    public static TimeStamp requestTimeStamp(byte[] digest, String responderURL)
            throws TSPException
    {
        // A null socket factory means no TLS client certificate is sent.
        return requestTimeStamp(DIGEST_ALGORITHM_SHA1, digest, responderURL, null);
    }

    /**
     * Request TimeStamp from TSA with default digest algorithm SHA-1: {@value #DIGEST_ALGORITHM_SHA1}.
     * 
     * @param digest the digest of the data that is being timestamped
     * @param responderURL the URL where to direct the TimeStamp request.
     * @param sslSocketFactory the object capable of creating SSL/TLS sockets.
     * @return the validated TimeStamp object
     * @deprecated default algorithm SHA-1 is now deprecated
     */
    @Deprecated
    public static TimeStamp requestTimeStamp(byte[] digest, String responderURL,
            SSLSocketFactory sslSocketFactory) throws TSPException
    {
        return requestTimeStamp(DIGEST_ALGORITHM_SHA1, digest, responderURL, sslSocketFactory);
    }

    /**
     * Request TimeStamp from TSA
     * 
     * @param digestAlgorithmOID the OID for the digest algorithm such as: {@value #DIGEST_ALGORITHM_SHA256}
     * @param digest the digest of the data that is being timestamped
     * @param responderURL the URL where to direct the TimeStamp request.
     * @param sslSocketFactory the object capable of creating SSL/TLS sockets.
     * @return the validated TimeStamp object
     * @see #DIGEST_ALGORITHM_SHA1, #DIGEST_ALGORITHM_SHA256 etc.
     */
    public static TimeStamp requestTimeStamp(String digestAlgorithmOID, byte[] digest, String responderURL,
            SSLSocketFactory sslSocketFactory) throws TSPException
    {
        // No extra HTTP request properties.
        return requestTimeStamp(digestAlgorithmOID, digest, responderURL, sslSocketFactory, null);
    }

    /**
     * Request TimeStamp from TSA with default digest algorithm SHA-1: {@value #DIGEST_ALGORITHM_SHA1}.
     * 
     * @param digest the digest of the data that is being timestamped
     * @param responderURL the URL where to direct the TimeStamp request.
     * @param sslSocketFactory the object capable of creating SSL/TLS sockets.
     * @param requestProperties HTTP request properties
     * @return the validated TimeStamp object
     * @deprecated default algorithm SHA-1 is now deprecated
     */
    @Deprecated
    public static TimeStamp requestTimeStamp(byte[] digest, String responderURL,
            SSLSocketFactory sslSocketFactory, Map<String, String> requestProperties)
                    throws TSPException
    {
        return requestTimeStamp(DIGEST_ALGORITHM_SHA1, digest, responderURL, sslSocketFactory, requestProperties);
    }

    /**
     * Request TimeStamp from TSA.
     * 
     * @param digestAlgorithmOID the OID for the digest algorithm such as: {@value #DIGEST_ALGORITHM_SHA256}
     * @param digest the digest of the data that is being timestamped
     * @param responderURL the URL where to direct the TimeStamp request.
     * @param sslSocketFactory the object capable of creating SSL/TLS sockets.
     * @param requestProperties HTTP request properties
     * @return the validated TimeStamp object
     * @see #DIGEST_ALGORITHM_SHA1, #DIGEST_ALGORITHM_SHA256 etc.
     */
    public static TimeStamp requestTimeStamp(String digestAlgorithmOID, byte[] digest, String responderURL,
            SSLSocketFactory sslSocketFactory, Map<String, String> requestProperties)
                    throws TSPException
    {
        // Timeout 0 is passed unchanged to HttpClient.
        return requestTimeStamp(
                digestAlgorithmOID, digest, responderURL, 0,
                        sslSocketFactory, requestProperties);
    }

    /**
     * Request TimeStamp from TSA.
     * 
     * @param digestAlgorithmOID the OID for the digest algorithm such as: {@value #DIGEST_ALGORITHM_SHA256}
     * @param digest the digest of the data that is being timestamped
     * @param responderURL the URL where to direct the TimeStamp request.
     * @param timeout the timeout passed to the HTTP client
     * @param sslSocketFactory the object capable of creating SSL/TLS sockets.
     * @param requestProperties HTTP request properties
     * @return the validated TimeStamp object
     * @see #DIGEST_ALGORITHM_SHA1, #DIGEST_ALGORITHM_SHA256 etc.
     */
    public static TimeStamp requestTimeStamp(String digestAlgorithmOID, byte[] digest, String responderURL,
            int timeout, SSLSocketFactory sslSocketFactory, Map<String, String> requestProperties)
                    throws TSPException
    {
        try
        {
            TimeStampToken token = requestTimeStampToken(
                    digestAlgorithmOID, digest, responderURL, timeout, sslSocketFactory, requestProperties);
            // Only a token that passed validation and status 0 reaches here.
            return new TimeStamp(token);
        }
        catch (TSPException exc)
        {
            throw exc;
        }
        catch (Exception exc)
        {
            // Unexpected failures outside requestTimeStampToken are logged and wrapped with reason
            // 31.
            LOGGER.warn(exc.getMessage(), exc);
            throw new TSPException("Could not request TimeStamp!",
                    exc, 31);
        }
    }

    private static TimeStampToken requestTimeStampToken(String digestAlgorithmOID, byte[] digest,
            String responderURL, int timeout, SSLSocketFactory sslSocketFactory, Map<String, String> requestProperties)
                    throws TSPException
    {
        // This runs outside the try, so a failure here reaches the caller unwrapped and without a
        // reason code.
        LibConfig.initialize();

        try
        {
            // A null OID falls back to SHA-256. The deprecated overloads always pass SHA-1
            // explicitly, so they never reach this default.
            ASN1ObjectIdentifier digestAlgorithm = TSPAlgorithms.SHA256;
            if (digestAlgorithmOID != null)
            {
                digestAlgorithm = new ASN1ObjectIdentifier(digestAlgorithmOID);
            }

            // A null digest is wrapped below as a TSPException with reason 31.
            if (digest == null)
            {
                throw new IllegalArgumentException("Invalid digest: null");
            }
            else
            {
                // Only SHA-1 digests are length-checked (20 bytes). Digests for other algorithms
                // are passed on as given.
                if (digestAlgorithm.equals(TSPAlgorithms.SHA1)
                        && digest.length != 20)
                {
                    throw new IllegalArgumentException("Invalid SHA-1 digest!");
                }
            }

            TimeStampRequest tsRequest = buildTimeStampRequest(digestAlgorithm, digest);

            // Call the communications layer
            LOGGER.debug("requestTimeStamp: url: " + responderURL);
            // The responder URL is used as given. A null or malformed URL fails here or on send
            // and maps to reason 31.
            HttpClient httpClient = new HttpClient(responderURL);
            httpClient.setTimeout(timeout);

            // The DER-encoded request is the HTTP body. "application/timestamp-query" is the RFC
            // 3161 media type for it.
            ByteArrayInputStream data = new ByteArrayInputStream(tsRequest.getEncoded());
            // Request properties, when not null, are sent as extra HTTP headers with the request.
            InputStream tspInputStream = httpClient.sendRequest(data, "application/timestamp-query",
                    sslSocketFactory, requestProperties);

            // Parse the TSP response
            TimeStampResponse tsResponse = null;
            try
            {
                tsResponse = new TimeStampResponse(tspInputStream);
            }
            catch (Exception exc)
            {
                LOGGER.warn(exc.getMessage(), exc);
                // Reason 21 marks a response that could not be parsed. Validation failures use 22,
                // rejections 33, HTTP 403 uses 32, and everything else 31.
                throw new TSPException(exc.getMessage(), exc, 21);
            }
            finally
            {
                // The response stream is closed whether or not parsing succeeds.
                Stream.closeCloseable(tspInputStream);
            }

            // Validate the TimeStamp request/response
            try
            {
                // The response is matched against this request, including the nonce and message
                // imprint, before its status is read. Reordering would let a mismatched response
                // report its own status.
                tsResponse.validate(tsRequest);

                LOGGER.debug("TSP response is valid");
            }
            catch (Exception exc)
            {
                LOGGER.warn(exc.getMessage(), exc);
                throw new TSPException(exc.getMessage(), exc, 22);
            }

            // Check the response status code (0 - granted, 2 - rejected)
            int tsResponseStatus = tsResponse.getStatus();
            // Logged before the check so rejected responses also show their status.
            LOGGER.debug("TSP response status: " + tsResponseStatus +
                    " - " + getStatusMessage(tsResponseStatus));
            // Only status 0 passes. Status 1 ("Granted With Mods") is also rejected here, with
            // reason 31.
            if (tsResponseStatus != 0)
            {
                // Check the failure info for details
                String failureInfo = getFailureInfoMessage(tsResponse.getFailInfo());
                // A plain rejection (2) maps to reason 33. Every other non-zero status, such as 3
                // "Waiting", maps to 31.
                int reason = (tsResponseStatus == 2) ?
                        33 : 31;
                // The failure text is appended only when the response carried failure info.
                throw new TSPException("TSP response status: " + getStatusMessage(tsResponseStatus) +
                        (failureInfo == null ? "" : ", failure: " + failureInfo), reason);
            }

            // Build the TimeStamp object
            TimeStampToken token = tsResponse.getTimeStampToken();
            // The whole token is written to the debug log in Base64.
            LOGGER.debug("TimeStampToken:\r\n" + Base64.encode(token.getEncoded()));

            return token;
        }
        catch (TSPException exc)
        {
            throw exc;
        }
        catch (Exception exc)
        {
            LOGGER.warn(exc.getMessage(), exc);
            int reason = 31;
            // HTTP 403 Forbidden gets its own reason code
            if (exc instanceof HttpClientException
                    && ((HttpClientException) exc).getResponseCode() == 403)
            {
                reason = 32;
            }
            // The original exception is kept as the cause.
            throw new TSPException("Could not request TimeStamp!", exc, reason);
        }
    }

    /**
     * Resolve the TSA responder URL for the given certificate by walking up its CA chain.
     * For each CA the property 'tsp.responder.url.' + hex(subjectKeyIdentifier) is looked up;
     * for a root CA the property is required.
     * 
     * @param cert X509Certificate
     * @return the URL for the TSA against to generate TimeStamp Response
     */
    public static String getTimeStampResponderURL(final X509Certificate cert)
            throws Exception
    {
        LOGGER.debug("getTimeStampResponderURL for certificate: " + cert.getSubjectX500Principal());
        // Its CA lookups drive the walk up the chain below.
        final TrustStore trustStore = TrustStore.getInstance(true);

        String url = null;
        // Starts at the end-entity certificate, whose issuer is looked up first.
        X509Certificate caCert = cert;
        // Walk up the CA chain until a responder URL is configured
        while (url == null)
        {
            // The search starts at the issuer of cert, never at cert itself. A missing key on an
            // intermediate CA moves the search one level up. At a root CA the required lookup is
            // used, so the loop ends there once that returns a value.
            caCert = trustStore.findCertificateCA(caCert);
            byte[] ski = X509ExtensionInfo.getSubjectKeyIdentifier(caCert);
            // The key is the fixed prefix followed by the hex form of the CA's subject key
            // identifier.
            String key = "tsp.responder.url." + StringUtilities.hex(ski);
            LOGGER.debug("getTimeStampResponderURL: try key: " + key);
            // A root CA has no issuer to try next, so its key must be configured.
            if (TrustStore.isRootCert(caCert))
            {
                url = LibConfig.getRequiredProperty(key);
            }
            else
            {
                // Unset for this intermediate CA, so the loop continues with its issuer.
                url = LibConfig.getProperty(key, null);
            }
        }

        // Never null here, because the loop only exits on a non-null value.
        return url;
    }

    /**
     * Build HTTP request properties that forward the given client certificate.
     * 
     * @param cert X509Certificate
     * @return a map with the Base64 encoded certificate under the "X-Forwarded-Client-Cert" header
     */
    public static Map<String, String> getForwardedClientCertRequestProperties(final X509Certificate cert)
            throws CertificateEncodingException
    {
        // This encoder emits Base64 without line breaks, which an HTTP header value requires.
        String xForwardedClientCert = lv.galrolia.org.bouncycastle.v170.util.encoders.Base64.toBase64String(cert.getEncoded());
        // The map is immutable. Callers that need more headers must copy it first.
        return Collections.singletonMap("X-Forwarded-Client-Cert", xForwardedClientCert);
    }

    /**
     * Build a time-stamp request that asks for the TSA certificate,
     * using the current time in milliseconds as nonce.
     */
    private static TimeStampRequest buildTimeStampRequest(ASN1ObjectIdentifier digestAlgorithm, byte[] digest)
    {
        TimeStampRequestGenerator requestGenerator = new TimeStampRequestGenerator();
        // Asks the TSA to include its own certificate in the returned token.
        requestGenerator.setCertReq(true);

        // The nonce is the wall clock in milliseconds. Two requests built within the same
        // millisecond carry the same nonce.
        final BigInteger nonce = BigInteger.valueOf(System.currentTimeMillis());
        return requestGenerator.generate(digestAlgorithm, digest, nonce);
    }

    /** Get human readable status message from PKIStatus ints. */
    public static String getStatusMessage(int status)
    {
        // PKIStatus values as defined for RFC 3161 responses. Only 0 and 1 mean a token was
        // granted.
        switch(status)
        {
            case 0:
                return "Granted";
            case 1:
                return "Granted With Mods";
            case 2:
                return "Rejected";
            case 3:
                return "Waiting";
            case 4:
                return "Revocation Warning";
            case 5:
                return "Revocation Notification";
            default:
                return "Unknown PKIStatus: " + status;
        }
    }

    /** Get human readable failure message from {@link PKIFailureInfo} ints. */
    public static String getFailureInfoMessage(PKIFailureInfo failureInfo)
    {
        // A missing failure info gives null, and the caller then leaves the failure part out of
        // its message.
        if (failureInfo != null)
        {
            // Each case is a single bit value, so the switch only matches when exactly one failure
            // bit is set. For example, bits 4 and 128 together give 132 and fall to the default
            // text.
            switch(failureInfo.intValue())
            {
                case 1073741824:
                    return "The request cannot be handled due to system failure";
                case 8:
                    return "No certificate could be found matching the provided criteria";
                case 8388608:
                    return "The requested extension is not supported by the TSA";
                case 4194304:
                    return "The additional information requested could not be understood or is not available";
                case 2:
                    return "The authority indicated in the request is different from the one creating the response token";
                case 1:
                    return "The requester's data is incorrect (for notary services)";
                case 16384:
                    return "The proof-of-possession failed";
                case 512:
                    return "The TSA's time source is not available";
                case 128:
                    return "Unrecognized or unsupported Algorithm Identifier";
                case 16:
                    return "MessageTime was not sufficiently close to the system time, as defined by local policy";
                case 256:
                    return "The requested TSA policy is not supported by the TSA";
                case 32:
                    return "Transaction not permitted or supported";
                case 64:
                    return "Integrity check failed (e.g., signature did not verify)";
                case 4:
                    return "The data submitted has the wrong format";
                case 32768:
                    return "When the timestamp is missing but should be there (by policy)";
                default:
                    return "Unknown PKIFailureInfo value: " + failureInfo.intValue();
            }
        }
        else
        {
            return null;
        }
    }
}
