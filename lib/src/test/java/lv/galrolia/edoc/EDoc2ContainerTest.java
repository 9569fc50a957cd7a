package lv.galrolia.edoc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import lv.galrolia.org.bouncycastle.v170.tsp.TSPAlgorithms;
import lv.galrolia.validation.SignatureProfile;
import lv.galrolia.validation.ValidationResult;
import lv.galrolia.validation.ValidationStatus;
import lv.galrolia.validation.ValidationType;

import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.utils.resolver.ResourceResolverContext;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Attr;

class EDoc2ContainerTest {

    static {
        TestSigner.useStandInConfig();
    }

    /**
     * Passed in the options map under signatureMethodURI to choose RSA with SHA-256 for the
     * signature method.
     */
    private static final String RSA_SHA256 = XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA256;

    /**
     * A fresh directory for each test; file() writes its inputs here, so each data object's name
     * is the plain file name given.
     */
    @TempDir
    File dir;

    @BeforeAll
    static void standInConfig() {
        assumeTrue(TestSigner.standInConfigPresent(), "stand-in settings (stubs.dir) missing");
    }

    @Test
    void containerFromFilesIsWrittenAsAsicEAndReopened() throws Exception {
        // The space and the non-ASCII letter in b ā.xml check that entry names are written and
        // read back unchanged.
        String[] names = { "a.txt", "b ā.xml", "c.bin" };
        EDoc2 edoc = EDoc2Builder.newEDoc();
        for (String name : names) {
            edoc.addDataObject(file(name, "content of " + name));
        }
        File container = new File(dir, "out.edoc");
        edoc.writeTo(container);
        edoc.close();

        // decided by content: mimetype first, stored, no extra field
        assertTrue(EDoc2Builder.isEDoc2(container, "out.edoc"));
        try (ZipFile zip = new ZipFile(container)) {
            List<String> entries = new ArrayList<>();
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
                entries.add(e.nextElement().getName());
            }
            // Expected order: mimetype first, then the data objects in the order they were added,
            // then the manifest last.
            assertEquals(List.of("mimetype", "a.txt", "b ā.xml", "c.bin", "META-INF/manifest.xml"), entries);
            assertEquals(ZipEntry.STORED, zip.getEntry("mimetype").getMethod());
            // The manifest entry's zip comment carries a format and library marker; only its fixed
            // prefix is checked.
            assertTrue(zip.getEntry("META-INF/manifest.xml").getComment().startsWith("EDOC/2.0; LIB/"));
            String manifest = new String(zip.getInputStream(zip.getEntry("META-INF/manifest.xml")).readAllBytes(),
                    StandardCharsets.UTF_8);
            // The root entry with full path / declares the ASiC-E media type, and a.txt is listed
            // as text/plain.
            assertTrue(manifest.contains("manifest:full-path=\"/\" manifest:media-type=\"application/vnd.etsi.asic-e+zip\""));
            assertTrue(manifest.contains("manifest:full-path=\"a.txt\" manifest:media-type=\"text/plain\""));
        }

