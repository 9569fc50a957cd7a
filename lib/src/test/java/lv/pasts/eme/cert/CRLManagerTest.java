/*
 * Points CRLManager at a directory under the test PKI by setting crl.local.dir, writes a CRL file
 * there under the name derived from the certificate's distribution point, and checks what getCRLs
 * returns for a current file and then for a stale one. The property is reset in finally, so later
 * tests in the same JVM do not read this directory.
 */
package lv.pasts.eme.cert;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import lv.galrolia.conf.GalroliaConfiguration;
import lv.galrolia.org.bouncycastle.v170.asn1.x509.CRLDistPoint;
import lv.galrolia.org.bouncycastle.v170.asn1.x509.DistributionPoint;
import lv.galrolia.org.bouncycastle.v170.asn1.x509.DistributionPointName;
import lv.galrolia.org.bouncycastle.v170.asn1.x509.Extension;
import lv.galrolia.org.bouncycastle.v170.asn1.x509.GeneralName;
import lv.galrolia.org.bouncycastle.v170.asn1.x509.GeneralNames;

import org.junit.jupiter.api.Test;

/**
 * CRLManager's local CRL directory: a cached CRL is used while current, a stale one is fetched
 * again (here from a distribution point nobody answers, so no CRL results).
 */
class CRLManagerTest {

    private static final String DISTRIBUTION_POINT = "http://127.0.0.1:9/test.crl";

    @Test
    void usesCachedCrlOnlyWhileCurrent() throws Exception {
        TestPki pki = TestPki.get();
        // The certificate carries one distribution point URI, so getCRLs has one source to look
        // up.
        X509Certificate cert = pki.issue("CRL user", TestPki.newKeyPair().getPublic(), Extension.cRLDistributionPoints, false,
            new CRLDistPoint(new DistributionPoint[] { new DistributionPoint(new DistributionPointName(
                new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, DISTRIBUTION_POINT))), null, null) }));
        File cacheDir = new File(pki.dir, "crl-cache");
        File cached = new File(cacheDir, "http___127.0.0.1_9_test.crl");
        cacheDir.mkdirs();
        // Must be set before getCRLs runs, because the cache lookup reads the property.
        GalroliaConfiguration.setProperty("crl.local.dir", cacheDir.getAbsolutePath());
        try {
            long now = System.currentTimeMillis();
            X509CRL current = pki.crl(new Date(now));
            Files.write(cached.toPath(), current.getEncoded());
            List<CRLData> crls = CRLManager.getCRLs(cert);
            // One CRL for the one distribution point, taken from the cached file.
            assertEquals(1, crls.size());
            assertEquals(current, crls.get(0).getCRL());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            crls.get(0).writeCRL(out);
            // writeCRL writes out the same encoded bytes that were cached.
            assertArrayEquals(current.getEncoded(), out.toByteArray());

            // Signed with the root key, with dates one and two days back, so the file is out of
            // date at now.
            X509CRL stale = pki.crl(pki.rootKeys.getPrivate(), new Date(now - 2 * TestPki.DAY),
                new Date(now - TestPki.DAY), new Date(now));
            Files.write(cached.toPath(), stale.getEncoded());
            // The stale file is not returned, and the fetch gets nothing, so the result is an
            // empty list rather than an exception.
            assertTrue(CRLManager.getCRLs(cert).isEmpty());
        } finally {
            // Reset even when an assertion fails.
            GalroliaConfiguration.setProperty("crl.local.dir", "");
        }
    }
}
