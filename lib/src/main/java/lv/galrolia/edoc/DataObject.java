package lv.galrolia.edoc;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * A data file of an {@link EDoc2} container: its URI (the RFC 3986 form of the archive name),
 * MIME type, and the work-directory file holding its bytes.
 */
public class DataObject {

    private final URI uri;
    private final String mimeType;
    private final File file;

    /**
     * @param mimeType MIME type; null (unknown) gives "application/octet-stream"
     * @param file file with the bytes, or null when only digests are known (detached signatures)
     */
    DataObject(URI uri, String mimeType, File file) {
        this.uri = uri;
        this.mimeType = (mimeType != null) ? mimeType : "application/octet-stream";
        this.file = file;
    }

    public URI getURI() {
        return uri;
    }

    public String getMimeType() {
        return mimeType;
    }

    public File getFile() {
        return file;
    }

    /** @return the name in the archive */
    public String getName() {
        try {
            return DataObjectResolver.decodeUriToPath(uri.toString());
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
