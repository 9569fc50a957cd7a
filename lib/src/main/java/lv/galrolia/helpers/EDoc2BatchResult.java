package lv.galrolia.helpers;

import lv.galrolia.edoc.EDoc2;

/**
 * The outcome of one item of an {@link EDoc2Batch}: its container, signed or not, and the
 * failure of the item, if any.
 */
public class EDoc2BatchResult {

    private final String fileName;
    private final EDoc2 edoc;
    private final Exception exception;

    EDoc2BatchResult(String fileName, EDoc2 edoc, Exception exception) {
        this.fileName = fileName;
        this.edoc = edoc;
        this.exception = exception;
    }

    public boolean hasException() {
        return exception != null;
    }

    /** @return the failure of this item, or null */
    public Exception getException() {
        return exception;
    }

    /** @return the container; without a completed signature when the item failed */
    public EDoc2 getEDoc() {
        return edoc;
    }

    /** @return the name of the input file */
    public String getFileName() {
        return fileName;
    }
}
