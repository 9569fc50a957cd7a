package lv.pasts.eme.edoc;

/**
 * The template of an {@link EDOC}: the signature types it takes, and the check of the document
 * against its definition.
 */
public interface EDOCTemplate {

    SignatureTypeList getSignatureTypes();

    /**
     * @param listener may be null
     * @return a result of type 22
     */
    EDOCValidatorResult validate(EDOCValidatorListener listener) throws EDOCException;
}
