package lv.pasts.eme.cert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import lv.galrolia.conf.ConfigManager;
import lv.pasts.eme.util.X509CertificateInfo;

/**
 * CertValidator online against the OCSP responder and CRL distribution point of the stand-in
 * (a stubs/setup.sh test PKI in a temporary directory, StandInServer in this JVM). A test
 * that unlists a certificate in the stand-in's records uses one no other test uses, so the tests
 * do not depend on each other.
 */
class CertValidatorOnlineTest {

    private static StandIn standIn;
    private static File dir;
    private static X509Certificate root;

    @BeforeAll
    static void startStandIn() throws Exception {
        standIn = StandIn.start();
        dir = standIn.dir;
        root = StandIn.certificate(dir, "root-ca.crt");
    }

    @AfterAll
    static void stopStandIn() throws IOException {
        if (standIn != null) {
            standIn.stop();
        }
    }

    /** Validates the one-certificate path now, OCSP first, CRL as failover (for the target too if crlForTarget) */
    private static CertValidatorResult validate(X509Certificate cert, boolean crlForTarget) throws Exception {
        CertValidator validator = new CertValidator(TrustStore.getInstance());
        validator.setTargetCertCrlEnabled(crlForTarget);
        return validator.validateCertificatePath(TestPki.path(cert), new Date(), true, true);
    }

    @Test
    void goodStatusFromOcsp() throws Exception {
        X509Certificate sign = StandIn.certificate(dir, "sign.crt");
        CertValidatorResult result = validate(sign, false);
        assertEquals(root, result.getTrustedCert());
        List<CertValidatorResult.OCSPResult> ocspResults = result.getOCSPResultList();
        assertEquals(1, ocspResults.size());
        assertTrue(ocspResults.get(0).getCertificateMap().containsKey(sign.getSerialNumber()));
        assertEquals(StandIn.certificate(dir, "ocsp.crt"), ocspResults.get(0).getResponderCertPath().getCertificates().get(0));
        assertTrue(result.getCRLResultList().isEmpty());
    }

    @Test
    void unknownStatusIsNotOverriddenByCrl() throws Exception {
        X509Certificate server = StandIn.certificate(dir, "server.crt");
        File index = new File(dir, "index.txt");
        String serial = server.getSerialNumber().toString(16);
        Files.write(index.toPath(), Files.readAllLines(index.toPath()).stream()
            .filter(line -> !line.startsWith(serial + " ")).collect(Collectors.toList()));
        // the CRL would say good, but OCSP's unknown is final
        CertValidatorException exc = assertThrows(CertValidatorException.class, () -> validate(server, true));
        assertEquals(12, exc.getReason());
        assertEquals(server, exc.getCertificate());
    }

    @Test
    void failsOverToCrlWhenOcspUnreachable() throws Exception {
        X509Certificate sign = StandIn.certificate(dir, "sign.crt");
        String key = "ocsp.responder.url." + X509CertificateInfo.getThumbprintSHA1(root);
        String configured = ConfigManager.getProperty(key, null);
        String unreachable;
        try (ServerSocket socket = new ServerSocket(0)) {
            unreachable = "http://127.0.0.1:" + socket.getLocalPort() + "/ocsp";
        }
        ConfigManager.setProperty(key, unreachable);
        try {
            // a value set through ConfigManager reaches the OCSP client
            assertEquals(unreachable, OCSPClient.resolveOCSPResponderURL(sign, root));
            CertValidatorResult result = validate(sign, true);
            assertTrue(result.getOCSPResultList().isEmpty());
            List<CertValidatorResult.CRLResult> crlResults = result.getCRLResultList();
            assertEquals(1, crlResults.size());
            assertEquals(sign, crlResults.get(0).getCertificate());
        } finally {
            ConfigManager.setProperty(key, configured);
        }
    }
}
