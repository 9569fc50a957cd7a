package lv.pasts.eme.cert;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.Security;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import lv.galrolia.org.bouncycastle.v170.cert.ocsp.OCSPResp;
import lv.galrolia.org.bouncycastle.v170.jce.provider.BouncyCastleProvider;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Validates an X.509 certificate path against the TrustStore and checks revocation through PKIX
 * cert path checkers. The order in which validateChain adds the Trusted List, OCSP and CRL
 * checkers is also the failover order. Reason codes used here are 13 for a general failure, 14 for
 * expired and 15 for not yet valid.
 */
public final class CertValidator {

    private static final Logger log = LogManager.getLogger(CertValidator.class);

    static {

        // Register BouncyCastle as java provider:
        try {
            // This runs once, at class load. validateChain and parseWithBouncyCastleProvider ask
            // for the provider by its name "BC".
            Security.addProvider(new BouncyCastleProvider());
            
        } catch (Exception exc) {

            log.warn(exc.getMessage(), exc);
            // An exception leaving a static initializer makes class initialization fail, so
            // CertValidator cannot be used for the rest of the JVM run.
            throw new RuntimeException(exc.getMessage());
        }
    }
    
    /**
     * TrustStore from which all trusted certificates are resolved
     */
    private final TrustStore trustStore;
    
    /**
     * Whether CRL checking of the target cert is enabled (disabled by default)
     */
    private boolean targetCertCrlEnabled = false;

    /**
     * Whether the Trusted List is used as primary source for certificate revocation checking
     */
    private boolean trustedListAsPrimarySource = true;
    
    public CertValidator(TrustStore trustStore) {
        
        this.trustStore = trustStore;
    }
    
    /**
     * This only affects this instance. The static validate methods build a fresh CertValidator, so
     * they always run with target cert CRL checking off and the Trusted List as the primary
     * source.
     */
    public void setTargetCertCrlEnabled(boolean enabled) {
        
        this.targetCertCrlEnabled = enabled;
    }

    /**
     * True adds the Trusted List checker before OCSP and CRL, and false adds it after them. This
     * decides whether it is tried first or only as the last failover.
     */
    public void setTrustedListAsPrimarySource(boolean trustedListAsPrimarySource) {
        this.trustedListAsPrimarySource = trustedListAsPrimarySource;
    }

    /**
     * Validate certificate path using CRLs.
     *
     * @param certPath the certificate path X509Certificates[target cert, sub ca cert,...] TrustAnchor is excluded from
     * certPath.
     * @param validationTime the time instant at which validation is performed
     * @param crls the list of CRLs. Can be <code>null</code>.
     * @return certificate path validation result
     * @throws CertValidatorException if certificate path is not valid
     * @deprecated use {@link #validateCertificatePath(CertPath, Date, List, List)}
     */
    @Deprecated
    public static CertValidatorResult validateCertPath(
        CertPath certPath,
        Date validationTime,
        Collection<X509CRL> crls)
        throws CertValidatorException {

        try {
            // convert X509CRL to CRLData:
            List<CRLData> crlStore = null;
            // A null collection leaves crlStore null. CRL checking is still switched on below, so
            // the CRL checker runs without supplied CRLs.
            if (crls != null) {

                crlStore = new ArrayList<>();
                for (X509CRL crl : crls) {
                    crlStore.add(new CRLData(crl, null));
                }
            }

            // No OCSP client is passed, so this overload checks revocation only through CRLs and
            // the Trusted List.
            return new CertValidator(TrustStore.getInstance()).validateChain(certPath, validationTime, true, crlStore, null);
            
        } catch (CertValidatorException exc) {
            // A CertValidatorException passes through unchanged so its reason code is kept.
            // Anything else becomes reason 13.
            throw exc;
        } catch (Exception exc) {
            log.warn(exc.getMessage(), exc);
            throw new CertValidatorException(exc.getMessage(), exc, 13);
        }
    }
    
