package lv.pasts.eme.edoc;

import java.util.Collections;

/**
 * The template of an eDoc 2.0 container, which defines none: one simple signature type allowing
 * all three levels, and no document definition to check against.
 */
class DefaultTemplate implements EDOCTemplate {

    private final SignatureTypeList signatureTypes;

    DefaultTemplate() {
        SignatureType simple = new SignatureType("");
        simple.setTemplate(this);
        signatureTypes = new SignatureTypeList(Collections.singletonList(simple));
    }

    @Override
    public SignatureTypeList getSignatureTypes() {
        return signatureTypes;
    }

    @Override
    public EDOCValidatorResult validate(EDOCValidatorListener listener) {
        return EDOCValidatorResult.create(22, listener);
    }
}
