/*
 * Decides whether each certificate of a path is revoked by consulting X.509 CRLs, and appends one
 * CRL result to crlResults for each certificate/issuer pair checked. checkCertificate calls
 * checkRevocation, which takes CRLs from the offline store or, when none was given, from
 * CRLManager. It keeps the last usable base CRL and delta CRL signed by the issuer, then runs
 * checkCrl on the base and on any delta. Failures surface as CertValidatorException.
 */
package lv.pasts.eme.cert;

import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.CRLException;
import java.security.cert.CRLReason;
import java.security.cert.CertPath;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509CRLSelector;
import java.security.cert.X509Certificate;
import java.security.cert.X509Extension;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import lv.galrolia.org.bouncycastle.v170.asn1.ASN1Encodable;
import lv.galrolia.org.bouncycastle.v170.asn1.ASN1Integer;
import lv.galrolia.org.bouncycastle.v170.cert.jcajce.JcaX509ExtensionUtils;
import lv.pasts.eme.util.X509ExtensionInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * X509 CRL checker.
 */
final class CrlChecker extends RevocationChecker {

    private static final Logger LOG = LogManager.getLogger(CrlChecker.class);

    /**
     * CRL and Delta CRL results.
     */
    protected final LinkedList<CertValidatorResult.CRLResult> crlResults;

    /**
     * Offline CRL store, if null then use online requests.
     * @see CRLManager#getCRLs(java.security.cert.X509Certificate)
     */
    private final List<CRLData> crlStore;

    /**
     * Whether CRL checking of the target certificate is enabled.
     */    
    protected boolean targetCertCrlEnabled = false;

    /**
     * Construct CRLChecker.
     *
     * @param trustStore    {@link TrustStore}
     * @param certPath      {@link CertPath}
     * @param parameters    {@link ValidationParams}
     * @param crlStore      offline CRL store, if null then use online requests.
     * @param targetCertCrlEnabled whether CRL checking of the target certificate is enabled.
     * @see CRLManager#getCRLs(java.security.cert.X509Certificate)
     */
    CrlChecker(TrustStore trustStore, CertPath certPath, ValidationParams parameters, List<CRLData> crlStore, boolean targetCertCrlEnabled) {
        super(trustStore, certPath, parameters);
        LOG.debug("init: " + ((crlStore != null) ? "offline [" + crlStore.size() + "]" : "online"));
        this.crlStore = crlStore;
        this.crlResults = new LinkedList<>();
        this.targetCertCrlEnabled = targetCertCrlEnabled;
    }

    /**
     * True only when an offline store was supplied; checkRevocation then reads that list instead
     * of asking CRLManager for the certificate's CRLs.
     */
    protected boolean isCrlAvailable() {
        return crlStore != null;
    }

    @Override
    public void checkCertificate(X509Certificate userCert, X509Certificate issuerCert) throws Exception {
        // A result is recorded only on success; a revoked or unverifiable certificate propagates
        // the exception and adds nothing to crlResults.
        crlResults.add(checkRevocation(userCert, issuerCert, getValidationTime()));
    }

    @Override
    public String getName() {
        return "CRL";
    }

