package lv.galrolia.edoc;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import lv.galrolia.util.UriEncoder;
import lv.galrolia.util.ZipManager;

/**
 * Maps archive names of data objects to reference URIs and to the flat temporary files in a
 * container's work directory.
 */
final class DataObjectResolver {

    private DataObjectResolver() {
    }

    /**
     * @param tempNames receives archive name → temporary name, if not null
     * @return the temporary file name, the one {@link ZipManager} unpacks the entry to
     */
    static String encodeTempFileName(String archiveName, Map<String, String> tempNames) throws URISyntaxException {
        String tempName = ZipManager.tempFileName(archiveName);
        if (tempNames != null) {
            tempNames.put(archiveName, tempName);
        }
        return tempName;
    }

    /** @return the RFC 3986 relative URI of an archive name */
    static URI encodePathToUri(String archiveName) throws URISyntaxException {
        return UriEncoder.encodeRfc3986(archiveName);
    }

    /**
     * The inverse of {@link UriEncoder#encodeRfc3986(String)}: percent escapes are decoded as
     * UTF-8 bytes, every other character stays (a '+' is not a space).
     *
     * @throws URISyntaxException on a malformed escape
     */
    static String decodeUriToPath(String uri) throws URISyntaxException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < uri.length(); ) {
            int escape = uri.indexOf('%', i);
            int end = (escape == -1) ? uri.length() : escape;
            bytes.writeBytes(uri.substring(i, end).getBytes(StandardCharsets.UTF_8));
            if (escape == -1) {
                break;
            }
            int hi = (escape + 2 < uri.length()) ? Character.digit(uri.charAt(escape + 1), 16) : -1;
            int lo = (hi != -1) ? Character.digit(uri.charAt(escape + 2), 16) : -1;
            if (lo == -1) {
                throw new URISyntaxException(uri, "Malformed escape", escape);
            }
            bytes.write((hi << 4) | lo);
            i = escape + 3;
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    /** @return the data object of an unpacked archive entry (MIME type not known here) */
    static DataObject resolveDataFileByName(File dir, String archiveName) throws URISyntaxException {
        return new DataObject(encodePathToUri(archiveName), null, new File(dir, encodeTempFileName(archiveName, null)));
    }

    /** @return the data object whose temporary file in dir exists for this URI, or null */
    static DataObject resolveDataFileByUri(File dir, URI uri) throws URISyntaxException {
        String archiveName = decodeUriToPath(uri.toString());
        File file = new File(dir, encodeTempFileName(archiveName, null));
        return file.isFile() ? new DataObject(uri, null, file) : null;
    }
}
