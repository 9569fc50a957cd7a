package lv.pasts.eme.edoc;

import java.io.File;

/**
 * A fixed part of an eDoc 1.x document (properties, metadata, signatures part, schema), held in
 * the work directory.
 */
final class DocumentPart {

    final File file;

    DocumentPart(File file) {
        this.file = file;
    }

    /**
     * @return the ID of the part under the document's base URI
     */
    String getReference(String baseURI) throws EDOCException {
        return EdocDocument.computeId(file, baseURI);
    }
}
