package lv.valderia.pasts.edoc.KAVIS.batchSigner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import lv.galrolia.conf.ConfigManager;
import lv.galrolia.org.bouncycastle.v170.asn1.cmp.PKIFailureInfo;
import lv.galrolia.org.bouncycastle.v170.asn1.cmp.PKIStatus;
import lv.galrolia.org.bouncycastle.v170.tsp.TSPException;
import lv.galrolia.org.bouncycastle.v170.tsp.TimeStampResponseGenerator;
import lv.pasts.eme.edoc.EDOC;
import lv.pasts.eme.edoc.EDOCBuilder;
import lv.pasts.eme.util.StringUtilities;
import lv.pasts.eme.util.X509ExtensionInfo;
import lv.valderia.pasts.edoc.KAVIS.KavisStandIns;

/**
 * batchSigner/Main over a work folder, as the KAVIS system runs it:
 * {@code Main <workdir> <level> <person code> 1}; the folders under workdir/edocs become signed
 * eDoc 2.0 containers and the eDoc 1.x files there are signed as they are, all written into
 * workdir, and the outcome goes to workdir/edoc.result.
 */
class MainTest {

    @BeforeAll
    static void standIns() throws Exception {
        KavisStandIns.prepare();
    }

    @AfterAll
    static void stopServer() {
        KavisStandIns.stop();
    }

    /**
     * Defaults to the token's own person code, so the person-code check passes.
     */
    private static String run(Path workDir, String level) throws Exception {
        return run(workDir, level, KavisStandIns.PERSON_CODE);
    }

    private static String run(Path workDir, String level, String personCode) throws Exception {
        // The trailing "1" is the fourth argument of the KAVIS call. Every test requires exit
        // status 0, for successful and failed runs alike.
        assertEquals(0, KavisStandIns.run(() -> Main.main(new String[] {workDir.toString(), level, personCode, "1"})));
        return Files.readString(workDir.resolve("edoc.result"));
    }

    /**
     * Creates the folder and its parents, then writes each named file with the text "content of
     * NAME", the same text edoc1 uses for its data files.
     */
    private static Path folder(Path parent, String name, String... files) throws Exception {
        Path folder = Files.createDirectories(parent.resolve(name));
        for (String file : files) {
            Files.writeString(folder.resolve(file), "content of " + file);
        }
        return folder;
    }

    @Test
    void signsFoldersAsEDoc2AndAnEDoc1File(@TempDir Path workDir) throws Exception {
        Path edocs = folder(workDir, "edocs");
        folder(edocs, "first", "a.txt");
        folder(edocs, "second", "b.txt", "c.txt");
        // An eDoc 1.x file placed beside the folders is signed as it stands rather than made into
        // a container.
        KavisStandIns.edoc1(edocs.resolve("old.edoc").toFile(), "d.txt");

        assertEquals("<result><code>0</code><message>success</message><errorCode>OK</errorCode></result>", run(workDir, "1"));

        // After a successful run the input folder is gone and no edocs1 folder remains; the signed
        // documents exist only in workDir.
        assertFalse(Files.exists(edocs));
        assertFalse(Files.exists(workDir.resolve("edocs1")));
        assertEquals(1, signedFiles(workDir.resolve("first.edoc"), "2.0"));
        assertEquals(2, signedFiles(workDir.resolve("second.edoc"), "2.0"));
        // The 1.x document keeps format 1.03, while the folders come out as 2.0.
        assertEquals(1, signedFiles(workDir.resolve("old.edoc"), "1.03"));
        // level 1 of the program: time-stamped
        assertEquals(1, KavisStandIns.validate(workDir.resolve("old.edoc").toFile()).getCheckStatus());
    }

    @Test
    void eDoc1FilesOfAnotherPersonAreReported(@TempDir Path workDir) throws Exception {
        // Only an eDoc 1.x file is given, so the mismatch is reported from signing that file.
        KavisStandIns.edoc1(folder(workDir, "edocs").resolve("old.edoc").toFile(), "d.txt");
        assertEquals("<result><code>1</code><message>Lietotāja un e-paraksta kartiņas turētāja personas kodi atšķiras!</message>"
            + "<errorCode>INVALID_PERSON_CODE</errorCode></result>", run(workDir, "1", "010101-11111"));
    }

    /**
     * @return The number of data files of a document with one time-stamped signature
     */
    private static int signedFiles(Path file, String format) throws Exception {
        EDOC edoc = EDOCBuilder.openEDOC(file.toFile(), null);
        try {
            // The format is read from the eDoc_Format base property, which tells a 2.0 container
            // and a 1.03 document apart in the same way.
            assertEquals(format, edoc.getBaseProperties().get("eDoc_Format"));
            assertEquals(1, edoc.getSignatureCount());
            assertNotNull(edoc.getSignatures()[0].getSignatureTimeStamp());
            return edoc.getFileCount();
        } finally {
            edoc.close();
        }
    }

    @Test
    void rejectedTimeStampRequestIsReportedWithItsReason(@TempDir Path workDir) throws Exception {
        Path edocs = folder(workDir, "edocs");
        KavisStandIns.edoc1(edocs.resolve("old.edoc").toFile(), "d.txt");
        // a time-stamping authority that rejects every request
        HttpServer tsa = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every request gets a REJECTION status with systemFailure, encoded by the library's
        // response generator. The generator is built without signing data, since it only produces
        // fail responses.
        tsa.createContext("/tsa", exchange -> {
            byte[] response;
            try {
                response = new TimeStampResponseGenerator(null, null)
                    .generateFailResponse(PKIStatus.REJECTION, PKIFailureInfo.systemFailure, "closed").getEncoded();
            } catch (TSPException exc) {
                // The handler may only throw IOException, so the library's checked exception is
                // wrapped.
                throw new IOException(exc);
            }
            exchange.getResponseHeaders().add("Content-Type", "application/timestamp-reply");
            // The HTTP status is 200, so the rejection is carried only inside the time-stamp
            // response, which the program must interpret.
            exchange.sendResponseHeaders(200, response.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(response);
            }
        });
        tsa.start();
        String key = "tsp.responder.url." + StringUtilities.hex(X509ExtensionInfo.getSubjectKeyIdentifier(KavisStandIns.certificate("root-ca.crt")));
        String standInTsa = ConfigManager.getProperty(key, null);
        // Binding to port 0 above let the system pick a free port, which is read back here to
        // build the URL.
        ConfigManager.setProperty(key, "http://127.0.0.1:" + tsa.getAddress().getPort() + "/tsa");
        try {
            assertEquals("<result><code>1</code><message>Neizdevās saņemt laika zīmogu!</message>"
                + "<errorCode>REASON_TIMESTAMP_REQUEST_REJECTED</errorCode></result>", run(workDir, "1"));
            // a folder whose signature gets no time-stamp is reported, and no container is written for it
            folder(folder(workDir, "edocs"), "first", "a.txt");
            // With a folder present, the same rejecting responder surfaces as the library's
            // TSPException text with errorCode ERROR, not as the rejection reason code. folder
            // uses createDirectories, so it works whether or not the failed run left edocs in
            // place.
            assertEquals("<result><code>1</code><message>lv.pasts.eme.tsp.TSPException: TSP response status: Rejected, failure: "
                + "The request cannot be handled due to system failure</message><errorCode>ERROR</errorCode></result>", run(workDir, "1"));
            assertFalse(Files.exists(workDir.resolve("first.edoc")));
        } finally {
            // Puts back the responder value read before the test and stops the local server, even
            // when an assertion fails.
            ConfigManager.setProperty(key, standInTsa);
            tsa.stop(0);
        }
    }
}