    /**
     * Validate certificate path.
     * If certificate revocation is enabled then certStatus will be verified using CRLs and OCSP.
     * If both revocation methods are enabled then OCSP is the primary source and CRL is the backup source.
     * 
     * @param certPath the certificate path
     * X509Certificate[target cert, sub ca cert,...] TrustAnchor is excluded from certPath.
     * @param validationTime the time instant at which validation must be performed
     * @param crlEnabled whether CRL checking is enabled
     * @param ocspEnabled whether OCSP checking is enabled
     * @return certificate path validation result
     * @throws CertValidatorException if the validation failed
     * @deprecated use {@link #validateCertificatePath(CertPath, Date, boolean, boolean)}
     */
    @Deprecated
    public static CertValidatorResult validateCertPath(
        CertPath certPath,
        Date validationTime,
        boolean crlEnabled,
        boolean ocspEnabled)
        throws CertValidatorException {

        try {
            return new CertValidator(TrustStore.getInstance()).validateCertificatePath(certPath, validationTime, crlEnabled, ocspEnabled);
            
        } catch (CertValidatorException exc) {
            throw exc;
        } catch (Exception exc) {
            log.warn(exc.getMessage(), exc);
            throw new CertValidatorException(exc.getMessage(), exc, 13);
        }
    }
    
    /**
     * Validate certificate path.
     * If certificate revocation is enabled then certStatus will be verified using CRLs and OCSP.
     * If both revocation methods are enabled then OCSP is the primary source and CRL is the backup source.
     * 
     * @param certPath the certificate path
     * X509Certificate[target cert, sub ca cert,...] TrustAnchor is excluded from certPath.
     * @param validationTime the time instant at which validation must be performed
     * @param crlEnabled whether CRL checking is enabled
     * @param ocspEnabled whether OCSP checking is enabled
     * @return certificate path validation result
     * @throws CertValidatorException if the validation failed
     */
    public CertValidatorResult validateCertificatePath(
        CertPath certPath,
        Date validationTime,
        boolean crlEnabled,
        boolean ocspEnabled)
        throws CertValidatorException {
        
        // The false argument is the flag that validateCertStatusUsingOCSP passes as
        // useResultCache, so OCSP results are not cached here.
        OCSPClient ocspClient = ocspEnabled ? new OCSPClient(trustStore, false) : null;
        return validateChain(certPath, validationTime, crlEnabled, null, ocspClient);
    }
    
    /**
     * Validate certificate path.
     * If both revocation methods are enabled then OCSP is the primary source and CRL is the backup source.
     * 
     * @param certPath the certificate path
     * X509Certificate[target cert, sub ca cert,...]. TrustAnchor is excluded from certPath.
     * @param validationTime the time instant at which validation must be performed
     * @param crlEnabled whether CRL checking is enabled
     * @param ocspClient the OCSP client, <code>null</code> disables OCSP checking
     * @return certificate path validation result
     * @throws CertValidatorException if the validation failed
     * @deprecated use {@link #validateCertificatePath(CertPath, Date, boolean, OCSPClient)}
     */
    @Deprecated
    public static CertValidatorResult validateCertPath(
        CertPath certPath,
        Date validationTime,
        boolean crlEnabled,
        OCSPClient ocspClient)
        throws CertValidatorException {

        try {
            return new CertValidator(TrustStore.getInstance()).validateChain(certPath, validationTime, crlEnabled, null, ocspClient);
            
        } catch (CertValidatorException exc) {
            throw exc;
        } catch (Exception exc) {
            log.warn(exc.getMessage(), exc);
            throw new CertValidatorException(exc.getMessage(), exc, 13);
        }
    }
    
    /**
     * Validate certificate path.
     * If both revocation methods are enabled then OCSP is the primary source and CRL is the backup source.
     * 
     * @param certPath the certificate path
     * X509Certificate[target cert, sub ca cert,...]. TrustAnchor is excluded from certPath.
     * @param validationTime the time instant at which validation must be performed
     * @param crlEnabled whether CRL checking is enabled
     * @param ocspClient Specifies the OCSP client (together with OCSP certificate store).
     * @return certificate path validation result
     * @throws CertValidatorException if the validation failed
     */
    public CertValidatorResult validateCertificatePath(
        CertPath certPath,
        Date validationTime,
        boolean crlEnabled,
        OCSPClient ocspClient)
        throws CertValidatorException {

        try {
            return validateChain(certPath, validationTime, crlEnabled, null, ocspClient);
            
        } catch (CertValidatorException exc) {
            throw exc;
        } catch (Exception exc) {
            log.warn(exc.getMessage(), exc);
            throw new CertValidatorException(exc.getMessage(), exc, 13);
        }
    }

