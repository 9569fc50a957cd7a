package lv.pasts.eme.cert;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lv.galrolia.conf.ConfigManager;
import lv.pasts.eme.util.X509CertificateInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Downloads a certificate's issuer from its Authority Information Access caIssuers location.
 * When <tt>cert.base.url</tt> is set, that base URL with the location's file name is tried first.
 */
final class CertificateIssuerFinder {

    private static final Logger LOG = LogManager.getLogger(CertificateIssuerFinder.class);

    /**
     * Issuers found, by location, so each is downloaded once per JVM.
     */
    private static final Map<String, X509Certificate> ISSUERS = new ConcurrentHashMap<>();

    private CertificateIssuerFinder() {
    }

    /**
     * @return the downloaded certificate (a DER/PEM certificate or one of a PKCS#7 bundle) that
     *         issued the certificate, or <code>null</code> when none is found
     */
    static X509Certificate findIssuer(X509Certificate cert) {
        URI caIssuers;
        try {
            caIssuers = X509CertificateInfo.getCAIssuersURL(cert).toURI();
        } catch (Exception exc) {
            LOG.debug("findIssuer: " + exc.getMessage());
            return null;
        }
        for (String location : CRLManager.getLocations(caIssuers, ConfigManager.KEY_CERT_BASE_URL)) {
            X509Certificate issuer = ISSUERS.get(location);
            if (issuer != null && TrustStore.isCertIssuedByCA(cert, issuer)) {
                return issuer;
            }
            try {
                byte[] data = CRLManager.download(Collections.singletonList(location));
                for (Certificate candidate : CertificateFactory.getInstance("X.509")
                        .generateCertificates(new ByteArrayInputStream(data))) {
                    if (TrustStore.isCertIssuedByCA(cert, (X509Certificate) candidate)) {
                        LOG.debug("findIssuer: found at " + location);
                        ISSUERS.put(location, (X509Certificate) candidate);
                        return (X509Certificate) candidate;
                    }
                }
                LOG.warn("findIssuer: " + location + " holds no issuer of " + X509CertificateInfo.describeCert(cert));
            } catch (Exception exc) {
                LOG.warn("findIssuer: " + location + ": " + exc.getMessage());
            }
        }
        return null;
    }
}