        // The reopened data objects are read through getFile, so their content is compared from
        // files rather than from the zip entries.
        EDoc2 reopened = EDoc2Builder.openEDoc(container);
        try {
            assertEquals("2.0", reopened.getVersion());
            assertEquals(3, reopened.getDataObjectCount());
            for (int i = 0; i < names.length; i++) {
                DataObject dataObject = reopened.getDataObject(i);
                assertEquals(names[i], dataObject.getName());
                assertEquals("content of " + names[i], Files.readString(dataObject.getFile().toPath()));
            }
            assertEquals("text/plain", reopened.getDataObject(0).getMimeType());
        } finally {
            reopened.close();
        }
    }

    @Test
    void dataObjectNamesAreCheckedPerContainer() throws Exception {
        EDoc2 first = EDoc2Builder.newEDoc();
        EDoc2 second = EDoc2Builder.newEDoc();
        try {
            first.addDataObject(file("a.txt", "1"));
            // each container has its own file list
            second.addDataObject(file("a.txt", "2"));
            // Refused on the same container: a repeated name, the reserved name META-INF and a
            // name containing a path separator.
            assertThrows(EDoc2Exception.class, () -> first.addDataObject(file("a.txt", "3")));
            assertThrows(EDoc2Exception.class, () -> first.addDataObject(stream("x"), "META-INF", "text/plain"));
            assertThrows(EDoc2Exception.class, () -> first.addDataObject(stream("x"), "d/e.txt", "text/plain"));
            // After addSignature, adding a data object throws even when its name is new.
            first.addSignature();
            assertThrows(EDoc2Exception.class, () -> first.addDataObject(file("b.txt", "4")));
        } finally {
            first.close();
            second.close();
        }
    }

    @Test
    void validationFailsForChangedDataFile() throws Exception {
        // The external-signer sequence: set the certificate, take the signable bytes, sign them
        // with the JCA name from getSignatureMethodAlgorithm, hand the value back, then complete.
        TestSigner signer = new TestSigner();
        EDoc2 edoc = EDoc2Builder.newEDoc();
        edoc.addDataObject(file("a.txt", "original"));
        edoc.addDataObject(file("b.txt", "other"));
        EDoc2BasicSignature signature = edoc.addSignature(Map.of("signatureMethodURI", RSA_SHA256));
        signature.setSigningCertificate(signer.certificate);
        byte[] signableBytes = signature.getSignableBytes();
        signature.setSignatureValue(signer.sign(signature.getSignatureMethodAlgorithm(), signableBytes));
        signature.complete();
        File good = new File(dir, "good.edoc");
        edoc.writeTo(good);
        edoc.close();

        // a good container validates in EDoc2BatchTest
        File changed = new File(dir, "changed.edoc");
        // Only a.txt's bytes change; every other entry, the signature XML included, is copied as
        // is.
        replaceEntry(good, changed, "a.txt", "changed");
        ValidationResult result = validate(changed);
        // The signature value still passes because the signed bytes are untouched; only the
        // reference check, which compares the data objects' digests, fails.
        assertEquals(ValidationStatus.PASSED, TestSigner.find(result, ValidationType.SIGNATURE_VALUE).getStatus());
        assertEquals(ValidationStatus.FAILED,
                TestSigner.find(result, ValidationType.SIGNATURE_EDOC_DATA_OBJECT_REFERENCES).getStatus());
    }

    @Test
    void detachedSignatureCoversTheGivenDigests() throws Exception {
        TestSigner signer = new TestSigner();
        // Only the name, media type and SHA-256 of the content are given, so the detached
        // signature is made without the content itself.
        EDoc2FileDigest digest = digest("a b.txt", "payload");
        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        // Created and written inside try-with-resources, so the detached signature is closed only
        // after writeTo.
        try (EDoc2DetachedSignature detached = EDoc2DetachedSignature.create(List.of(digest), signer.certificate, "S0", null)) {
            EDoc2BasicSignature signature = detached.getSignature();
            signature.setSignatureValue(signer.sign(signature.getSignatureMethodAlgorithm(), signature.getSignableBytes()));
            detached.writeTo(xml);
        }

        // Reopened with the same digest list and id, so validate can check the references without
        // the files.
        try (EDoc2DetachedSignature reopened = EDoc2DetachedSignature.reopen(
                new ByteArrayInputStream(xml.toByteArray()), List.of(digest), "S0")) {
            ValidationResult result = reopened.validate(null);
            assertEquals(ValidationStatus.PASSED,
                    TestSigner.find(result, ValidationType.SIGNATURE_EDOC_DATA_OBJECT_REFERENCES).getStatus());
            assertEquals(ValidationStatus.PASSED, TestSigner.find(result, ValidationType.SIGNATURE_VALUE).getStatus());
        }
        // Reopening against the digest of different content throws at once with reason code 22,
        // before any validate call.
        EDoc2Exception refused = assertThrows(EDoc2Exception.class, () -> EDoc2DetachedSignature.reopen(
                new ByteArrayInputStream(xml.toByteArray()), List.of(digest("a b.txt", "other")), "S0"));
        assertEquals(22, refused.getReason());
    }

    @Test
    void assemblerWritesAcceptedLtSignatureIntoContainer() throws Exception {
        TestSigner signer = new TestSigner();
        byte[] payload = "payload".getBytes(StandardCharsets.UTF_8);
        EDoc2FileDigest digest = digest("a.txt", "payload");
        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        try (EDoc2DetachedSignature detached = EDoc2DetachedSignature.create(List.of(digest), signer.certificate, "S0", null)) {
            EDoc2BasicSignature signature = detached.getSignature();
            signature.setSignatureValue(signer.sign(signature.getSignatureMethodAlgorithm(), signature.getSignableBytes()));
            // Adds the qualified parts: a time stamp over the SHA-256 digest of the signature
            // value, the certificate values and the revocation values, which give the profile
            // checked below.
            EDoc2QualifiedSignature qualified = signature.qualifiedSignature();
            qualified.setSignatureTimestamps(List.of(
                    signer.timeStampToken(TSPAlgorithms.SHA256, qualified.getSignatureValueDigest("SHA-256"))));
            qualified.setCertificateValues(List.of(signer.certificate.getEncoded()));
            qualified.setRevocationValues(null, List.of(new byte[] { 1, 2, 3 }));
            detached.writeTo(xml);
        }
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        // Identifies the accepted signature by its id, the SHA-256 of its XML and the SHA-256 of
        // the signing certificate; the supplier builds a new stream on each call, so the XML can
        // be read more than once.
        EDoc2AsicEAssembler.AcceptedSignature accepted = new EDoc2AsicEAssembler.AcceptedSignature("S0",
                sha256.digest(xml.toByteArray()), sha256.digest(signer.certificate.getEncoded()),
                () -> new ByteArrayInputStream(xml.toByteArray()));

        File container = new File(dir, "assembled.asice");
        try (FileOutputStream out = new FileOutputStream(container)) {
            // Each payload pairs a digest with a supplier of its bytes; the refusal below shows
            // that the bytes are checked against that digest.
            EDoc2AsicEAssembler.writeTo(List.of(new EDoc2AsicEAssembler.Payload(digest,
                    () -> new ByteArrayInputStream(payload))), List.of(accepted).iterator(), 1, out);
        }
        // The name passed differs from the file's name; the check goes by content, as in the first
        // test.
        assertTrue(EDoc2Builder.isEDoc2(container, "assembled.edoc"));
        EDoc2 edoc = EDoc2Builder.openEDoc(container);
        try {
            assertEquals(1, edoc.getSignatureCount());
            assertEquals(SignatureProfile.QUALIFIED_SIGNATURE, edoc.getSignature(0).getProfile());
            assertArrayEquals(payload, Files.readAllBytes(edoc.getDataObject(0).getFile().toPath()));
            assertEquals(ValidationStatus.PASSED, TestSigner.find(edoc.validate(),
                    ValidationType.SIGNATURE_EDOC_DATA_OBJECT_REFERENCES).getStatus());
        } finally {
            edoc.close();
        }

        // a payload that differs from its accepted digest is refused
        EDoc2Exception refused = assertThrows(EDoc2Exception.class, () -> EDoc2AsicEAssembler.writeTo(
                List.of(new EDoc2AsicEAssembler.Payload(digest, () -> stream("changed"))),
                List.of(accepted).iterator(), 1, new ByteArrayOutputStream()));
        // A payload whose bytes do not match the accepted digest fails with reason code 11.
        assertEquals(11, refused.getReason());
    }

    @Test
    void sha1TimeStampIsRefused() throws Exception {
        // an rsa-sha1 signature method is refused in EDoc2BatchTest
        TestSigner signer = new TestSigner();
        EDoc2 edoc = EDoc2Builder.newEDoc();
        try {
            edoc.addDataObject(file("a.txt", "data"));
            EDoc2BasicSignature signature = edoc.addSignature();
            signature.setSigningCertificate(signer.certificate);
            signature.setSignatureValue(signer.sign(signature.getSignatureMethodAlgorithm(), signature.getSignableBytes()));
            EDoc2QualifiedSignature qualified = signature.qualifiedSignature();
            // The token gets a SHA-1 imprint over the SHA-1 digest of the signature value.
            byte[] sha1Token = signer.timeStampToken(TSPAlgorithms.SHA1, qualified.getSignatureValueDigest("SHA-1"));
            EDoc2Exception refused = assertThrows(EDoc2Exception.class,
                    () -> qualified.setSignatureTimestamps(Collections.singletonList(sha1Token)));
            assertTrue(refused.getMessage().startsWith("Deprecated MessageDigest algorithm"));
            // The refused token is not kept: the list is still empty after the exception.
            assertTrue(qualified.getSignatureTimestamps().isEmpty());
        } finally {
            edoc.close();
        }
    }

    /**
     * Closes the container even when validate throws; the returned result is read by callers after
     * the container is closed.
     */
    private ValidationResult validate(File container) throws Exception {
        EDoc2 edoc = EDoc2Builder.openEDoc(container);
        try {
            return edoc.validate();
        } finally {
            edoc.close();
        }
    }

    @Test
    void referenceToLocalFileIsResolvedByItsDecodedName() throws Exception {
        file("b ā.txt", "beside the base");
        // The URI holds the percent-encoded name: %20 is a space and %C4%81 the UTF-8 bytes of ā.
        Attr uri = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createAttribute("URI");
        uri.setValue("b%20%C4%81.txt");
        // Resolved against the temporary directory as base URI with secure validation off; the
        // resolver has to decode the name to find the b ā.txt written above.
        XMLSignatureInput input = new LocalFileResolver().engineResolveURI(
                new ResourceResolverContext(uri, dir.toURI().toASCIIString(), false));
        assertArrayEquals("beside the base".getBytes(StandardCharsets.UTF_8), input.getBytes());
    }

    /**
     * Writes the content into the test directory and returns the file, so a data object added from
     * it is named name.
     */
    private File file(String name, String content) throws Exception {
        File file = new File(dir, name);
        Files.writeString(file.toPath(), content);
        return file;
    }

    private static InputStream stream(String content) {
        return new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * SHA-256 over the UTF-8 bytes with media type text/plain; the same name and content give
     * equal digests, which the detached and assembler tests rely on when they compare.
     */
    private static EDoc2FileDigest digest(String name, String content) throws Exception {
        return new EDoc2FileDigest(name, "text/plain", EDoc2FileDigest.SHA256,
                MessageDigest.getInstance("SHA-256").digest(content.getBytes(StandardCharsets.UTF_8)));
    }

    /** Copies a container with one entry's content replaced (mimetype stays first and stored). */
    private static void replaceEntry(File source, File target, String name, String content) throws Exception {
        try (ZipFile zip = new ZipFile(source); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(target))) {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
                ZipEntry entry = e.nextElement();
                byte[] bytes = name.equals(entry.getName()) ? content.getBytes(StandardCharsets.UTF_8)
                        : zip.getInputStream(entry).readAllBytes();
                // The copy constructor keeps a stored entry's size and CRC, so only a deflated
                // entry may be replaced, or ZipOutputStream rejects the mismatch; a new ZipEntry
                // lets size and CRC be computed again.
                ZipEntry copy = (entry.getMethod() == ZipEntry.STORED) ? new ZipEntry(entry) : new ZipEntry(entry.getName());
                // Keeps the comment, such as the manifest's format marker.
                copy.setComment(entry.getComment());
                out.putNextEntry(copy);
                out.write(bytes);
                out.closeEntry();
            }
        }
    }
}
