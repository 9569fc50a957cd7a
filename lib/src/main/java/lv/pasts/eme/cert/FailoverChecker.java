/*
 * Base for certificate path checkers that the PKIX validator calls one certificate at a time in
 * reverse order; a failure in one is handed on to the next checker of this kind instead of ending
 * validation. Each checker records the subject key identifiers of certificates it has finished,
 * and every checker skips a certificate that any checker in the list has already recorded. The
 * shared ValidationParams supplies the checker order and gathers failover messages, which are
 * appended to the error if a later check fails for good. init must run before check so the depth
 * counter starts from the path length.
 */
package lv.pasts.eme.cert;

import java.security.cert.CertPath;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.PKIXCertPathChecker;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lv.pasts.eme.util.StringUtilities;
import lv.pasts.eme.util.X509CertificateInfo;
import lv.pasts.eme.util.X509ExtensionInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

abstract class FailoverChecker extends PKIXCertPathChecker  {
    
    private static final Logger log = LogManager.getLogger(FailoverChecker.class);
    
    protected final TrustStore trustStore;
    
    private final CertPath certPath;
    
    protected final ValidationParams pkixParameters;
    
    /**
     * Keeps track of the remaining certs to verify. 
     */
    private int remainingDepth = 0;

	/**
	 * Hex subject key identifiers of certificates this checker has finished, either by a
	 * successful verifyIssuer or by skipping a trusted root; other checkers read it through
	 * isSkiChecked.
	 */
	private final Set<String> checkedSkis = new HashSet<>();
    
    FailoverChecker(TrustStore trustStore, CertPath certPath, ValidationParams pkixParameters) {
        this.trustStore = trustStore;
        this.certPath = certPath;
        this.pkixParameters = pkixParameters;
    }
    
    @Override
    public void init(boolean forward) throws CertPathValidatorException {

        // Only reverse checking is supported.
        if (forward)
            throw new CertPathValidatorException("Forward checking not supported");

        // Reset for each validation run; check decrements it before doing any work, so it counts
        // down to the target certificate.
        remainingDepth = certPath.getCertificates().size();
    }

    @Override
    public boolean isForwardCheckingSupported() {
        return false;
    }

    @Override
    public Set<String> getSupportedExtensions() {
        return Collections.emptySet();
    }