    /**
     * Validate certificate path.
     * If both revocation methods are enabled then OCSP is the primary source and CRL is the backup source.
     *
     * @param certPath the certificate path
     * X509Certificate[target cert, sub ca cert,...] TrustAnchor is excluded from certPath.
     * @param validationTime the time instant at which validation must be perfomed
     * @param crlData list of CRLs. Can be <code>null</code>.
     * @param ocspData list of OCSPs. Can be <code>null</code>.
     * @return certificate path validation result
     * @throws CertValidatorException if the vlaidation failed
     */
    public CertValidatorResult validateCertificatePath(
        CertPath certPath,
        Date validationTime,
        List<byte[]> crlData,
        List<byte[]> ocspData)
        throws CertValidatorException {

        return validateCertificatePath(certPath, validationTime, crlData, ocspData, false);
    }
    
    /**
     * Validate certificate path.
     * If both revocation methods are enabled then OCSP is the primary source and CRL is the backup source.
     *
     * @param certPath the certificate path
     * X509Certificate[target cert, sub ca cert,...] TrustAnchor is excluded from certPath.
     * @param validationTime the time instant at which validation must be perfomed
     * @param crlData list of CRLs. Can be <code>null</code>.
     * @param ocspData list of OCSPs. Can be <code>null</code>.
     * @param onlineFallback whether online fallback should be enabled
     *        e.g if OCSP is unavailable online OCSP responder should be queried
     * @return certificate path validation result
     * @throws CertValidatorException if the vlaidation failed
     */
    public CertValidatorResult validateCertificatePath(
        CertPath certPath,
        Date validationTime,
        List<byte[]> crlData,
        List<byte[]> ocspData,
        boolean onlineFallback)
        throws CertValidatorException {

        // All data is parsed up front. One malformed OCSP response or CRL aborts the whole call
        // with reason 13 before any path checking starts.
        OCSPClient ocspClient = null;
        List<CRLData> crlStore = null;
        try {
            // convert byte[] to OCSPResp and CRLData:
            List<OCSPResp> ocspStore = null;
            if (ocspData != null) {

                ocspStore = new ArrayList<>();
                for (byte[] ocsp : ocspData) {
                    ocspStore.add(new OCSPResp(ocsp));
                }
            }
            
            // An empty ocspData list still gives a non-null store, so an OCSP checker is added
            // even with no stored responses. With onlineFallback and no data, the client gets a
            // null store.
            if (ocspStore != null || onlineFallback) {
                ocspClient = new OCSPClient(trustStore, false, ocspStore);
            }

            if (crlData != null) {

                crlStore = new ArrayList<>();
                for (byte[] crl : crlData) {
                    crlStore.add(new CRLData(
                        CRLManager.parseCRL(new ByteArrayInputStream(crl)), null));
                }
            }
        } catch (Exception exc) {
            log.warn(exc.getMessage(), exc);
            throw new CertValidatorException(exc.getMessage(), exc, 13);
        }
        
        // CRL checking is on whenever a CRL list is supplied, even an empty one, or when
        // onlineFallback is set. With onlineFallback and no CRLs, the CRL checker gets a null
        // list.
        return validateChain(certPath, validationTime,
            crlStore != null || onlineFallback, crlStore, ocspClient);
    }
    
