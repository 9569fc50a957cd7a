package lv.galrolia.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Checks that a file is of the expected type by its leading magic bytes.
 */
public final class FileTypeValidator {

    private static final byte[] ZIP_MAGIC = { 'P', 'K', 3, 4 };
    private static final byte[] PDF_MAGIC = "%PDF-".getBytes(StandardCharsets.US_ASCII);

    private FileTypeValidator() {
    }

    /**
     * @param file file to check
     * @throws IOException if the file cannot be read or does not start with a ZIP local file header
     */
    public static void validateZip(File file) throws IOException {
        validate(file, ZIP_MAGIC, "ZIP");
    }

    /**
     * @param file file to check
     * @throws IOException if the file cannot be read or does not start with a PDF header
     */
    public static void validatePdf(File file) throws IOException {
        validate(file, PDF_MAGIC, "PDF");
    }

    private static void validate(File file, byte[] magic, String type) throws IOException {
        byte[] head;
        try (InputStream in = new FileInputStream(file)) {
            head = in.readNBytes(magic.length);
        }
        if (!Arrays.equals(magic, head)) {
            throw new IOException("Not a " + type + " file: " + file.getName());
        }
    }
}
