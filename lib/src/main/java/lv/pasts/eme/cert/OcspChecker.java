package lv.pasts.eme.cert;

import java.math.BigInteger;
import java.security.cert.CertPath;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.Map;

import lv.galrolia.org.bouncycastle.v170.cert.ocsp.BasicOCSPResp;
import lv.galrolia.org.bouncycastle.v170.cert.ocsp.CertificateID;
import lv.galrolia.org.bouncycastle.v170.cert.ocsp.OCSPResp;
import lv.galrolia.org.bouncycastle.v170.cert.ocsp.SingleResp;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * X509 OCSP checker: asks the {@link OCSPClient} (online, or its offline response store) and
 * checks the status of the certificate's single response.
 */
final class OcspChecker extends RevocationChecker {

    private static final Logger LOG = LogManager.getLogger(OcspChecker.class);

    /**
     * OCSP results, one per checked certificate. Assigned once here, so the clones the PKIX
     * validator works on add to this same list.
     */
    final LinkedList<CertValidatorResult.OCSPResult> ocspResults;

    private final OCSPClient ocspClient;

    /**
     * Checker for single status queries, without a path.
     */
    OcspChecker(OCSPClient ocspClient) {
        this(null, null, ocspClient);
    }

    OcspChecker(CertPath certPath, ValidationParams parameters, OCSPClient ocspClient) {
        super(ocspClient.getTrustStore(), certPath, parameters);
        this.ocspClient = ocspClient;
        this.ocspResults = new LinkedList<>();
    }

    @Override
    public void checkCertificate(X509Certificate userCert, X509Certificate issuerCert) throws Exception {
        ocspResults.add(checkStatus(userCert, issuerCert, getValidationTime()));
    }

    @Override
    public String getName() {
        return "OCSP";
    }

    /**
     * Gets the OCSP response for the certificate and checks its status at the time.
     *
     * @throws CertValidatorException 11 revoked, 12 unknown, 13 no status for the certificate,
     *         or the OCSP client's reasons (21-26)
     */
    CertValidatorResult.OCSPResult checkStatus(X509Certificate cert, X509Certificate issuerCert, Date validationTime)
        throws CertValidatorException {
        CertValidatorResult.OCSPResult result = ocspClient.getOCSPResult(cert, issuerCert, validationTime);
        validateStatus(result, Collections.singletonMap(cert.getSerialNumber(), issuerCert), validationTime, cert);
        return result;
    }

    /**
     * Same as {@link #checkStatus}, for a serial number, asking the given responder.
     */
    CertValidatorResult.OCSPResult queryStatus(BigInteger serialNumber, X509Certificate issuerCert, Date validationTime,
        String responderURL) throws CertValidatorException {
        Map<BigInteger, X509Certificate> certificateMap = Collections.singletonMap(serialNumber, issuerCert);
        CertValidatorResult.OCSPResult result = ocspClient.getOCSPResult(certificateMap, responderURL, validationTime);
        validateStatus(result, certificateMap, validationTime, null);
        return result;
    }

    private void validateStatus(CertValidatorResult.OCSPResult result, Map<BigInteger, X509Certificate> certificateMap,
        Date validationTime, X509Certificate cert) throws CertValidatorException {
        CertificateID certificateID;
        BasicOCSPResp basicResponse;
        try {
            certificateID = OCSPClient.getCertificateIDList(certificateMap).get(0);
            basicResponse = (BasicOCSPResp) new OCSPResp(result.getResponse()).getResponseObject();
        } catch (Exception exc) {
            LOG.warn(exc.getMessage(), exc);
            throw new CertValidatorException(exc.getMessage(), exc, 13);
        }
        for (SingleResp singleResp : basicResponse.getResponses()) {
            if (OCSPClient.idEquals(certificateID, singleResp.getCertID())) {
                OCSPClient.validateSingleResponse(singleResp, validationTime, cert);
                return;
            }
        }
        throw new CertValidatorException("OCSP response has no status for certificate serial "
            + certificateID.getSerialNumber().toString(16), 13, cert, null, null);
    }
}