    /**
     * Builds the PKIX parameters, adds the checkers in failover order and runs the PKIX validator.
     * A checker added later is only reached through FailoverChecker when an earlier one fails for
     * a certificate. Every failure leaves as a CertValidatorException.
     */
    private CertValidatorResult validateChain(
        CertPath certPath,
        Date validationTime,
        boolean crlEnabled,
        List<CRLData> crlStore,
        OCSPClient ocspClient)
        throws CertValidatorException {

        log.debug("validateCertPath: validationDate: " + validationTime);
        log.debug(">>> BEGIN");

        try {
            try {
                // Create PKIXParameters with trustAnchor set(validation configuration):
                ValidationParams pkixParams = new ValidationParams(trustStore.findTrustAnchors(certPath));
                pkixParams.setDate(validationTime);
                // Without this, the provider would also run its own revocation checking alongside
                // the checkers added below.
                pkixParams.setRevocationEnabled(false); // handle revocation manually
                // ChainSanityChecker is added first, so it sees each certificate before any
                // revocation checker does.
                pkixParams.addCertPathChecker(new ChainSanityChecker());

                // Add Trusted List checker if enabled:
                TrustedListChecker trustedListChecker = null;
                // The Trusted List checker is only created when some revocation source is on. With
                // both CRL and OCSP off, no revocation check of any kind runs.
                final boolean checkRevocation = crlEnabled || ocspClient != null;
                if (checkRevocation && trustStore.useTrustedList()) {
                    trustedListChecker = new TrustedListChecker(trustStore, certPath, pkixParams);
                }

                // Add Trusted List checker as primary source if enabled:
                if (trustedListChecker != null && trustedListAsPrimarySource) {
                    // Either this line or the fallback branch below adds the checker, never both.
                    // FailoverChecker.indexOfSelf relies on the list holding one checker per
                    // class.
                    pkixParams.addCertPathChecker(trustedListChecker);
                }

                // Add OCSP checker if enabled:
                OcspChecker ocspChecker = null;
                if (ocspClient != null) {
                    ocspChecker = new OcspChecker(certPath, pkixParams, ocspClient);
                    pkixParams.addCertPathChecker(ocspChecker);
                }

                // Add CRL checker if enabled:
                CrlChecker crlChecker = null;
                if (crlEnabled) {
                    crlChecker = new CrlChecker(trustStore, certPath, pkixParams, crlStore, targetCertCrlEnabled);
                    pkixParams.addCertPathChecker(crlChecker);
                }

                // Add Trusted List checker as a fallback if enabled:
                if (trustedListChecker != null && !trustedListAsPrimarySource) {
                    pkixParams.addCertPathChecker(trustedListChecker);
                }

                // Validate certpath (the added checkers are called by java api):
                CertPathValidator certPathValidator =
                    CertPathValidator.getInstance("PKIX", "BC");

                // Failures thrown by the checkers arrive here as CertPathValidatorException and
                // are mapped by toValidatorException.
                PKIXCertPathValidatorResult pkixResult = (PKIXCertPathValidatorResult)
                    certPathValidator.validate(
                        certPath,       // certPath
                        pkixParams);    // pkixParameters

                // Create and return certpathvalidation result:
                CertValidatorResult result = new CertValidatorResult(certPath, validationTime);
                result.trustAnchorCert = pkixResult.getTrustAnchor().getTrustedCert();
                // Result lists are attached only when a checker recorded entries. Otherwise those
                // fields keep CertValidatorResult's own defaults.
                if (crlChecker != null && !crlChecker.crlResults.isEmpty())
                    result.crlResults = crlChecker.crlResults;

                if (ocspChecker != null && !ocspChecker.ocspResults.isEmpty())
                    result.ocspResults = ocspChecker.ocspResults;

                return result;

            } catch (CertPathValidatorException exc) {

                log.warn(exc.getMessage(), exc);
                throw toValidatorException(exc);

            } catch (Exception exc) {
                log.warn(exc.getMessage(), exc);
                throw new CertValidatorException(exc.getMessage(), exc, 13);
            }

        } finally {
            log.debug("<<< END");
        }
    }
    
    /**
     * Maps a PKIX failure to a CertValidatorException. The exception's index picks the certificate
     * the failure refers to; an index of -1 or one out of range leaves it null. The cause chain is
     * searched from the outermost cause, and the first match wins.
     */
    private CertValidatorException toValidatorException(CertPathValidatorException exc) {
        
        // find validated certificate:
        X509Certificate certificate = null;
        CertPath certPath = exc.getCertPath();
        if (certPath != null && exc.getIndex() >= 0 && exc.getIndex() < certPath.getCertificates().size())
            certificate = (X509Certificate)certPath.getCertificates().get(exc.getIndex());

        // try to determine reason:
        for (Throwable cause = exc.getCause(); cause != null; cause = cause.getCause()) {

            // A checker's own exception is returned as it is, keeping its reason code. Only a
            // missing certificate is filled in.
            if (cause instanceof CertValidatorException)
            {
                CertValidatorException cve = (CertValidatorException)cause;
                if (cve.getCertificate() == null)
                    cve.setCertificate(certificate);
                return cve;
            }
            else if (cause instanceof CertificateExpiredException)
            {
                // The certificate's notAfter is reported as the event time. checkValidity reports
                // the same value for reason 14.
                Date notAfter = certificate != null ? certificate.getNotAfter() : null;
                return new CertValidatorException(cause.getMessage(), cause,
                    14, certificate, notAfter, null);
            }
            else if (cause instanceof CertificateNotYetValidException)
            {
                // Likewise, notBefore is reported as the event time for reason 15.
                Date notBefore = certificate != null ? certificate.getNotBefore() : null;
                return new CertValidatorException(cause.getMessage(), cause,
                    15, certificate, notBefore, null);
            }

        }
        
        // No cause was recognised, so the general reason 13 is used.
        return new CertValidatorException(exc.getMessage(), exc, 13);
    }

