/*
 * Pairs the SignedProperties element with wrappers for its two children, as built by
 * QualifyingProperties for both loaded and new signatures; the getters return those same wrappers,
 * so their setters edit this element's DOM children.
 */
package lv.galrolia.xades;

import org.w3c.dom.Element;

/**
 * The {@code xades:SignedProperties} element: exactly SignedSignatureProperties and
 * SignedDataObjectProperties. Its {@code Id} is what the SignedProperties reference points at.
 */
public class SignedProperties {

    private final Element element;
    private final SignedSignatureProperties signedSignatureProperties;
    private final SignedDataObjectProperties signedDataObjectProperties;

    /**
     * Nothing is checked here, so QualifyingProperties refuses a missing child before calling
     * this.
     */
    SignedProperties(Element element,
                     SignedSignatureProperties signedSignatureProperties,
                     SignedDataObjectProperties signedDataObjectProperties) {
        this.element = element;
        this.signedSignatureProperties = signedSignatureProperties;
        this.signedDataObjectProperties = signedDataObjectProperties;
    }

    public Element getElement() {
        return element;
    }

    public SignedSignatureProperties getSignedSignatureProperties() {
        return signedSignatureProperties;
    }

    public SignedDataObjectProperties getSignedDataObjectProperties() {
        return signedDataObjectProperties;
    }
}
