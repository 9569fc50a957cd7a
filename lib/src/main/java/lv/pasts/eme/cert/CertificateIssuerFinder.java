package lv.pasts.eme.cert;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import lv.pasts.eme.util.X509CertificateInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Downloads a certificate's issuer from its Authority Information Access caIssuers location. Only
 * an intermediate CA is handed back: a root is a trust anchor only from the trust store or a
 * trusted list.
 */
final class CertificateIssuerFinder {

    private static final Logger LOG = LogManager.getLogger(CertificateIssuerFinder.class);

    private CertificateIssuerFinder() {
    }

    /**
     * @return the downloaded certificate (a DER/PEM certificate or one of a PKCS#7 bundle) that
     *         issued the certificate and is not a self-signed root, or <code>null</code> when none
     *         is found
     */
    static X509Certificate findIssuer(X509Certificate cert) {
        URL caIssuers;
        try {
            caIssuers = X509CertificateInfo.getCAIssuersURL(cert);
        } catch (Exception exc) {
            LOG.debug("findIssuer: " + exc.getMessage());
            return null;
        }
        try {
            byte[] data = CRLManager.download(caIssuers.toExternalForm());
            for (Certificate candidate : CertificateFactory.getInstance("X.509")
                    .generateCertificates(new ByteArrayInputStream(data))) {
                if (TrustStore.isCertIssuedByCA(cert, (X509Certificate) candidate)
                        && !TrustStore.isRootCert((X509Certificate) candidate)) {
                    LOG.debug("findIssuer: found at " + caIssuers);
                    return (X509Certificate) candidate;
                }
            }
            LOG.warn("findIssuer: " + caIssuers + " holds no intermediate CA that issued " + X509CertificateInfo.describeCert(cert));
        } catch (Exception exc) {
            LOG.warn("findIssuer: " + caIssuers + ": " + exc.getMessage());
        }
        return null;
    }
}
