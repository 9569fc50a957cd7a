/*
 * Checks the batch signer, which wraps each input file in its own container. Signable bytes and
 * algorithm names come back per file name, and signature values go back in a map keyed the same
 * way. complete reports one result per file in input order. A file left without a value, or signed
 * with SHA-1, comes back with an exception and an unsigned container that still holds its data
 * object.
 */
package lv.galrolia.helpers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lv.galrolia.edoc.EDoc2;
import lv.galrolia.edoc.EDoc2Builder;
import lv.galrolia.edoc.EDoc2Exception;
import lv.galrolia.edoc.EDoc2Signature;
import lv.galrolia.edoc.SignatureProductionPlace;
import lv.galrolia.edoc.TestSigner;
import lv.galrolia.validation.ValidationResult;
import lv.galrolia.validation.ValidationStatus;
import lv.galrolia.validation.ValidationType;

import org.apache.xml.security.signature.XMLSignature;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EDoc2BatchTest {

    static {
        // Sets the configuration URL before any test runs; with no stubs.dir the class is skipped
        // by standInConfig.
        TestSigner.useStandInConfig();
    }

    @TempDir
    File dir;

    @BeforeAll
    static void standInConfig() {
        assumeTrue(TestSigner.standInConfigPresent(), "stand-in settings (stubs.dir) missing");
    }

    @Test
    void externalSignerSignsEachFileInItsOwnContainer() throws Exception {
        TestSigner signer = new TestSigner();
        // Two files give two containers, each holding one data object.
        EDoc2Batch batch = EDoc2Batch.fromFiles(new File[] { file("a.txt"), file("b.txt") });
        try {
            batch.setSigningCertificate(signer.certificate);
            // Place and claimed role are set once for the batch and checked again after a.txt's
            // container is reopened.
            batch.setSignatureProductionPlace(new SignatureProductionPlace("Riga"));
            batch.setSignerClaimedRoles(List.of("Manager"));
            Map<String, byte[]> signableBytes = batch.getSignableBytes(
                    Map.of("signatureMethodURI", XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA256));
            Map<String, String> algorithms = batch.getSignatureMethodAlgorithm();
            // Both maps are keyed by file name and must cover the same files.
            assertEquals(signableBytes.keySet(), algorithms.keySet());
            assertEquals("SHA256withRSA", algorithms.get("a.txt"));

            // only a.txt gets a value: b.txt must not keep a half-made signature
            Map<String, byte[]> values = new HashMap<>();
            values.put("a.txt", signer.sign(algorithms.get("a.txt"), signableBytes.get("a.txt")));
            batch.setSignatureValue(values);

            // b.txt got no value, so its result carries an exception and a container with no
            // signature, while a.txt's container is signed.
            List<EDoc2BatchResult> results = batch.complete();
            assertEquals(List.of("a.txt", "b.txt"), List.of(results.get(0).getFileName(), results.get(1).getFileName()));
            assertFalse(results.get(0).hasException());
            assertTrue(results.get(1).hasException());
            assertEquals(0, results.get(1).getEDoc().getSignatureCount());

            File signed = new File(dir, "a.txt.edoc");
            // Written and reopened to show that the certificate, place and role, and a passing
            // validation, survive a write.
            results.get(0).getEDoc().writeTo(signed);
            EDoc2 edoc = EDoc2Builder.openEDoc(signed);
            try {
                assertEquals(1, edoc.getDataObjectCount());
                assertEquals("a.txt", edoc.getDataObject(0).getName());
                EDoc2Signature signature = edoc.getSignature(0);
                assertEquals(signer.certificate, signature.getSigningCertificate());
                assertEquals("Riga", signature.getSignatureProductionPlace().city);
                assertEquals(List.of("Manager"), signature.getSignerClaimedRoles());
                ValidationResult result = signature.validate();
                assertEquals(ValidationStatus.PASSED, TestSigner.find(result, ValidationType.SIGNATURE_VALUE).getStatus());
                assertEquals(ValidationStatus.PASSED,
                        TestSigner.find(result, ValidationType.SIGNATURE_EDOC_DATA_OBJECT_REFERENCES).getStatus());
            } finally {
                edoc.close();
            }
        } finally {
            batch.close();
        }
    }

    @Test
    void sha1IsRefusedAndContainersStayUnsigned() throws Exception {
        TestSigner signer = new TestSigner();
        EDoc2Batch batch = EDoc2Batch.fromFiles(new File[] { file("a.txt") });
        try {
            batch.setSigningCertificate(signer.certificate);
            // With rsa-sha1, no file gets signable bytes, so the map is empty.
            assertTrue(batch.getSignableBytes(
                    Map.of("signatureMethodURI", "http://www.w3.org/2000/09/xmldsig#rsa-sha1")).isEmpty());
            // refused before any time-stamping authority is asked
            EDoc2Exception refused = assertThrows(EDoc2Exception.class, () -> batch.setSignatureTimestamps("SHA-1", null));
            assertTrue(refused.getMessage().startsWith("Deprecated MessageDigest algorithm"));

            // complete still returns a result for the file, holding the SignatureMethod exception
            // and the container with its data object but no signature.
            EDoc2BatchResult result = batch.complete().get(0);
            assertTrue(result.getException().getMessage().startsWith("Deprecated SignatureMethod algorithm"));
            assertEquals(0, result.getEDoc().getSignatureCount());
            assertEquals(1, result.getEDoc().getDataObjectCount());
        } finally {
            batch.close();
        }
    }

    /**
     * The content is the name prefixed by "content of ", so each file's bytes differ.
     */
    private File file(String name) throws Exception {
        File file = new File(dir, name);
        Files.writeString(file.toPath(), "content of " + name);
        return file;
    }
}
