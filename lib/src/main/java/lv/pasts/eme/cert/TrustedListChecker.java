package lv.pasts.eme.cert;

import java.security.cert.CertPath;
import java.security.cert.X509Certificate;
import java.util.Date;

import lv.galrolia.tsl.TrustedListService;
import lv.pasts.eme.util.X509CertificateInfo;

/**
 * Accepts a certificate without a revocation check when it is itself listed in a Trusted List
 * with a service whose status is granted at the validation time. Otherwise it fails with reason
 * 13, so the next checker (OCSP, CRL) takes over.
 */
final class TrustedListChecker extends FailoverChecker {

    TrustedListChecker(TrustStore trustStore, CertPath certPath, ValidationParams parameters) {
        super(trustStore, certPath, parameters);
    }

    @Override
    public String describe() {
        return "TrustedList";
    }

    @Override
    public void verifyIssuer(X509Certificate cert, X509Certificate issuerCert) throws Exception {
        Date validationTime = getValidationTime();
        TrustedCertificate trustedCertificate = trustStore.getTrustedCertificate(cert);
        if (trustedCertificate != null) {
            for (TrustedListService service : trustedCertificate.getServices()) {
                if (service.isGrantedAt(validationTime)) {
                    return;
                }
            }
        }
        throw new CertValidatorException("Certificate has no Trusted List service granted at " + validationTime + ": "
            + X509CertificateInfo.describeCert(cert), 13);
    }
}
