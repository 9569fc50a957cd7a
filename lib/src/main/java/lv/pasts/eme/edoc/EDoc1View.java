/*
 * Adapts an eDoc 1.x document, opened by EDOCBuilder.openAsEDoc2, to the EDoc2 interface so that
 * eDoc 2.0 validation code can take either format. Version, counts, writing, closing and
 * validation are passed to the wrapped EdocDocument. Every method that would change the document
 * throws EDoc2Exception with code -1. The getters for a single data object or signature declare no
 * checked exception, so they throw UnsupportedOperationException instead. Save failures from the
 * EDOC side come back as EDoc2Exception code 11.
 */
package lv.pasts.eme.edoc;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import lv.galrolia.edoc.DataObject;
import lv.galrolia.edoc.EDoc2;
import lv.galrolia.edoc.EDoc2BasicSignature;
import lv.galrolia.edoc.EDoc2Exception;
import lv.galrolia.edoc.EDoc2Signature;
import lv.galrolia.validation.ValidationPolicy;
import lv.galrolia.validation.ValidationResult;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * An eDoc 1.x document seen through the eDoc 2.0 API, for validation: its version, counts,
 * validation result and ZIP form. It cannot be changed, and its data files and signatures are
 * read through the EDOC API ({@link EDOCBuilder#openEDOC}).
 */
class EDoc1View implements EDoc2 {

    private static final Logger LOG = LogManager.getLogger(EDoc1View.class);

    /**
     * Message for every refused call; it points callers to the EDOC API, which can read and change
     * the document.
     */
    private static final String READ_ONLY = "eDoc 1.x document opened for validation; use EDOCBuilder.openEDOC";

    /**
     * The only state of the view, so every count and result reflects the document as it is at the
     * time of the call.
     */
    private final EdocDocument document;

    EDoc1View(EdocDocument document) {
        this.document = document;
    }

    @Override
    public String getVersion() {
        return document.getEdocVersion();
    }

    @Override
    public DataObject addDataObject(File file) throws EDoc2Exception {
        throw new EDoc2Exception(READ_ONLY, -1);
    }

    @Override
    public DataObject addDataObject(InputStream inputStream, String fileName, String mimeType) throws EDoc2Exception {
        throw new EDoc2Exception(READ_ONLY, -1);
    }

    @Override
    public int getDataObjectCount() {
        return document.getFileCount();
    }

    @Override
    public DataObject getDataObject(int index) {
        // Callers of getDataObject and getSignature must be ready for this unchecked exception,
        // not EDoc2Exception.
        throw new UnsupportedOperationException(READ_ONLY);
    }

    @Override
    public void removeDataObject(int index) throws EDoc2Exception {
        throw new EDoc2Exception(READ_ONLY, -1);
    }

    @Override
    public EDoc2BasicSignature addSignature() throws EDoc2Exception {
        throw new EDoc2Exception(READ_ONLY, -1);
    }

    @Override
    public EDoc2BasicSignature addSignature(Map<String, String> properties) throws EDoc2Exception {
        throw new EDoc2Exception(READ_ONLY, -1);
    }

    @Override
    public int getSignatureCount() {
        return document.getSignatureCount();
    }

    @Override
    public EDoc2Signature getSignature(int index) {
        throw new UnsupportedOperationException(READ_ONLY);
    }

    @Override
    public EDoc2Signature getSignature(String signatureId) {
        throw new UnsupportedOperationException(READ_ONLY);
    }

    @Override
    public void removeSignature(int index) throws EDoc2Exception {
        throw new EDoc2Exception(READ_ONLY, -1);
    }

    @Override
    public void removeSignature(String signatureId) throws EDoc2Exception {
        throw new EDoc2Exception(READ_ONLY, -1);
    }

    @Override
    public void writeTo(File outputFile) throws EDoc2Exception {
        try {
            document.saveTo(outputFile);
        } catch (EDOCException exc) {
            // Any EDOC reason code becomes code 11 here; the original exception, with its reason,
            // stays reachable as the cause.
            throw new EDoc2Exception(exc.getMessage(), exc, 11);
        }
    }

    @Override
    public void writeTo(OutputStream outputStream) throws EDoc2Exception {
        try {
            document.saveTo(outputStream);
        } catch (EDOCException exc) {
            throw new EDoc2Exception(exc.getMessage(), exc, 11);
        }
    }

    @Override
    public void close() {
        // openAsEDoc2 hands its freshly opened document only to this view, so closing the view is
        // what releases it.
        document.close();
    }

    @Override
    public ValidationResult validate() {
        return validate(null);
    }

    /**
     * The eDoc 1.x checks, converted; the policy does not apply to them. A validation that cannot
     * run gives a failed root result with the reason.
     */
    @Override
    public ValidationResult validate(ValidationPolicy policy) {
        try {
            // No listener is passed, so the converted tree is the only output of the check.
            return ValidationResultConverter.convert(document.validate(null));
        } catch (EDOCException exc) {
            LOG.error(exc.getMessage(), exc);
            // For example, a validation that throws with message M gives a type 0 root with the
            // document name as id, status 2 (failed) and the single reason M.
            EDOCValidatorResult failed = EDOCValidatorResult.create(0, null);
            failed.id = document.getName();
            failed.addError(exc.getMessage());
            return ValidationResultConverter.convert(failed);
        }
    }
}
