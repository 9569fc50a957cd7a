package lv.galrolia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZipManagerTest {

    private static final String MIMETYPE = "application/vnd.etsi.asic-e+zip";

    @TempDir
    File dir;

    @Test
    void unzipKeepsCommentsAndStoresPayloadsFlatUnderTempNames() throws IOException {
        File zip = zip("c.edoc", "../up.txt");
        File dest = new File(dir, "dest");
        dest.mkdir();
        Map<String, String> tempNames = new HashMap<>();

        Map<String, String> comments = ZipManager.getInstance().unzip(zip, dest, true, tempNames);

        assertEquals(Map.of("META-INF/manifest.xml", "EDOC/2.0; LIB/1"), comments);
        assertEquals(MIMETYPE, read(new File(dest, "mimetype")));
        assertEquals("<manifest/>", read(new File(dest, "META-INF/manifest.xml")));
        assertEquals(Map.of("Ā b.txt", "data-%C4%80%20b.txt", "../up.txt", "data-..%2Fup.txt"), tempNames);
        assertEquals("payload Ā b.txt", read(new File(dest, "data-%C4%80%20b.txt")));
        // the payload named "../up.txt" stays inside the directory under its flat temp name
        assertEquals("payload ../up.txt", read(new File(dest, "data-..%2Fup.txt")));
        assertFalse(new File(dir, "up.txt").exists());
    }

    @Test
    void unzipWithOwnNamesRefusesEntriesLeavingTheDirectory() throws IOException {
        File zip = zip("evil.zip", "../up.txt");
        File dest = new File(dir, "dest");
        dest.mkdir();

        assertThrows(IOException.class, () -> ZipManager.getInstance().unzip(zip, dest, false, null));
        assertFalse(new File(dir, "up.txt").exists());

        File plain = zip("plain.zip", "sub/a.txt");
        ZipManager.getInstance().unzip(plain, dest, false, null);
        assertEquals("payload sub/a.txt", read(new File(dest, "sub/a.txt")));

        assertTrue(Stream.deleteFile(dest));
        assertFalse(dest.exists());
    }

    @Test
    void fileTypeValidatorRefusesWrongFiles() throws IOException {
        File zip = zip("c.edoc", "a.txt");
        File pdf = new File(dir, "a.pdf");
        Files.write(pdf.toPath(), "%PDF-1.7\n".getBytes(StandardCharsets.US_ASCII));
        File empty = new File(dir, "empty");
        empty.createNewFile();

        FileTypeValidator.validateZip(zip);
        FileTypeValidator.validatePdf(pdf);
        assertThrows(IOException.class, () -> FileTypeValidator.validateZip(pdf));
        assertThrows(IOException.class, () -> FileTypeValidator.validatePdf(zip));
        assertThrows(IOException.class, () -> FileTypeValidator.validateZip(empty));
    }

    /** An ASiC-E like ZIP: stored mimetype, a commented manifest, "Ā b.txt" and the given payload. */
    private File zip(String name, String extraPayload) throws IOException {
        File file = new File(dir, name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            byte[] mimetype = MIMETYPE.getBytes(StandardCharsets.US_ASCII);
            ZipEntry entry = new ZipEntry("mimetype");
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(mimetype.length);
            CRC32 crc = new CRC32();
            crc.update(mimetype);
            entry.setCrc(crc.getValue());
            out.putNextEntry(entry);
            out.write(mimetype);

            entry = new ZipEntry("META-INF/manifest.xml");
            entry.setComment("EDOC/2.0; LIB/1");
            out.putNextEntry(entry);
            out.write("<manifest/>".getBytes(StandardCharsets.UTF_8));

            for (String payload : new String[] { "Ā b.txt", extraPayload }) {
                out.putNextEntry(new ZipEntry(payload));
                out.write(("payload " + payload).getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