    /**
     * Verifies whether the certificate is revoked.
     *
     * @param userCert user certificate
     * @param issuerCert issuer certificate
     * @param validationTime validation time
     * @return CRLResult object
     * @throws CertValidatorException CertValidatorException
     */
    CertValidatorResult.CRLResult checkRevocation(X509Certificate userCert, X509Certificate issuerCert, Date validationTime) throws CertValidatorException {
        try {
            // issuer key usage must permit CRL signing
            boolean[] keyUsage = issuerCert.getKeyUsage();
            // Index 6 of the key usage array is cRLSign. A missing extension (null) is accepted,
            // while an array too short to hold that bit, or with the bit cleared, rejects the
            // issuer.
            if (keyUsage != null && (keyUsage.length < 7 || !keyUsage[6])) {
                throw new CRLException("Issuer certificate keyusage extension does not permit crl signing");
            }

            // Set CRL checking selector
            X509CRLSelector crlSelector = new X509CRLSelector();
            // The selector matches only CRLs from the user certificate's issuer whose scope may
            // include this certificate, so unrelated CRLs in a shared store are skipped.
            crlSelector.setCertificateChecking(userCert);
            crlSelector.addIssuer(userCert.getIssuerX500Principal());

            // offline store if present, otherwise CRLs fetched for the certificate
            List<CRLData> crlCollection = (isCrlAvailable()) ? crlStore : CRLManager.getCRLs(userCert);
            LOG.debug("check: crlCollection.size: " + crlCollection.size());
            CRLData baseCRL = null;
            CRLData deltaCRL = null;
            for (CRLData crlData : crlCollection) {
                if (!crlSelector.match(crlData.getCRL())) {
                    continue;
                }

                X509CRL x509CRL = crlData.getCRL();

                // check NextUpdate date
                if (!validationTime.before(x509CRL.getNextUpdate())) {
                    // A CRL is usable only while the validation time is strictly before its next
                    // update, so a CRL whose next update equals the validation time already counts
                    // as stale.
                    LOG.warn("CRL's next update date is before the validation time: " + x509CRL.getNextUpdate());
                    continue;
                }
                
                // CRL signature verification
                try {
                    // The signature is verified with the issuer's public key through the BC
                    // provider; any failure discards only this CRL rather than aborting the whole
                    // check.
                    x509CRL.verify(issuerCert.getPublicKey(), "BC");
                } catch (Exception exc) {
                    LOG.warn("Error verifying CRL's signature: " + exc.getMessage(), exc);
                    continue;
                }

                // 2.5.29.27 = delta CRL indicator
                ASN1Encodable deltaCRLIndicator = getAsn1Extension(x509CRL, X509ExtensionInfo.OID_DeltaCRLIndicator);
                // A later matching CRL of the same kind replaces an earlier one, so with several
                // valid base CRLs the last one in collection order is used.
                if (deltaCRLIndicator == null) {
                    baseCRL = crlData;
                } else {
                    deltaCRL = crlData;
                }
            }

            if (baseCRL == null) {
                throw new CRLException("Could not find valid base CRL for certificate: " + userCert.getSubjectX500Principal());
            }

            CertValidatorResult.CRLResult crlResult = new CertValidatorResult.CRLResult(userCert);
            // The base CRL is checked before the delta; a revoked entry there throws at once and
            // the delta is never consulted.
            checkCrl(baseCRL.getCRL(), userCert, validationTime);
            crlResult.crls.add(baseCRL);

            if (deltaCRL != null) {
                // 2.5.29.20 = CRL number
                BigInteger baseCRLNumber = getBigIntegerExtension(baseCRL.getCRL(), X509ExtensionInfo.OID_CRLNumber);
                BigInteger requiredBaseCRLNumber = getBigIntegerExtension(deltaCRL.getCRL(), X509ExtensionInfo.OID_DeltaCRLIndicator);
                LOG.debug("check: delta = " + requiredBaseCRLNumber + ", base = " + baseCRLNumber);
                // The delta indicator holds the lowest base CRL number the delta builds on. With a
                // delta requiring 42, a base numbered 41 fails, while 42 or 43 passes.
                if (requiredBaseCRLNumber.compareTo(baseCRLNumber) > 0) {
                    throw new CRLException("Delta CRL requires minimum Base CRL number " + requiredBaseCRLNumber + ", base CRL number = " + baseCRLNumber);
                }
                checkCrl(deltaCRL.getCRL(), userCert, validationTime);
                crlResult.crls.add(deltaCRL);
            }

            return crlResult;
        } catch (CertValidatorException exc) {
            // Rethrown unchanged so a revocation keeps its code 11 instead of being rewrapped as a
            // generic CRL failure with code 31.
            throw exc;
        } catch (Exception exc) {
            LOG.warn(exc.getMessage(), exc);
            throw new CertValidatorException(exc.getMessage(), exc, 31);
        }
    }

    /**
     * Check if the certificate is not revoked
     *
     * @param crl X509CRL
     * @param userCert X509Certificate
     * @param validationTime Date
     * @throws IOException IOException
     * @throws CertValidatorException CertValidatorException
     */
    private void checkCrl(X509CRL crl, X509Certificate userCert, Date validationTime) throws IOException, CertValidatorException {
        X509CRLEntry crlEntry = crl.getRevokedCertificate(userCert.getSerialNumber());
        // Only entries revoked at or before the validation time count; a certificate whose
        // revocation date lies after the validation time passes this check.
        if (crlEntry != null && !validationTime.before(crlEntry.getRevocationDate())) {
            Date revocationTime = crlEntry.getRevocationDate();
            CRLReason revocationReason = crlEntry.getRevocationReason();
            LOG.debug("checkCRL: REVOKED: " + revocationTime + ", reason: " + revocationReason);
            throw new CertValidatorException("Certificate is REVOKED: " + revocationTime + ", reason: " + revocationReason,
                11, null, revocationTime, revocationReason);
        }
    }
    
    private BigInteger getBigIntegerExtension(X509Extension certOrCrl, String extensionId) throws IOException {
        // Expects the parsed extension to be an ASN.1 INTEGER, which is how both the CRL number
        // and the delta CRL indicator are encoded.
        ASN1Integer extension = (ASN1Integer) getAsn1Extension(certOrCrl, extensionId);
        return extension.getValue();
    }
    
    private ASN1Encodable getAsn1Extension(X509Extension certOrCrl, String extensionId) throws IOException {
        byte[] extension = certOrCrl.getExtensionValue(extensionId);
        // getExtensionValue returns the DER OCTET STRING wrapper, and parseExtensionValue unwraps
        // it and decodes the inner value. Null here means the extension is absent, which is how
        // base CRLs are told apart from delta CRLs.
        return (extension == null) ? null : JcaX509ExtensionUtils.parseExtensionValue(extension);
    }
}
