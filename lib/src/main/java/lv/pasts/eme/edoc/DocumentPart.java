package lv.pasts.eme.edoc;

import java.io.File;

/**
 * A part of an eDoc 1.x document (properties, metadata, signatures part, schema, a data file),
 * held in the work directory.
 */
class DocumentPart {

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
