/*
 * Validates one end-entity certificate, issued from the shared TestPki root, at chosen times
 * against CRL and OCSP bytes passed in directly. The helper wraps each non-null blob in a
 * one-element list, and null means no evidence of that kind. Each test checks which evidence list
 * in the result is filled, or on failure the reason code and the certificate carried by
 * CertValidatorException.
 */
package lv.pasts.eme.cert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.cert.CertPath;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * CertValidator on an in-memory chain (root in the configured trust store, end-entity
 * certificate) with embedded CRL / OCSP evidence: the revocation checkers, failover and reason
 * codes, without any server.
 */
class CertValidatorTest {

    private static TestPki pki;

    private static X509Certificate user;

    /**
     * Holds user only; every test except the expired-certificate one validates this path.
     */
    private static CertPath path;

    @BeforeAll
    static void setUp() throws Exception {
        pki = TestPki.get();
        user = pki.issue("User", TestPki.newKeyPair().getPublic());
        path = TestPki.path(user);
    }

    private static CertValidatorResult validate(Date time, byte[] crl, byte[] ocsp) throws Exception {
        CertValidator validator = new CertValidator(TrustStore.getInstance());
        // time is the moment the certificate and its revocation evidence are judged at.
        return validator.validateCertificatePath(path, time,
            (crl == null) ? null : Collections.singletonList(crl),
            (ocsp == null) ? null : Collections.singletonList(ocsp));
    }

    @Test
    void embeddedCrlGivesStatus() throws Exception {
        Date now = new Date();
        // A CRL that lists no revocations gives good status: one CRL result naming user and an
        // empty OCSP list.
        CertValidatorResult result = validate(now, pki.crl(now).getEncoded(), null);
        assertEquals(pki.root, result.getTrustedCert());
        List<CertValidatorResult.CRLResult> crlResults = result.getCRLResultList();
        assertEquals(1, crlResults.size());
        assertEquals(user, crlResults.get(0).getCertificate());
        assertEquals(1, crlResults.get(0).getCRLList().size());
        assertTrue(result.getOCSPResultList().isEmpty());

        // This CRL lists user as revoked one day before now.
        byte[] revokingCrl = pki.crl(new Date(now.getTime() - TestPki.DAY), user).getEncoded();
        CertValidatorException exc = assertThrows(CertValidatorException.class, () -> validate(now, revokingCrl, null));
        // The same code as in the revoked OCSP case below.
        assertEquals(11, exc.getReason());
        assertEquals(user, exc.getCertificate());

        // revoked after the validation time: still good then
        validate(new Date(now.getTime() - 2 * TestPki.DAY), revokingCrl, null);
    }

    @Test
    void embeddedOcspGivesStatus() throws Exception {
        Date now = new Date();
        // As the two calls here show, a null second argument gives a good response and a date
        // gives a revoked one.
        CertValidatorResult result = validate(now, null, pki.ocspResponse(user, null));
        List<CertValidatorResult.OCSPResult> ocspResults = result.getOCSPResultList();
        assertEquals(1, ocspResults.size());
        assertTrue(ocspResults.get(0).getCertificateMap().containsKey(user.getSerialNumber()));
        // The parsed response is kept in the result.
        assertNotNull(ocspResults.get(0).getResponse());
        assertTrue(result.getCRLResultList().isEmpty());

        byte[] revoked = pki.ocspResponse(user, new Date(now.getTime() - TestPki.DAY));
        CertValidatorException exc = assertThrows(CertValidatorException.class, () -> validate(now, null, revoked));
        assertEquals(11, exc.getReason());
        assertEquals(user, exc.getCertificate());
    }

    @Test
    void failsOverFromOcspToCrl() throws Exception {
        Date now = new Date();
        // OCSP evidence for another certificate only: OCSP fails, the CRL decides
        byte[] otherOcsp = pki.ocspResponse(pki.issue("Other", TestPki.newKeyPair().getPublic()), null);
        // The non-matching response leaves no OCSP result, and the CRL alone fills the result.
        CertValidatorResult result = validate(now, pki.crl(now).getEncoded(), otherOcsp);
        assertEquals(1, result.getCRLResultList().size());
        assertTrue(result.getOCSPResultList().isEmpty());

        // the CRL is not signed by the issuer either: CRL reason, with the OCSP failure appended
        byte[] foreignCrl = pki.crl(TestPki.newKeyPair().getPrivate(), new Date(now.getTime() - TestPki.DAY),
            new Date(now.getTime() + TestPki.DAY), now).getEncoded();
        CertValidatorException exc = assertThrows(CertValidatorException.class, () -> validate(now, foreignCrl, otherOcsp));
        // The code comes from the CRL check, while the message still holds the OCSP failure text.
        assertEquals(31, exc.getReason());
        assertTrue(exc.getMessage().contains("OCSP response missing"), exc.getMessage());
    }

    @Test
    void expiredCertificateGivesReason14() throws Exception {
        long now = System.currentTimeMillis();
        // Valid from 100 days ago until one day ago, so it has expired at now.
        X509Certificate expired = pki.issue("Expired", TestPki.newKeyPair().getPublic(),
            new Date(now - 100 * TestPki.DAY), new Date(now - TestPki.DAY));
        CertValidator validator = new CertValidator(TrustStore.getInstance());
        CertValidatorException exc = assertThrows(CertValidatorException.class,
            () -> validator.validateCertificatePath(TestPki.path(expired), new Date(now), false, false));
        assertEquals(14, exc.getReason());
        assertEquals(expired, exc.getCertificate());
    }
}
