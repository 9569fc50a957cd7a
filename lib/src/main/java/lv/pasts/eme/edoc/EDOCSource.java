package lv.pasts.eme.edoc;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * The makings of a new document for {@link EDOCBatch}: its name and the files to put in it.
 */
public class EDOCSource {

    private final String name;

    private final List<File> files = new ArrayList<File>();

    /**
     * @param name name of the document to make
     */
    public EDOCSource(String name) {
        this.name = name;
    }

    /**
     * @throws FileNotFoundException if the file is not a readable file
     */
    public void addFile(File file) throws FileNotFoundException {
        if (!file.isFile() || !file.canRead()) {
            throw new FileNotFoundException("Not a readable file: " + file);
        }
        files.add(file);
    }

    String getName() {
        return name;
    }

    List<File> getFiles() {
        return files;
    }
}
