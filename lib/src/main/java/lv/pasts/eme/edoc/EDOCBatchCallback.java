package lv.pasts.eme.edoc;

/**
 * Called by {@link EDOCBatch} once before and once after each document.
 */
public interface EDOCBatchCallback {

    /**
     * @param index position of the document in the batch
     * @return false to skip this document
     */
    boolean beforeProcessing(int index, EDOC edoc);

    /**
     * The document is done (created, or signed); the callback may save and close it.
     *
     * @param index position of the document in the batch
     * @return false to stop the batch
     */
    boolean afterProcessing(int index, EDOC edoc);
}
