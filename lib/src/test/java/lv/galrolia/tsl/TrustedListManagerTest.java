package lv.galrolia.tsl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.cert.CertPath;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import lv.galrolia.conf.GalroliaConfiguration;
import lv.pasts.eme.cert.CertValidator;
import lv.pasts.eme.cert.CertValidatorException;
import lv.pasts.eme.cert.StandIn;
import lv.pasts.eme.cert.TrustStore;
import lv.pasts.eme.cert.TrustedCertificate;

/**
 * The trusted lists served by the stand-in (stubs/setup.sh test PKI, StandInServer in this JVM), with a
 * key store that lacks the test root, so the root is trusted only through the LV trusted list. No cache
 * interval is set, so every update downloads the LV list again while the server is up. The tests run in order: the
 * second withdraws the CA service, the last stops the server.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TrustedListManagerTest {

    /**
     * Service type URIs from the trusted list standard, used to look up a certificate's services.
     */
    private static final String CA_QC = "http://uri.etsi.org/TrstSvc/Svctype/CA/QC";
    private static final String TSA_QTST = "http://uri.etsi.org/TrstSvc/Svctype/TSA/QTST";

    private static StandIn standIn;
    private static File dir;

    @BeforeAll
    static void startStandIn() throws Exception {
        standIn = StandIn.start();
        dir = standIn.dir;

        // Loading with a null stream makes an empty key store.
        KeyStore withoutRoot = KeyStore.getInstance("JKS");
        withoutRoot.load(null, null);
        File withoutRootFile = new File(dir, "without-root.jks");
        try (OutputStream out = new FileOutputStream(withoutRootFile)) {
            withoutRoot.store(out, "changeit".toCharArray());
        }
        GalroliaConfiguration.setProperty("cert.truststore.jks", withoutRootFile.getAbsolutePath());
    }

    @AfterAll
    static void stopStandIn() throws IOException {
        if (standIn != null) {
            standIn.stop();
        }
    }

    @Test
    @Order(1)
    void trustAnchorFoundOnlyThroughTrustedList() throws Exception {
        X509Certificate root = certificate("root-ca.crt");
        // With the list off, the root is not trusted; the same root is trusted below once the list
        // is on.
        assertFalse(TrustStore.getInstance(false).isTrustedCertificate(root));

        TrustStore trustStore = TrustStore.getInstance(true);
        TrustedCertificate trusted = trustStore.getTrustedCertificate(root);
        assertNotNull(trusted);
        assertTrue(trustStore.isTrustedRootCertificate(root));
        // A path from the signing certificate alone reaches the root as its anchor.
        assertEquals(root, trustStore.findTrustAnchor(List.of(certificate("sign.crt"))).getTrustedCert());
        CertPath path = CertificateFactory.getInstance("X.509").generateCertPath(List.of(certificate("sign.crt")));
        assertEquals(root, new CertValidator(trustStore).validateCertificatePath(path, new Date(), false, true).getTrustedCert());
        // With the list off the root is in no trust store: the stand-in serves it only at the AIA caIssuers URL.
        CertValidatorException refused = assertThrows(CertValidatorException.class,
            () -> new CertValidator(TrustStore.getInstance(false)).validateCertificatePath(path, new Date(), false, true));
        assertTrue(refused.getMessage().startsWith("unable to find valid trusted CA certificate"), refused.getMessage());
        TrustedListService caQc = trusted.getTrustedListService(CA_QC, new Date());
        assertNotNull(caQc);
        TrustedList list = caQc.getServiceProvider().getTrustedList();
        assertEquals("LV", list.getTerritory());
        assertEquals(LotlId.EU, list.getLotl().getLotlId());
        // The root is listed under the CA service only; TSA/QTST gives null.
        assertNull(trusted.getTrustedListService(TSA_QTST, new Date()));

        TrustedListManager manager = TrustedListManager.getInstance();
        // Lowercase lv finds the LV result, so the territory lookup ignores case.
        assertNotNull(manager.getTrustedListResult("lv", LotlId.EU));
        assertNull(manager.getTrustedListResult("LV", LotlId.EU_TC));
        manager.update("EE");
        // Updating EE does not throw, but leaves no result for EE.
        assertNull(manager.getTrustedListResult("EE", null));
    }

    @Test
    @Order(2)
    void withdrawnServiceNotTrustedAfterStatusDate() throws Exception {
        // One minute in the past, so the service is already withdrawn at the current time.
        long withdrawn = System.currentTimeMillis() - 60000;
        // The line names the certificate file and the withdrawal time in milliseconds; APPEND
        // keeps any earlier lines.
        Files.write(new File(dir, "tsl-withdrawn.txt").toPath(),
            ("root-ca.crt " + withdrawn + "\n").getBytes(StandardCharsets.UTF_8),
            StandardOpenOption.CREATE, StandardOpenOption.APPEND);

        TrustedCertificate root = TrustStore.getInstance(true).getTrustedCertificate(certificate("root-ca.crt"));
        assertNotNull(root);
        assertTrue(root.hasTrustedListServices());
        // One second before the withdrawal time the service is still found; from that time on it
        // is not.
        assertNotNull(root.getTrustedListService(CA_QC, new Date(withdrawn - 1000)));
        assertNull(root.getTrustedListService(CA_QC, new Date(withdrawn)));
        // A null date finds no service once it has been withdrawn.
        assertNull(root.getTrustedListService(CA_QC, null));
        assertFalse(root.getServices().get(0).isGrantedAt(new Date()));
    }

    @Test
    @Order(3)
    void cacheUsedWhenServerDown() throws Exception {
        standIn.server.stop();
        // A manager of its own has nothing in memory: the lists come from the cache directory.
        TrustedListManager manager = new TrustedListManager();
        manager.update("LV");
        TrustedList list = manager.getTrustedListResult("LV", null).getTrustedList();
        X509Certificate root = certificate("root-ca.crt");
        // Even with the server down, the cached LV list still holds the test root.
        assertTrue(list.getTrustedCertificates().stream().anyMatch(c -> c.getCertificate().equals(root)));

        String cacheDir = GalroliaConfiguration.getProperty("tsl.cache.dir", null);
        // An empty cache directory with the server down leaves update nothing to load, so it must
        // throw.
        GalroliaConfiguration.setProperty("tsl.cache.dir", Files.createTempDirectory(dir.toPath(), "empty").toString());
        try {
            assertThrows(Exception.class, () -> new TrustedListManager().update("LV"));
        } finally {
            // Restored even when the assertion fails; the saved value is null when no cache
            // directory was set.
            GalroliaConfiguration.setProperty("tsl.cache.dir", cacheDir);
        }
    }

    private static X509Certificate certificate(String name) throws Exception {
        return StandIn.certificate(dir, name);
    }
}
