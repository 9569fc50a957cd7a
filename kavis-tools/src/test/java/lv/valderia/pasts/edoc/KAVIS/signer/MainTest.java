package lv.valderia.pasts.edoc.KAVIS.signer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lv.pasts.eme.edoc.EDOC;
import lv.pasts.eme.edoc.EDOCBuilder;
import lv.pasts.eme.edoc.EDOCSignature;
import lv.pasts.eme.edoc.EDOCValidatorResult;
import lv.valderia.pasts.edoc.KAVIS.KavisStandIns;

/**
 * signer/Main signing an eDoc 1.x document in place with the card, as the KAVIS system runs it:
 * {@code Main <file> <level 0|1|2> <person code>}, the outcome in {@code <file>.result}.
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

    private static String sign(File edoc, String level, String personCode) throws Exception {
        // The document path is both the program's input and the base of the result file name read
        // right after.
        assertEquals(0, KavisStandIns.run(() -> Main.main(new String[] {edoc.getPath(), level, personCode})));
        return Files.readString(new File(edoc.getPath() + ".result").toPath());
    }

    @Test
    void signsAtEachLevelAndValidationFindsAChangedFile(@TempDir Path tmp) throws Exception {
        File file = KavisStandIns.edoc1(tmp.resolve("document.edoc").toFile(), "a.txt", "b.txt");
        String success = "<result><code>0</code><message>success</message><errorCode>OK</errorCode></result>";
        // the program's levels 0, 1, 2 are the signature levels basic, timestamped, verified; the
        // person code may be written with dashes
        String[] personCodes = {KavisStandIns.PERSON_CODE, "PNOLV-123456-12345", KavisStandIns.PERSON_CODE};
        // Signatures accumulate: each run signs the file left by the one before, so three runs
        // give three signatures in level order.
        for (int level = 0; level < 3; level++) {
            assertEquals(success, sign(file, String.valueOf(level), personCodes[level]), "level " + level);
        }

        EDOC edoc = EDOCBuilder.openEDOC(file, null);
        try {
            EDOCSignature[] signatures = edoc.getSignatures();
            assertEquals(3, signatures.length);
            assertEquals("basic", signatures[0].getSignatureType().getLevel());
            assertNull(signatures[0].getSignatureTimeStamp());
            assertEquals("timestamped", signatures[1].getSignatureType().getLevel());
            assertNotNull(signatures[1].getSignatureTimeStamp());
            assertEquals("verified", signatures[2].getSignatureType().getLevel());
            assertEquals(KavisStandIns.certificate("sign.crt"), signatures[2].getCertificate());

            EDOCValidatorResult result = edoc.validate(null);
            // The reasons are built by the message supplier only when the status differs from 1.
            assertEquals(1, result.getCriticalResult().getCheckStatus(), () -> Arrays.toString(result.getCriticalResult().getReasons()));
            // There is one top-level result per signature.
            assertEquals(3, result.getResults().length);
            // level 3 carries the certificate and revocation values (result 33), checked offline
            assertTrue(Arrays.stream(result.getResults()[2].getResults()).anyMatch(child -> child.type == 33));
        } finally {
            edoc.close();
        }

        // Rewrites files/b.txt inside the ZIP after signing, so the signed content no longer
        // matches it.
        KavisStandIns.changeEntry(file, "files/b.txt", "changed");
        EDOCValidatorResult critical = KavisStandIns.validate(file);
        // The critical result is the worst node. After the change its status is 2, with type 231
        // and a single reason, where the untouched document gave 1.
        assertEquals(2, critical.getCheckStatus());
        assertEquals(231, critical.type);
        assertArrayEquals(new String[] {"Signed document has been modified"}, critical.getReasons());
    }

    @Test
    void wrongPersonCodeLeavesTheDocumentUnsigned(@TempDir Path tmp) throws Exception {
        File file = KavisStandIns.edoc1(tmp.resolve("document.edoc").toFile(), "a.txt");
        // the message comes translated through edoc.language in the working directory
        assertEquals("<result><code>1</code><message>Lietotāja un e-paraksta kartiņas turētāja personas kodi atšķiras!</message>"
            + "<errorCode>INVALID_PERSON_CODE</errorCode></result>", sign(file, "1", "010101-11111"));
        // The document is reopened to show that the failed run left it without any signature.
        EDOC edoc = EDOCBuilder.openEDOC(file, null);
        try {
            assertEquals(0, edoc.getSignatureCount());
        } finally {
            edoc.close();
        }
    }
}
