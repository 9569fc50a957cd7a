package lv.pasts.eme.edoc;

import java.io.File;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import lv.galrolia.edoc.EDoc2;
import lv.galrolia.edoc.EDoc2Builder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Makes and opens documents of the EDOC API: new documents are eDoc 2.0 (ASiC-E) containers;
 * opened files are eDoc 2.0 containers or eDoc 1.x documents (see {@link EdocDocument}).
 */
public final class EDOCBuilder {

    private static final Logger LOG = LogManager.getLogger(EDOCBuilder.class);

    private EDOCBuilder() {
    }

    /**
     * @return a new, empty eDoc 2.0 container; it is named when saved to a file
     */
    public static EDOC newEDOC() throws EDOCException {
        try {
            return new EDocContainer(EDoc2Builder.newEDoc(), null);
        } catch (Exception exc) {
            LOG.error(exc.getMessage(), exc);
            throw ExceptionMapper.toEDOCException(exc);
        }
    }

    /**
     * @param name the document's file name, which may tell the format; null for the file's name
     * @throws EDOCException reason 1 if the file cannot be read, 13 if it is in neither format,
     *             10 if its structure is broken
     */
    public static EDOC openEDOC(File file, String name) throws EDOCException {
        String documentName = name != null ? name : file.getName();
        if (!file.isFile() || !file.canRead()) {
            throw new EDOCException("Cannot read file: " + file, 1);
        }
        if (EDoc2Builder.isEDoc2(file, documentName)) {
            try {
                return new EDocContainer(EDoc2Builder.openEDoc(file), documentName);
            } catch (Exception exc) {
                LOG.error(exc.getMessage(), exc);
                throw ExceptionMapper.toEDOCException(exc);
            }
        }
        return EdocDocument.open(file, documentName);
    }

    /**
     * Opens an eDoc 1.x document read-only through the eDoc 2.0 API, for validation.
     *
     * @param name the document's file name; null for the file's name
     * @throws EDOCException as {@link #openEDOC(File, String)} for an eDoc 1.x document
     */
    public static EDoc2 openAsEDoc2(File file, String name) throws EDOCException {
        return new EDoc1View(EdocDocument.open(file, name != null ? name : file.getName()));
    }

    /**
     * @return the last segment of the URL's path, URL-decoded
     */
    static String getFileName(URL url) {
        String path = url.getPath();
        String segment = path.substring(path.lastIndexOf('/') + 1);
        return URLDecoder.decode(segment, StandardCharsets.UTF_8);
    }
}