    /**
     * Validate using OCSP. Specified responderURL is used to query the OCSP
     * together with the specified serial number and issuer subject name.
     *
     * @param serialNumber certificate serial number
     * @param issuerSubject issuer subject name
     * @param validationTime the time instant at which validation must be performed
     * @param responderURL OCSP responders URL
     * @return the single OCSP response
     * @throws CertValidatorException if the cert is revoked or the status is unknown or an exc occures.
     */
    public static CertValidatorResult.OCSPResult validateCertStatusUsingOCSP(
        BigInteger serialNumber,
        String issuerSubject,
        String issuerSubjectKeyIdentifier,
        Date validationTime,
        String responderURL)
        throws CertValidatorException {

        try {

            // get issuer certificate:
            TrustStore trustStore = TrustStore.getInstance();
            // The issuer is looked up only in the trust store, by subject name and key identifier.
            // A missing issuer ends as reason 13 through the catch below.
            X509Certificate issuerCert = trustStore.findTrustedCertificate(issuerSubject, issuerSubjectKeyIdentifier);
            if (issuerCert == null)
                throw new RuntimeException("Could not find certificate for subject: " + issuerSubject);

            // create ocspClient and checker:
            OCSPClient ocspClient = new OCSPClient(trustStore, false);
            // This checker is built without a cert path or parameters, for a single status query.
            OcspChecker ocspCertPathChecker = new OcspChecker(ocspClient);

            // query status:
            return ocspCertPathChecker.queryStatus(serialNumber, issuerCert, validationTime, responderURL);

        } catch (CertValidatorException exc) {
            throw exc;
        } catch (Exception exc) {
            log.warn(exc.getMessage(), exc);
            throw new CertValidatorException(exc.getMessage(), exc, 13);
        }
    }

    /**
     * Validate cert status using OCSP.
     * 
     * @param cert to validate
     * @param validationTime the time instant at which validation must be performed
     * @return status info
     * @throws CertValidatorException if certificate status is invalid or processing failed
     */
    public static CertValidatorResult.OCSPResult validateCertStatusUsingOCSP(
        X509Certificate cert, Date validationTime)
        throws CertValidatorException {

        return validateCertStatusUsingOCSP(cert, validationTime, false);
    }
    
    /**
     * Validate cert status using OCSP.
     * 
     * @param cert to validate
     * @param validationTime the time instant at which validation must be performed
     * @param useResultCache whether cache should be enabled
     * @return status info
     * @throws CertValidatorException if certificate status is invalid or processing failed
     */
    public static CertValidatorResult.OCSPResult validateCertStatusUsingOCSP(
        X509Certificate cert,
        Date validationTime,
        boolean useResultCache)
        throws CertValidatorException {

        try {
            TrustStore trustStore = TrustStore.getInstance();
            OCSPClient ocspClient = new OCSPClient(trustStore, useResultCache);
            return CertValidator.validateCertStatusUsingOCSP(
                    cert, validationTime, ocspClient);

        } catch (CertValidatorException exc) {
            throw exc;
        } catch (Exception exc) {
            log.warn(exc.getMessage(), exc);
            throw new CertValidatorException(exc.getMessage(), exc, 13);
        }
    }

    /**
     * Validate cert status using OCSP.
     * 
     * @param cert to validate
     * @param validationTime the time instant at which validation must be performed
     * @param ocspClient the OCSP client to use
     * @return status info
     * @throws CertValidatorException if certificate status is invalid or processing failed
     */
    public static CertValidatorResult.OCSPResult validateCertStatusUsingOCSP(
        X509Certificate cert, Date validationTime, OCSPClient ocspClient)
        throws CertValidatorException {

        try {
            TrustStore trustStore = ocspClient.getTrustStore();
            // A null ocspClient throws here and ends as reason 13.
            X509Certificate issuerCert = trustStore.findCertificateCA(cert);

            OcspChecker ocspCertPathChecker = new OcspChecker(ocspClient);
            return ocspCertPathChecker.checkStatus(cert, issuerCert, validationTime);

        } catch (CertValidatorException exc) {
            throw exc;
        } catch (Exception exc) {
            log.warn(exc.getMessage(), exc);
            throw new CertValidatorException(exc.getMessage(), exc, 13);
        }
    }
    
