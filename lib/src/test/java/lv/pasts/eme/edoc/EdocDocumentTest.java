/*
 * Writes hand-made zip packages into a per-test temporary directory and opens them with
 * EDOCBuilder or EDoc2Builder. parts() builds a minimal format-1.02 package, and each refusal case
 * changes or removes one part, then checks the reason code of the resulting EDOCException. The
 * remaining tests edit and save an unsigned document, then reopen the saved file to check that the
 * changes and the properties survived.
 */
package lv.pasts.eme.edoc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lv.galrolia.edoc.EDoc2;
import lv.galrolia.edoc.EDoc2Builder;
import lv.galrolia.validation.ValidationStatus;
import lv.galrolia.validation.ValidationType;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Reading and writing eDoc 1.x packages (the layout EdocDocument describes) without signing:
 * the format checks callers rely on, changes of an unsigned document, and the read-only eDoc 2.0
 * view EDoc2Builder opens them through.
 */
class EdocDocumentTest {

    /**
     * JUnit gives each test a fresh directory, so tests can reuse names like doc.edoc without
     * clashing.
     */
    @TempDir
    File dir;

    private static Map<String, String> parts(String... dataFiles) {
        Map<String, String> parts = new LinkedHashMap<String, String>();
        parts.put("properties.xml", "<properties><core/><base><property name=\"eDoc_Format\" value=\"1.02\"/></base></properties>");
        parts.put("metadata.xml", "<metadata/>");
        parts.put("schema.xsd", "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"><xs:element name=\"metadata\"/></xs:schema>");
        parts.put("signatures.xml", "<signatures><signature_type name=\"Approval\" basic=\"false\"/></signatures>");
        StringBuilder manifest = new StringBuilder("<manifest>");
        for (String name : dataFiles) {
            manifest.append("<file name=\"").append(name).append("\"/>");
            parts.put("files/" + name, "content of " + name);
        }
        parts.put("manifest.xml", manifest.append("</manifest>").toString());
        return parts;
    }

    /**
     * Each map entry becomes one zip entry whose bytes are the value in UTF-8.
     */
    private File write(String name, Map<String, String> parts) throws IOException {
        File file = new File(dir, name);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (Map.Entry<String, String> part : parts.entrySet()) {
                zip.putNextEntry(new ZipEntry(part.getKey()));
                zip.write(part.getValue().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return file;
    }

    /**
     * Fails the test unless opening throws EDOCException, and returns that exception's reason
     * code.
     */
    private static int reason(File file) {
        return assertThrows(EDOCException.class, () -> EDOCBuilder.openEDOC(file, null)).getReason();
    }

    @Test
    void openRefusesOtherFormatsAndBrokenPackages() throws Exception {
        File text = new File(dir, "text.edoc");
        Files.writeString(text.toPath(), "not a package");
        // A file that is not a zip at all and a package declaring format 2.0 both give reason 13.
        assertEquals(13, reason(text));

        Map<String, String> version2 = parts("a.txt");
        version2.put("properties.xml", "<properties><base><property name=\"eDoc_Format\" value=\"2.0\"/></base></properties>");
        assertEquals(13, reason(write("v2.edoc", version2)));

        Map<String, String> unlisted = parts("a.txt");
        unlisted.put("files/b.txt", "not in the manifest");
        // A data file missing from the manifest, and a missing schema.xsd, both give reason 10.
        assertEquals(10, reason(write("unlisted.edoc", unlisted)));

        Map<String, String> noSchema = parts("a.txt");
        noSchema.remove("schema.xsd");
        assertEquals(10, reason(write("noschema.edoc", noSchema)));

        // A file that does not exist gives reason 1.
        assertEquals(1, reason(new File(dir, "missing.edoc")));
    }

    @Test
    void unsignedDocumentTakesFilesAndKeepsItsTemplate() throws Exception {
        EDOC edoc = EDOCBuilder.openEDOC(write("doc.edoc", parts("a.txt")), null);
        try {
            // A name with a space is accepted and later found again by containsFile after saving.
            edoc.addFile("b c.txt", "bee".getBytes(StandardCharsets.UTF_8), "text/plain");
            edoc.removeFile("a.txt");
            // Adding a name already present gives reason 4. So does changing the level of a
            // template signature type, checked next.
            assertEquals(4, assertThrows(EDOCException.class,
                () -> edoc.addFile("b c.txt", new byte[0], null)).getReason());
            SignatureType approval = edoc.getTemplate().getSignatureTypes().getSignatureTypes()[0];
            assertEquals("Approval", approval.getName());
            assertEquals(4, assertThrows(EDOCException.class, () -> approval.setSignatureLevel(1)).getReason());
            // After saveTo, the document takes the new file's name.
            edoc.saveTo(new File(dir, "saved.edoc"));
            assertEquals("saved.edoc", edoc.getName());
        } finally {
            edoc.close();
        }

        EDOC saved = EDOCBuilder.openEDOC(new File(dir, "saved.edoc"), null);
        try {
            // Of a.txt and "b c.txt", only the added file is left after the removal.
            assertEquals(1, saved.getFileCount());
            assertTrue(saved.containsFile("b c.txt"));
            assertEquals("1.02", saved.getBaseProperties().get("eDoc_Format"));
            // The saved unsigned document's critical check reports status 1.
            assertEquals(1, saved.validate(null).getCriticalResult().getCheckStatus());
        } finally {
            saved.close();
        }
    }

    @Test
    void eDoc2BuilderOpensItReadOnlyForValidation() throws Exception {
        EDoc2 edoc = EDoc2Builder.openEDoc(write("doc.edoc", parts("a.txt", "b.txt")));
        try {
            assertEquals("1.02", edoc.getVersion());
            assertEquals(2, edoc.getDataObjectCount());
            assertEquals(0, edoc.getSignatureCount());
            // validate() is called twice, once for the type and once for the status.
            assertEquals(ValidationType.ROOT, edoc.validate().getType());
            assertEquals(ValidationStatus.PASSED, edoc.validate().getStatus());
            // The read-only view refuses to add signatures, with a message naming eDoc 1.x.
            assertTrue(assertThrows(Exception.class, () -> edoc.addSignature()).getMessage().contains("eDoc 1.x"));
        } finally {
            edoc.close();
        }
    }
}
