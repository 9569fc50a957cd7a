package lv.pasts.eme.util;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.file.Files;

/**
 * MIME type of a file, for the data objects of a container.
 */
public final class ContentType {

    /** The type given when nothing better is known. */
    private static final String DEFAULT_CONTENT_TYPE = "application/octet-stream";

    private ContentType() {
    }

    /**
     * Guesses the MIME type of a file: first the platform's file type detectors
     * ({@link Files#probeContentType}), then the JDK's table of file name extensions, and
     * {@code application/octet-stream} when neither knows the file.
     *
     * @param file the file
     * @return the MIME type, never null
     * @throws IOException if the file type detectors fail to read the file
     */
    public static String getContentType(File file) throws IOException {
        String contentType = Files.probeContentType(file.toPath());
        if (contentType == null) {
            contentType = URLConnection.guessContentTypeFromName(file.getName());
        }
        if (contentType == null) {
            contentType = DEFAULT_CONTENT_TYPE;
        }
        return contentType;
    }
}
