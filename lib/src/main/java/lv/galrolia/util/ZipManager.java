package lv.galrolia.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Extracts ZIP (ASiC) containers. Entry comments are read from the central directory, so a
 * container's format marker on an entry comment is kept.
 */
public final class ZipManager {

    private static final Logger LOG = LogManager.getLogger(ZipManager.class);

    private static final ZipManager INSTANCE = new ZipManager();

    private ZipManager() {
    }

    /**
     * @return the ZIP manager
     */
    public static ZipManager getInstance() {
        return INSTANCE;
    }

    /**
     * Temporary file name of a payload entry: flat, the same for the same name, safe on every file
     * system, letter case kept. Letters, digits, '-', '.' and '_' stay, every other UTF-8 byte is
     * percent-encoded, e.g. "dir/Ā b.txt" gives "data-dir%2F%C4%80%20b.txt".
     *
     * @param archiveName entry name in the archive
     * @return file name to store the entry under
     */
    public static String tempFileName(String archiveName) {
        return "data-" + UriEncoder.percentEncode(archiveName, "-._");
    }

    /**
     * Extracts all entries of a ZIP file into a directory.
     *
     * <p>With useTempNames, payload entries (all but "mimetype" and those under "META-INF/") are
     * stored flat under {@link #tempFileName(String)}, and each entry name → temporary name is put
     * into tempNames. Other entries keep their paths under destDir; a path leading out of destDir is
     * refused.
     *
     * @param zipFile ZIP file
     * @param destDir directory to extract into
     * @param useTempNames store payload entries under temporary names
     * @param tempNames receives entry name → temporary file name (with useTempNames)
     * @return entry name → entry comment, for entries that have a comment
     * @throws IOException if the ZIP cannot be read, a file cannot be written or an entry path
     *             leads out of destDir
     */
    public Map<String, String> unzip(File zipFile, File destDir, boolean useTempNames,
            Map<String, String> tempNames) throws IOException {
        Map<String, String> comments = new LinkedHashMap<String, String>();
        Path destPath = destDir.toPath().toAbsolutePath().normalize();

        try (ZipFile zip = new ZipFile(zipFile)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                if (entry.getComment() != null) {
                    comments.put(name, entry.getComment());
                }

                Path target;
                if (useTempNames && !entry.isDirectory() && isPayload(name)) {
                    String tempName = tempFileName(name);
                    tempNames.put(name, tempName);
                    target = destPath.resolve(tempName);
                } else {
                    target = destPath.resolve(name).normalize();
                    if (!target.startsWith(destPath)) {
                        throw new IOException("ZIP entry outside the target directory: " + name);
                    }
                }
                LOG.debug("unzip: " + name + " -> " + target);

                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    try (InputStream in = zip.getInputStream(entry)) {
                        Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
        return comments;
    }

    private static boolean isPayload(String name) {
        return !"mimetype".equals(name) && !name.startsWith("META-INF/");
    }
}
