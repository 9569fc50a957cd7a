package lv.pasts.eme.edoc;

import java.io.File;

import lv.galrolia.edoc.DataObject;

/**
 * A data file: of an eDoc 2.0 container (its DataObject) or of an eDoc 1.x document (an entry of
 * its manifest). Its file is the one holding the data in the work directory.
 */
class DataFileWrapper extends DocumentPart implements EDOCDataFile {

    final String name;

    final String contentType;

    DataFileWrapper(DataObject dataObject) {
        this(dataObject.getName(), dataObject.getMimeType(), dataObject.getFile());
    }

    DataFileWrapper(String name, String contentType, File file) {
        super(file);
        this.name = name;
        this.contentType = contentType;
    }
}