    /**
     * Validate certificates using OCSP. Specified responderURL is used to query the OCSP
     * together with the specified map of serial numbers and issuers.
     *
     * @param certificateMap map of serial numbers and issuers
     * @param responderURL OCSP responders URL
     * @return the OCSP response
     * @throws CertValidatorException if the cert is revoked or the status is unknown or an exc occures.
     */
    public static CertValidatorResult.OCSPResult getOCSPResult(
        LinkedHashMap<BigInteger, X509Certificate> certificateMap,
        String responderURL)
    throws CertValidatorException {

        try {

            // create ocspClient:
            OCSPClient ocspClient = new OCSPClient(TrustStore.getInstance(), false);

            // get result:
            return ocspClient.getOCSPResult(certificateMap, responderURL, null);

        } catch (CertValidatorException exc) {
            throw exc;
        } catch (Exception exc) {
            log.warn(exc.getMessage(), exc);
            throw new CertValidatorException(exc.getMessage(), exc, 13);
        }
    }

    /**
     * Validate cert status using CRL.
     * 
     * @param cert to validate
     * @param validationTime the time instant at which validation must be performed
     * @return CRLResult
     * @throws CertValidatorException if certificate is revoked or processing failed
     */
    public CertValidatorResult.CRLResult validateCertStatusUsingCRL(
        X509Certificate cert,
        Date validationTime)
        throws CertValidatorException {

        try {
            X509Certificate issuerCert = trustStore.findCertificateCA(cert);

            // No path, parameters or CRL list are given. Only this certificate and its issuer are
            // checked, still honouring targetCertCrlEnabled.
            CrlChecker crlCertPathChecker = new CrlChecker(
                    trustStore, null, null, null, targetCertCrlEnabled);

            return crlCertPathChecker.checkRevocation(cert, issuerCert, validationTime);

        } catch (CertValidatorException exc) {            
            throw exc;
        } catch (Exception exc) {
            log.warn(exc.getMessage(), exc);
            throw new CertValidatorException(exc.getMessage(), exc, 13);
        }
    }

    /**
     * Read X509Certificate from bytes[].
     * Use java api to read the certificate. If exception occures then use BCProvider...
     * 
     * @param data containing encoded X509Certificate
     * @return X509Certificate
     * @throws CertificateException 
     */
    public static X509Certificate parse(byte[] data)
        throws CertificateException {
        
        // The JDK's default X.509 factory is tried first. Any failure, including a null array, is
        // logged and retried with the BouncyCastle provider. Only the second failure reaches the
        // caller, as a CertificateException.
        try {
            // Read certificate using java api:
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(data));

        } catch (Exception exc) {

            // If reading failed in java api then switch to bc api:
            log.warn(exc.getMessage(), exc);
            return parseWithBouncyCastleProvider(data);
        }
    }

    /**
     * Read X509Certificate from bytes[].
     * Call java api with the BC provider to read the certificate.
     * 
     * @param data containing encoded X509Certificate
     * @return X509Certificate
     * @throws CertificateException 
     */
    public static X509Certificate parseWithBouncyCastleProvider(byte[] data)
        throws CertificateException {

        try {
            // Read certificate using java api:
            CertificateFactory factory = CertificateFactory.getInstance(
                    "X.509", "BC");
            return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(data));

        } catch (Exception exc) {
            log.warn(exc.getMessage(), exc);
            throw new CertificateException(exc.getMessage(), exc);
        }
    }

    /**
     * Checks that the certificate is valid at the given time.
     * 
     * @param cert
     * @param validationTime
     * @throws CertValidatorException if certificate expired or not yet valid
     */
    public static void checkValidity(X509Certificate cert, Date validationTime)
            throws CertValidatorException {

        // Check if cert is not yet valid:
        if (validationTime.compareTo(cert.getNotBefore()) < 0)
            throw new CertValidatorException("not before",
                15, cert, cert.getNotBefore(), null);

        // Check if cert is expired:
        if (validationTime.compareTo(cert.getNotAfter()) > 0)
            throw new CertValidatorException("not after",
                14, cert, cert.getNotAfter(), null);
    }
}
