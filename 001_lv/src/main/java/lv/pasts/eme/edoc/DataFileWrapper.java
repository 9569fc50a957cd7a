package lv.pasts.eme.edoc;

import java.io.File;

import lv.galrolia.edoc.DataObject;

/**
 * A data file: of an eDoc 2.0 container (its DataObject) or of an eDoc 1.x document (an entry of
 * its manifest).
 */
class DataFileWrapper implements EDOCDataFile {

    final String name;

    final String contentType;

    /** The file holding the data in the work directory */
    final File file;

    DataFileWrapper(DataObject dataObject) {
        this(dataObject.getName(), dataObject.getMimeType(), dataObject.getFile());
    }

    DataFileWrapper(String name, String contentType, File file) {
        this.name = name;
        this.contentType = contentType;
        this.file = file;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * @return the ID of the data file's part under the document's base URI (eDoc 1.x)
     */
    String getReference(String baseURI) throws EDOCException {
        return EdocDocument.computeId(file, baseURI);
    }
}
