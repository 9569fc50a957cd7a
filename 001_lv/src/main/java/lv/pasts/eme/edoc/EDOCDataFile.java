package lv.pasts.eme.edoc;

/**
 * A data file of an {@link EDOC}.
 */
public interface EDOCDataFile {

    /**
     * @return the file's name in the document
     */
    String getName();
}
