package lv.pasts.eme.cert;

import java.math.BigInteger;
import java.security.cert.CertPath;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Result of a successful certificate path validation: the path, its trust anchor and the
 * revocation evidence (CRLs, OCSP responses) the checkers used.
 */
public class CertValidatorResult {

    private final CertPath certPath;

    X509Certificate trustAnchorCert;

    List<CRLResult> crlResults = new LinkedList<>();

    List<OCSPResult> ocspResults = new LinkedList<>();

    CertValidatorResult(CertPath certPath, Date validationTime) {
        this.certPath = certPath;
    }

    public CertPath getCertPath() {
        return certPath;
    }

    /**
     * @return the trust anchor certificate the path was validated to
     */
    public X509Certificate getTrustedCert() {
        return trustAnchorCert;
    }

    /**
     * @return one entry per certificate checked by CRL, empty when none
     */
    public List<CRLResult> getCRLResultList() {
        return crlResults;
    }

    /**
     * @return one entry per certificate checked by OCSP, empty when none
     */
    public List<OCSPResult> getOCSPResultList() {
        return ocspResults;
    }

    /**
     * The CRLs (base, then delta if any) that showed a certificate not revoked.
     */
    public static class CRLResult {

        private final X509Certificate certificate;

        final List<CRLData> crls = new ArrayList<>();

        CRLResult(X509Certificate certificate) {
            this.certificate = certificate;
        }

        public X509Certificate getCertificate() {
            return certificate;
        }

        public List<CRLData> getCRLList() {
            return crls;
        }
    }

    /**
     * One OCSP response and its responder, for the certificates keyed by serial number (the map
     * values are the issuers).
     */
    public static class OCSPResult {

        /**
         * Creation time, for the age of cached results.
         */
        final long createdNanos = System.nanoTime();

        private final Map<BigInteger, X509Certificate> certificateMap;

        String responderURL;

        byte[] encodedResponse;

        Date responseDate;

        boolean responderCertIncluded;

        CertPath responderCertPath;

        X509Certificate responderTrustedCert;

        OCSPResult(Map<BigInteger, X509Certificate> certificateMap) {
            this.certificateMap = certificateMap;
        }

        public Map<BigInteger, X509Certificate> getCertificateMap() {
            return certificateMap;
        }

        /**
         * @return producedAt of the response
         */
        public Date getResponseDate() {
            return responseDate;
        }

        /**
         * @return the DER encoded OCSPResponse
         */
        public byte[] getResponse() {
            return encodedResponse;
        }

        public CertPath getResponderCertPath() {
            return responderCertPath;
        }

        public boolean isResponderCertIncludedInResponse() {
            return responderCertIncluded;
        }

        public X509Certificate getResponderTrustedCert() {
            return responderTrustedCert;
        }
    }
}
