package lv.pasts.eme.edoc;

import java.io.File;

import lv.galrolia.edoc.EDoc2Builder;
import lv.pasts.eme.security.KeyAccessor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Creates or signs a number of documents in turn with one key accessor. Each document gets
 * exactly one {@link EDOCBatchCallback#beforeProcessing} and, unless that returned false, one
 * {@link EDOCBatchCallback#afterProcessing}, which may save and close it; null entries are
 * skipped. A failure of one document ends the batch with its EDOCException.
 */
public class EDOCBatch {

    private static final Logger LOG = LogManager.getLogger(EDOCBatch.class);

    /**
     * Makes a new eDoc 2.0 container of each source and signs it.
     */
    public void sign(EDOCSource[] sources, EDOCBatchCallback callback, KeyAccessor keyAccessor,
            EDOCSignatureCallback signatureCallback) throws EDOCException {
        process(sources, callback, new EDOCSignatureContext(keyAccessor, signatureCallback));
    }

    /**
     * Signs each document.
     */
    public void sign(EDOC[] edocs, EDOCBatchCallback callback, KeyAccessor keyAccessor,
            EDOCSignatureCallback signatureCallback) throws EDOCException {
        EDOCSignatureContext context = new EDOCSignatureContext(keyAccessor, signatureCallback);
        for (int i = 0; i < edocs.length; i++) {
            if (edocs[i] != null && !process(i, edocs[i], callback, context)) {
                break;
            }
        }
    }

    /**
     * Makes a new eDoc 2.0 container of each source, without signing.
     */
    public void create(EDOCSource[] sources, EDOCBatchCallback callback) throws EDOCException {
        process(sources, callback, null);
    }

    private void process(EDOCSource[] sources, EDOCBatchCallback callback, EDOCSignatureContext context)
            throws EDOCException {
        for (int i = 0; i < sources.length; i++) {
            if (sources[i] == null) {
                continue;
            }
            EDOC edoc = newEDOC(sources[i]);
            boolean goOn;
            try {
                goOn = process(i, edoc, callback, context);
            } catch (EDOCException exc) {
                // the container was made here, so it is closed here
                closeQuietly(edoc);
                throw exc;
            }
            if (!goOn) {
                break;
            }
        }
    }

    /**
     * @param context null to only create
     * @return false when the callback stops the batch
     */
    private boolean process(int index, EDOC edoc, EDOCBatchCallback callback, EDOCSignatureContext context)
            throws EDOCException {
        if (!callback.beforeProcessing(index, edoc)) {
            LOG.debug("process: document " + index + " skipped");
            return true;
        }
        if (context != null) {
            edoc.addSignature(context);
        }
        return callback.afterProcessing(index, edoc);
    }

    private static EDOC newEDOC(EDOCSource source) throws EDOCException {
        EDOC edoc;
        try {
            edoc = new EDocContainer(EDoc2Builder.newEDoc(), source.getName());
        } catch (Exception exc) {
            LOG.error(exc.getMessage(), exc);
            throw ExceptionMapper.toEDOCException(exc);
        }
        try {
            for (File file : source.getFiles()) {
                edoc.addFile(file);
            }
            return edoc;
        } catch (EDOCException exc) {
            closeQuietly(edoc);
            throw exc;
        }
    }

    private static void closeQuietly(EDOC edoc) {
        try {
            edoc.close();
        } catch (EDOCException exc) {
            LOG.warn(exc.getMessage(), exc);
        }
    }
}
