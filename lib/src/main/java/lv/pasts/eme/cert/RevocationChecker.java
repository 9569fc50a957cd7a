package lv.pasts.eme.cert;

import java.security.cert.CertPath;
import java.security.cert.X509Certificate;

/**
 * Base of the revocation checkers (OCSP, CRL): a certificate is verified by checking its
 * revocation status with its issuer.
 */
abstract class RevocationChecker extends FailoverChecker {

    RevocationChecker(TrustStore trustStore, CertPath certPath, ValidationParams parameters) {
        super(trustStore, certPath, parameters);
    }

    /**
     * Checks the revocation status of the certificate.
     *
     * @throws Exception a {@link CertValidatorException} when the status is not good or cannot be found
     */
    public abstract void checkCertificate(X509Certificate userCert, X509Certificate issuerCert) throws Exception;

    /**
     * @return the name of the revocation source
     */
    public abstract String getName();

    @Override
    public String describe() {
        return getName();
    }

    @Override
    public void verifyIssuer(X509Certificate cert, X509Certificate issuerCert) throws Exception {
        checkCertificate(cert, issuerCert);
    }
}
