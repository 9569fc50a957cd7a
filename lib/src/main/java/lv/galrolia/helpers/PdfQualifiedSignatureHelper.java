package lv.galrolia.helpers;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CRLException;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import lv.pasts.eme.cert.CRLData;
import lv.pasts.eme.cert.CertValidator;
import lv.pasts.eme.cert.CertValidatorException;
import lv.pasts.eme.cert.CertValidatorResult;
import lv.pasts.eme.cert.TrustStore;
import lv.pasts.eme.cert.TrustedCertificate;
import lv.pasts.eme.tsp.TSPException;
import lv.pasts.eme.tsp.TimeStamp;
import lv.pasts.eme.util.X509CertificateInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PdfQualifiedSignatureHelper {
    private static final Logger logger = LogManager.getLogger(PdfQualifiedSignatureHelper.class);

    /**
     * Revocation data modes. Both public constructors pass REVOCATIONDATA_ANY.
     */
    public static final int REVOCATIONDATA_ANY = 0;
    public static final int REVOCATIONDATA_CRL = 1;
    public static final int REVOCATIONDATA_OCSP = 2;

    private RevocationDataStore revocationStore;
    private List<X509Certificate> certificates;    // Certificate list for digital signature

    int requiredRevocationData = REVOCATIONDATA_ANY;

    /**
     * Constructor
     *
     * @param certificate Signer certificate
     * @param timestamp   Timestamp
     * @throws KeyStoreException         if there is a problem with keystore
     * @throws CertificateException      if there is a problem with certificate
     * @throws NoSuchAlgorithmException  if there is a problem with algorithm
     * @throws CertValidatorException    if there is a problem during certificate validation
     * @throws TSPException              if there is a problem with TSP
     */
    public PdfQualifiedSignatureHelper(X509Certificate certificate, TimeStamp timestamp)
            throws KeyStoreException, CertificateException, NoSuchAlgorithmException, CertValidatorException, TSPException {
        this(certificate, timestamp, false);
    }

    /**
     * Constructor
     *
     * @param certificate     Signer certificate
     * @param timestamp       Timestamp
     * @param useTrustedList  Use trusted list
     * @throws KeyStoreException         if there is a problem with keystore
     * @throws CertificateException      if there is a problem with certificate
     * @throws NoSuchAlgorithmException  if there is a problem with algorithm
     * @throws CertValidatorException    if there is a problem during certificate validation
     * @throws TSPException              if there is a problem with TSP
     */
    public PdfQualifiedSignatureHelper(X509Certificate certificate, TimeStamp timestamp, boolean useTrustedList)
            throws KeyStoreException, CertificateException, NoSuchAlgorithmException, CertValidatorException, TSPException {
        this(certificate, timestamp, useTrustedList, REVOCATIONDATA_ANY);
    }

    /**
     * Constructor
     *
     * @param certificate             Signer certificate
     * @param timestamp               Timestamp
     * @param useTrustedList          Use trusted list
     * @param requiredRevocationData  Validation data preference (OCSP or CRL)
     * @throws KeyStoreException         if there is a problem with keystore
     * @throws CertificateException      if there is a problem with certificate
     * @throws NoSuchAlgorithmException  if there is a problem with algorithm
     * @throws CertValidatorException    if there is a problem during certificate validation
     * @throws TSPException              if there is a problem with TSP
     */
    private PdfQualifiedSignatureHelper(X509Certificate certificate, TimeStamp timestamp, boolean useTrustedList, int requiredRevocationData)
        throws KeyStoreException, CertificateException, NoSuchAlgorithmException, CertValidatorException, TSPException {
        // The signer is passed to the store's constructor, and the signer is also the first entry
        // of the certificate list.
        this.revocationStore = new RevocationDataStore(certificate);
        this.requiredRevocationData = requiredRevocationData;

        this.certificates = new ArrayList<X509Certificate>();
        this.certificates.add(certificate);

        TrustStore trustStore = TrustStore.getInstance(useTrustedList);
        Date validationDate = null;

        if (timestamp != null) {
            validationDate = timestamp.getGenTime();    // Use TSP time
            // The TSA certificate is checked at the timestamp's generation time, with CRL checking
            // of the target enabled.
            this.certificates.add(timestamp.getSigningCertificate());
            this.checkCertificate(trustStore, timestamp.getSigningCertificate(), validationDate, true, false);
        } else {
            validationDate = new Date();                // Use system time
        }

        // The signer is checked at the same date as the TSA certificate, with target CRL disabled
        // unless CRL mode forces it on.
        this.checkCertificate(trustStore, certificate, validationDate, false, false);

        // We must repeat if certificate list has grown
        int n = 0;
        List<X509Certificate>  unverifiedSigners = null;

        // The list is recomputed on every pass because each checkCertificate call can add new
        // store entries, such as path certificates and OCSP responders, which then need their own
        // revocation data.
        while ((unverifiedSigners = this.revocationStore.getUnverifiedCertificates()).size() > 0) {
            n += 1;
            logger.debug("unverifiedSigners " + n + ", count = " + unverifiedSigners.size());

            for (X509Certificate unverifiedCert : unverifiedSigners) {
                logger.debug("unverifiedCert: " + unverifiedCert.getSubjectX500Principal().getName()
                        + " signers.hasRevocationData(certificate): "+ this.revocationStore.hasRevocationData(unverifiedCert));
                this.checkCertificate(trustStore, unverifiedCert, validationDate, true, false);
            }
        }

        // The signer's full path is appended after validation, so getCertificates leaves these
        // certificates out of the extra certificates it returns.
        CertPath certPath = this.buildCertPath(trustStore, certificate);
        for (Certificate pathCert : certPath.getCertificates()) {
            this.certificates.add((X509Certificate)pathCert);
        }
    }

    private void checkCertificate(TrustStore trustStore, X509Certificate certificate, Date validationDate, boolean targetCertCrlEnabled, boolean crlCheckOnly)
        throws KeyStoreException, CertificateException, CertValidatorException
    {
        // A certificate backed by trusted list services is only checked for validity at the
        // validation date. No path or revocation data is collected for it.
        if (trustStore.useTrustedList()) {
            TrustedCertificate trustedCertificate = trustStore.getTrustedCertificate(certificate);
            if (trustedCertificate != null && trustedCertificate.hasTrustedListServices()) {
                logger.debug("TrustedList certificate: " + certificate.getSubjectX500Principal());
                trustedCertificate.checkValidity(validationDate);
                return;
            }
        }

        // If certificate must have CRL validation data
        if (requiredRevocationData == REVOCATIONDATA_CRL) {
            crlCheckOnly = true;
            targetCertCrlEnabled = true;
        }
        if (requiredRevocationData == REVOCATIONDATA_OCSP) {
            crlCheckOnly = false;
            targetCertCrlEnabled = false;
        }

        CertPath certPath = this.buildCertPath(trustStore, certificate);
        // Every path certificate gets a store entry before the lookup below. hasRevocationData
        // returns false for certificates that are not in the store, and addOcspResult expects
        // entries for path certificates.
        this.revocationStore.addCertPath(certPath);
        // Validation is skipped when the certificate is already validated, including when a
        // sibling's CRL was copied to it during this check.
        if (!this.revocationStore.hasRevocationData(certificate)) {
            CertValidator certValidator = new CertValidator(trustStore);
            certValidator.setTargetCertCrlEnabled(targetCertCrlEnabled);

            List<CertValidatorResult.CRLResult> crlResultList = null;
            List<CertValidatorResult.OCSPResult> ocspResultList = null;

            if (!crlCheckOnly) {
                CertValidatorResult certValidatorResult = certValidator.validateCertificatePath(certPath, validationDate, true, true);
                crlResultList = certValidatorResult.getCRLResultList();
                ocspResultList = certValidatorResult.getOCSPResultList();
            } else {
                CertValidatorResult.CRLResult crlResult = certValidator.validateCertStatusUsingCRL(certificate, validationDate);
                // The single CRL result is wrapped so the storing loop below handles both
                // branches. The OCSP list stays null in CRL-only mode.
                crlResultList = Collections.singletonList(crlResult);
            }

            // Store OCSPs / CRLs
            if (crlResultList != null) {
                for (CertValidatorResult.CRLResult crlResult : crlResultList) {
                    // addCrlResult copies this CRL result to every stored non-root certificate
                    // issued by the same CA, not just the checked one.
                    this.revocationStore.addCrlResult(crlResult.getCertificate(), crlResult);
                }
            }

            if (ocspResultList != null) {
                for (CertValidatorResult.OCSPResult ocspResult : ocspResultList) {
                    this.revocationStore.addOcspResult(ocspResult, certPath);

                    // Find responderCertificate
                    X509Certificate responderCertificate = (X509Certificate)ocspResult.getResponderCertPath().getCertificates().get(0);

                    // Add ocsp-responder cert
                    // Only included certs goes to certificate list, otherwise where could be duplicates
                    if (ocspResult.isResponderCertIncludedInResponse()) {
                        this.certificates.add(responderCertificate);
                    }

                    // The responder is always stored, even when it is not added to the certificate
                    // list, so its own revocation status is tracked and reported.
                    this.revocationStore.addCertificate(responderCertificate);
                    // The responder certificate is checked only when it lacks the OCSP no-check
                    // extension, because entries with that extension already count as
                    // self-trusted. The check uses the OCSP response date rather than the signing
                    // time. It asks for CRL-only checking so the responder is not validated
                    // through OCSP, unless REVOCATIONDATA_OCSP overrides that below.
                    if (responderCertificate.getExtensionValue(RevocationDataStore.RevocationEntry.OCSP_NO_CHECK_OID) == null) {
                        // Recursive call here
                        this.checkCertificate(trustStore, responderCertificate, ocspResult.getResponseDate(), true, true);
                    }
                }
            }
        }
    }

    private CertPath buildCertPath(TrustStore trustStore, X509Certificate certificate) throws KeyStoreException, CertificateException {
        boolean addTrustAnchor = true;
        if (trustStore.useTrustedList()) {
            // With the trusted list in use, the trust anchor is placed in the path only if it is
            // not itself a trusted-list service certificate.
            TrustAnchor trustAnchor = trustStore.findTrustAnchor(Collections.singletonList(certificate));
            TrustedCertificate trustAnchorCert = trustStore.getTrustedCertificate(trustAnchor.getTrustedCert());
            // Only add trust anchor outside of Trusted List
            addTrustAnchor = (trustAnchorCert == null || !trustAnchorCert.hasTrustedListServices());
        }

        logger.debug("processCertificate: " + certificate.getSubjectX500Principal());
        return trustStore.generateCertificatePath(certificate, addTrustAnchor);
    }

    /**
     * Get certificates
     *
     * @return Certificate list
     * @throws CertificateEncodingException if there is a problem with encoding
     */
    public List<byte[]> getCertificates() throws CertificateEncodingException {
        // Returns only stored certificates that are not already in the certificate list, meaning
        // the extra certificates needed for validation. The contains check relies on
        // X509Certificate.equals, which compares encoded forms.
        ArrayList<byte[]> certs = new ArrayList<>();
        for (X509Certificate cert : this.revocationStore.getCertificates()) {
            if (this.certificates.contains(cert) == false) {
                certs.add(cert.getEncoded());
            }
        }

        return certs;
    }

    /**
     * Get CRLs
     *
     * @return List of CRLs
     * @throws KeyStoreException if there is a problem with keystore
     * @throws CRLException      if there is a problem with CRL
     */
    public List<byte[]> getCRLs() throws KeyStoreException, CRLException {
        return this.revocationStore.getCrls();
    }

    /**
     * Get OCSPs
     *
     * @return OCSP list
     * @throws KeyStoreException if there is a problem with keystore
     * @throws CRLException      if there is a problem with CRL
     */
    public List<byte[]> getOCSPs() throws KeyStoreException, CRLException {
        return this.revocationStore.getOcspResponses();
    }

    /**
     * Draw certificate hierarchy
     *
     * @throws KeyStoreException if there is a problem with keystore
     */
    public void drawCertificateHierarchy() throws KeyStoreException {
        this.revocationStore.drawHierarchy();
    }

    /**
     * Class responsible for storing revocation data (OCSPs, CRLs)
     */
    static class RevocationDataStore {
        /**
         * Keyed by certificate, so adding the same certificate twice keeps the first entry and its
         * revocation data.
         */
        private HashMap<X509Certificate, RevocationEntry> entries;
        private X509Certificate signer;

        /**
         * Constructor
         *
         * @param signer Signer certificate
         */
        RevocationDataStore(X509Certificate signer) {
            this.entries = new HashMap<>();
            this.signer = signer;
        }

        /**
         * Get stored certificates
         *
         * @return Certificates
         * @throws CertificateEncodingException if there is a problem with certificate
         */
        public ArrayList<X509Certificate> getCertificates() throws CertificateEncodingException {
            ArrayList<X509Certificate> certs = new ArrayList<>();

            for (X509Certificate cert : this.entries.keySet()) {
                certs.add(cert);
            }

            return certs;
        }

        /**
         * Get OCSP responses
         *
         * @return OCSP responses
         */
        public ArrayList<byte[]> getOcspResponses() {
            ArrayList<byte[]> ocsps = new ArrayList<byte[]>();

            for(RevocationEntry revocationData : this.entries.values()) {
                if (revocationData.ocspResult != null) {
                    ocsps.add(revocationData.ocspResult.getResponse());
                }
            }

            return ocsps;
        }

        /**
         * Get CRLs
         *
         * @return CRLs
         * @throws KeyStoreException if there is a problem with keystore
         * @throws CRLException      if there is a problem with CRL
         */
        public ArrayList<byte[]> getCrls() throws KeyStoreException, CRLException {
            ArrayList<byte[]> crlList =  new ArrayList<byte[]>();
            ArrayList<X509Certificate> processedCerts = new ArrayList<>();

            for (RevocationEntry revocationData : this.entries.values()) {
                if (revocationData.crlResult != null) {
                    // One CRL result is shared by every certificate from the same CA. After it is
                    // emitted once, those certificates are marked so the same CRL is not written
                    // again.
                    if (!processedCerts.contains(revocationData.certificate)) {
                        crlList.addAll(this.encodeCrls(revocationData.crlResult));

                        // Find & add all issued certs that this CRL must cover:
                        processedCerts.addAll(this.findIssuedCertificates(revocationData.certificate));
                    }
                }
            }

            return crlList;
        }

        private List<byte[]> encodeCrls(CertValidatorResult.CRLResult crlResult) throws CRLException {
            List<byte[]> byteList = new ArrayList<>();
            List<CRLData> crlDataList = crlResult.getCRLList();
            if (crlDataList.size() > 0) {
                for (CRLData crlData : crlDataList) {
                    byteList.add(crlData.getCRL().getEncoded());
                }
            }

            return byteList;
        }

        List<X509Certificate> findIssuedCertificates(X509Certificate certificate) throws KeyStoreException {
            ArrayList<X509Certificate> list = new ArrayList<X509Certificate>();

            // The temporary store holds only certificates already collected, so the issuer is
            // found only if it is among them.
            KeyStore certStore = TrustStore.loadStore(new ArrayList<X509Certificate>(this.entries.keySet()));
            TrustStore trustStore = TrustStore.getInstance(certStore);
            X509Certificate issuer = trustStore.findCertificateCA(certificate);

            for (X509Certificate cert : this.entries.keySet()) {
                if (TrustStore.isCertIssuedByCA(cert, issuer)) {
                    list.add(cert);
                }
            }

            return list;
        }

        /**
         * Add certificate path to store
         *
         * @param certPath CertificatePath
         */
        public void addCertPath(CertPath certPath) {
            for (Certificate certificate : certPath.getCertificates()) {
                this.addCertificate(certificate);
            }
        }

        /**
         * Add certificate to store
         *
         * @param certificate Certificate
         */
        public void addCertificate(Certificate certificate) {
            if (!this.entries.containsKey(certificate)) {
                this.entries.put((X509Certificate)certificate, new RevocationEntry((X509Certificate)certificate));
            }
        }

        /**
         * Add CRL result to store
         *
         * @param certificate Certificate
         * @param crlResult   CRL result
         */
        public void addCrlResult(X509Certificate certificate, CertValidatorResult.CRLResult crlResult) throws KeyStoreException {
            // Propagate CRL to all certificates issued by the certificate's CA
            KeyStore certStore = TrustStore.loadStore(new ArrayList<X509Certificate>(this.entries.keySet()));
            TrustStore trustStore = TrustStore.getInstance(certStore);
            X509Certificate issuer = trustStore.findCertificateCA(certificate);

            for (X509Certificate cert : this.entries.keySet()) {
                if (TrustStore.isCertIssuedByCA(cert, issuer)) {
                    if (!trustStore.isTrustedRootCertificate(cert)) {
                        this.entries.get(cert).setCrlResult(crlResult);
                    }
                }
            }
        }

        /**
         * Add OCSP result to store
         *
         * @param ocspResult  OCSP result
         * @param certPath CertificatePath
         */
        public void addOcspResult(CertValidatorResult.OCSPResult ocspResult, CertPath certPath) {
            // Each serial in the response is matched to a certificate in certPath by serial
            // number, and the last match wins.
            for (BigInteger serial : ocspResult.getCertificateMap().keySet()) {
                X509Certificate certificate = null;

                for (Certificate pathCert : certPath.getCertificates()) {
                    if (serial.equals(((X509Certificate)pathCert).getSerialNumber()))  {
                        certificate = (X509Certificate)pathCert;
                    }
                }

                logger.debug("addOCSPs cert: " + certificate.getSubjectDN().getName());
                this.entries.get(certificate).setOcspResult(ocspResult);
            }
        }

        /**
         * Get unverified certificates
         *
         * @return Certificate list
         */
        public List<X509Certificate> getUnverifiedCertificates() {
            ArrayList<X509Certificate> list = new ArrayList<>();

            for (X509Certificate cert : this.entries.keySet()) {
                logger.debug(this.entries.get(cert));
                if (this.entries.get(cert).isValidated() == false) {
                    list.add(cert);
                }
            }

            return list;
        }

        /**
         * Check if certificate has revocation data
         *
         * @param certificate Certificate to check
         * @return True if has revoke data
         */
        public boolean hasRevocationData(X509Certificate certificate) throws KeyStoreException {
            logger.debug("hasRevocationData: " + certificate.getSubjectX500Principal());
            RevocationEntry revocationData = this.entries.get(certificate);

            if (revocationData != null) {
                // An entry without its own CRL first borrows one from a sibling with the same
                // issuer. A certificate can therefore count as validated without a lookup of its
                // own.
                if (revocationData.crlResult == null) {
                    propagateCrlResult(certificate);
                }

                return revocationData.isValidated();
            }

            return false;
        }

        private void propagateCrlResult(X509Certificate certificate) throws KeyStoreException {
            KeyStore certStore = TrustStore.loadStore(new ArrayList<X509Certificate>(this.entries.keySet()));
            TrustStore trustStore = TrustStore.getInstance(certStore);
            X509Certificate issuer = trustStore.findCertificateCA(certificate);
            CertValidatorResult.CRLResult crlResult = null;

            // The first non-root sibling holding a CRL supplies it. It is then copied to every
            // non-root sibling, including the queried certificate.
            for (X509Certificate cert : this.entries.keySet()) {
                if (TrustStore.isCertIssuedByCA(cert, issuer)) {
                    if (trustStore.isTrustedRootCertificate(cert)) {
                        continue;
                    }

                    crlResult = this.entries.get(cert).crlResult;
                    if (crlResult != null) {
                        break;
                    }
                }
            }

            if (crlResult != null) {
                for (X509Certificate cert : this.entries.keySet()) {
                    if (TrustStore.isCertIssuedByCA(cert, issuer)) {
                        if (!trustStore.isTrustedRootCertificate(cert)) {
                            this.entries.get(cert).crlResult = crlResult;
                        }
                    }
                }
            }
        }

        /**
         * Draw hierarchy tree
         *
         * @throws KeyStoreException if there is a problem with keystore
         */
        void drawHierarchy() throws KeyStoreException {
            KeyStore certStore = TrustStore.loadStore(new ArrayList<X509Certificate>(this.entries.keySet()));
            TrustStore trustStore = TrustStore.getInstance(certStore);
            ArrayList<X509Certificate> roots = new ArrayList<>();

            // Roots are taken only from the stored certificates. The hierarchy shows only chains
            // whose root was collected.
            for (X509Certificate cert : this.entries.keySet()) {
                if (roots.contains(cert) == false) {
                    if (trustStore.isTrustedRootCertificate(cert)) {
                        roots.add(cert);
                    }
                }
            }

            for (X509Certificate cert : roots) {
                CertificateTreeNode node = this.buildHierarchyNode(cert);
                logger.debug(node.renderTree());
            }
        }

        CertificateTreeNode buildHierarchyNode(X509Certificate issuer) {
            ArrayList<CertificateTreeNode> children = new ArrayList<>();

            for (X509Certificate cert : this.entries.keySet()) {
                // The issuer is excluded from its own children because a self-signed root counts
                // as issued by itself, which would otherwise recurse without end.
                if (TrustStore.isCertIssuedByCA(cert, issuer) && !cert.equals(issuer)) {
                    children.add(this.buildHierarchyNode(cert));
                }
            }

            // Evidence type can be null, for example for an entry with no data, and is then
            // printed as "null".
            String evidenceType = this.entries.get(issuer).getEvidenceType();
            return new CertificateTreeNode(
                X509CertificateInfo.getCommonName(issuer.getSubjectX500Principal()) + " : " + evidenceType,
                children
            );
        }

        static class CertificateTreeNode {
            /**
             * The name is the certificate's common name followed by its evidence type.
             */
            final String name;
            final List<CertificateTreeNode> children;

            public CertificateTreeNode(String name, List<CertificateTreeNode> children) {
                this.name = name;
                this.children = children;
            }

            public String renderTree() {
                StringWriter sw = new StringWriter();
                this.writeTree(new PrintWriter(sw), "", true, true);
                return sw.toString();
            }

            private void writeTree(PrintWriter writer, String prefix, boolean isTail, boolean isRoot) {
                if (isRoot) {
                    writer.println();
                    writer.println(this.name);
                } else {
                    writer.println(prefix + (isTail ? "└── " : "├── ") + this.name);
                }
                // Every child except the last is drawn with a "├── " branch, and the last with
                // "└── ". Under a non-tail node the prefix grows by "│   " so the vertical line
                // continues. For root A with children B and C the output is a blank line, "A", "
                // ├── B" and "    └── C".
                for (int i = 0; i < this.children.size() - 1; i++) {
                    this.children.get(i).writeTree(
                        writer, prefix + (isTail ? "    " : "│   "), false, false
                    );
                }
                if (this.children.size() > 0) {
                    this.children.get(this.children.size() - 1).writeTree(
                        writer, prefix + (isTail ? "    " : "│   "), true, false
                    );
                }
            }
        }

        static class RevocationEntry {
            public static final String OCSP_NO_CHECK_OID = "1.3.6.1.5.5.7.48.1.5";

            X509Certificate certificate;
            CertValidatorResult.CRLResult crlResult;
            CertValidatorResult.OCSPResult ocspResult;

            /**
             * Constructor
             *
             * @param certificate  Certificate
             */
            RevocationEntry(X509Certificate certificate) {
                this.certificate = certificate;
            }

            /**
             * The checks run in order, so a root that also holds a CRL is reported as
             * "trusted-root", and a no-check certificate wins over everything.
             */
            public String getEvidenceType() {
                if (this.certificate.getExtensionValue(OCSP_NO_CHECK_OID) != null) {
                    return "ocsp-nocheck";
                } else if (TrustStore.isRootCert(this.certificate)) {
                    return "trusted-root";
                } else if (this.crlResult != null) {
                    return "crl";
                } else if (this.ocspResult != null) {
                    return "ocsp";
                }

                return null;
            }

            /**
             * Self-trusted entries count as validated without any revocation data, so the
             * constructor loop never re-checks roots or no-check responders.
             */
            public boolean isValidated() {
                return (this.crlResult != null) || (this.ocspResult != null) || (this.isSelfTrusted());
            }

            public void setOcspResult(CertValidatorResult.OCSPResult ocspResult) {
                this.ocspResult = ocspResult;
            }

            public void setCrlResult(CertValidatorResult.CRLResult crlResult) {
                this.crlResult = crlResult;
            }

            /**
             * Checks if certificate is self-trusted (doesn't require revocation validation)
             *
             * @return True if certificate is a root or has the OCSP no-check extension
             */
            public boolean isSelfTrusted() {
                if (TrustStore.isRootCert(this.certificate)) {
                    return true;
                }

                if (this.certificate.getExtensionValue(OCSP_NO_CHECK_OID) != null) {
                    return true;
                }

                return false;
            }

            @Override
            public String toString() {
                return (
                    this.isValidated() + " " + this.certificate.getSubjectDN().getName()
                        + ", OCSP = " + (this.ocspResult != null) +
                        ", CRL = " + (this.crlResult != null) +
                        ", ROOT =" + TrustStore.isRootCert(this.certificate) +
                        ", NO_CHECK = " + (this.certificate.getExtensionValue(OCSP_NO_CHECK_OID) != null)
                );
            }
        }
    }
}