    @Override
    public void check(Certificate cert, Collection<String> unresolvedCritExts) throws CertPathValidatorException {
        final String logTag = MessageFormat.format(
        		"check[{0}]: {1}: ", remainingDepth, describe());

        try {
            // After the decrement the value equals the certificate's index in certPath, because
            // reverse checking starts at the last element: for a 3-cert path [target, sub CA, CA]
            // the first call gives 2 and the target gives 0.
            remainingDepth--;
            X509Certificate x509Certificate = (X509Certificate) cert;
            log.debug(logTag + X509CertificateInfo.describeCert(x509Certificate));

            String ski = StringUtilities.hex(X509ExtensionInfo.getSubjectKeyIdentifier(x509Certificate));

            // Skip check if the same cert has already been checked by another checker:
            for (PKIXCertPathChecker checker : pkixParameters.getCertPathCheckers()) {
                // The loop also meets this checker itself, so a certificate it already finished is
                // skipped too.
                if (checker instanceof FailoverChecker && ((FailoverChecker)checker).isSkiChecked(ski)) {

                	// previous checker has finished with this cert already
                    if (log.isDebugEnabled())
                        log.debug(logTag + MessageFormat.format("not necessary as {0} completed, return",
                            ((FailoverChecker)checker).describe()));
                    
                    return;
                }
            }

            // Get certificate's issuer
            // Resolve issuer from certPath certificates:
            X509Certificate issuerCert = null;
            // The issuer sits one step toward the anchor; for the last certificate in the path,
            // issuerIndex equals the list size, so the trust store lookup below is used instead.
            int issuerIndex = remainingDepth + 1;
            final List certList = certPath.getCertificates();
            if (issuerIndex >= 0 && issuerIndex < certList.size()) {

                X509Certificate possibleIssuerCert = (X509Certificate) certList.get(issuerIndex);
                if (TrustStore.isCertIssuedByCA(x509Certificate, possibleIssuerCert))
                    issuerCert = possibleIssuerCert;
            }

            // Resolve issuer from TrustStore:
            if (issuerCert == null) {

                issuerCert = trustStore.findCertificateCA(x509Certificate);
                if (issuerCert == null)
                    throw new CertPathValidatorException("No trusted certificate for: "
                            + X509CertificateInfo.describeCert(x509Certificate));

                // Skip check if cert is a trusted ROOT, unless this is the Trusted List checker:
                if (!(this instanceof TrustedListChecker) && TrustStore.isRootCert(x509Certificate)) {

                    log.debug(logTag + "cert is trusted ROOT, return");

                    // mark this cert as checked, this way certificate CRL and OCSP
                    // revocation will be skipped, still certificate chain will be verified in PKIXAlgorithmChecker
                    this.checkedSkis.add(ski);
                    return;
                }
            }
            log.debug(logTag + "resolved issuer: " + X509CertificateInfo.describeCert(issuerCert));

            // verify certificate:
            verifyIssuer(x509Certificate, issuerCert);
            log.debug(logTag + "successful");

            // mark as verified:
            this.checkedSkis.add(ski);

        } catch (Exception e) {
            Exception exc = e;
            // Errors other than CertValidatorException never fail over; they are thrown straight
            // away.
            if (exc instanceof CertValidatorException) {
                
                // Disable failover for revoked (11) and unknown (12) status. 
                final int reason = ((CertValidatorException)exc).getReason();
                final boolean reasonRevoked = (reason == 11);
                final boolean reasonUnknown = (reason == 12);
                // Revoked and unknown statuses are final answers, so they are thrown without
                // asking the next checker.
                if (!reasonRevoked && !reasonUnknown) {
                    
                    FailoverChecker nextChecker = findNextChecker();
                    if (nextChecker != null) {

                        boolean failoverToNextChecker = true;
                        
                        // CRL backup can only by used if:
                        // - we are not checking TargetCert OR 
                        // - if "targetCertCrl" is enabled OR
                        // - if a CRL is available
                        if (nextChecker instanceof CrlChecker) {
                            CrlChecker crlChecker = (CrlChecker)nextChecker;
                            // Depth 0 is the target certificate; CRL failover is allowed when the
                            // certificate is not the target, when target-cert CRL checking is
                            // enabled, or when a CRL is available.
                            boolean isTargetCert   = (remainingDepth == 0);
                            failoverToNextChecker = (!isTargetCert || crlChecker.targetCertCrlEnabled);
                            failoverToNextChecker = failoverToNextChecker || crlChecker.isCrlAvailable();
                        }

                        if (failoverToNextChecker) {
                        	// record message that will be appended to the error in case repeated problem
                        	pkixParameters.addFailoverMessage(exc.getMessage());
                        	log.info(logTag + "failover to " + nextChecker.describe() + ", cause: " + exc.getMessage());
                            // Returning without recording the SKI leaves the certificate
                            // unchecked, so the next checker will not skip it and performs its own
                            // check.
                            return;
                            
                        } else if (log.isDebugEnabled()) {
                            log.debug(logTag + "failover to " + nextChecker.describe() + " forbidden");
                        }
                    }
                }

                // In case of other problem, append descriptions of the previous failures
                final String failoverMessages = pkixParameters.getFailoverMessages();
                // Messages from earlier failovers are attached only when this failure ends
                // validation.
                if (failoverMessages != null) {
                	CertValidatorException cve = (CertValidatorException)exc;
                	exc = new CertValidatorException(cve.getBaseMessage() + " : " + failoverMessages, cve);
                }
            }
            
            log.warn(exc.getMessage(), exc);
            // Passing remainingDepth as the index lets CertValidator.toValidatorException pick out
            // the failing certificate from the path.
            throw new CertPathValidatorException(exc.getMessage(),
                exc, certPath, remainingDepth);
        }
    }

    /**
     * List order comes from CertValidator.validateChain: Trusted List (when primary), then OCSP,
     * then CRL, then Trusted List (when used as fallback); the first FailoverChecker after this
     * one is returned.
     */
    private FailoverChecker findNextChecker() {
    	
    	final List<PKIXCertPathChecker> list = pkixParameters.getCertPathCheckers();
        final int currentIndex = indexOfSelf(list);
        if (currentIndex >= 0) {
	        for (int ix = currentIndex + 1; ix < list.size(); ix++) {
	            if (list.get(ix) instanceof FailoverChecker) {
	                return (FailoverChecker)list.get(ix);
	            }
	        }
   		}

        // we are cert-path's last checker
        return null;
	}

	/**
	 * Matching is by runtime class rather than object identity, so the first checker of the same
	 * class is found; this works because validateChain adds each checker at most once.
	 */
	private int indexOfSelf(List<PKIXCertPathChecker> list) {

		for (int ix = 0; ix < list.size(); ix++) {
			if (getClass().isInstance(list.get(ix)))
				return ix;
		}
		return -1;
	}

	protected boolean isSkiChecked(String ski) {
        return checkedSkis.contains(ski);
    }
    
    protected Date getValidationTime() {
        
        // Read time from PKIXParameters (set during validation):
        final Date validationTime = (pkixParameters.getDate() == null) ? new Date() : pkixParameters.getDate();
        log.debug("getValidationTime: " + validationTime);
        return validationTime;
    }
    
    public abstract String describe();
    
    /**
     * Implementations throw on failure; the CertValidatorException reason code decides whether
     * check fails over or stops.
     */
    public abstract void verifyIssuer(X509Certificate cert, X509Certificate issuerCert) throws Exception;
}
