package lv.pasts.eme.cert;

import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.PKIXCertPathChecker;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Set;

import lv.pasts.eme.util.X509CertificateInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * First checker of a validation: logs every certificate of the path before the revocation
 * checkers see it. Name chaining, signatures, validity periods and constraints are checked by the
 * PKIX validator itself. Only reverse checking is supported.
 */
final class ChainSanityChecker extends PKIXCertPathChecker {

    private static final Logger LOG = LogManager.getLogger(ChainSanityChecker.class);

    @Override
    public void init(boolean forward) throws CertPathValidatorException {
        if (forward) {
            throw new CertPathValidatorException("Forward checking not supported");
        }
    }

    @Override
    public boolean isForwardCheckingSupported() {
        return false;
    }

    @Override
    public Set<String> getSupportedExtensions() {
        return null;
    }

    @Override
    public void check(Certificate cert, Collection<String> unresolvedCritExts) {
        LOG.debug("check: " + X509CertificateInfo.describeCert((X509Certificate) cert));
    }
}
