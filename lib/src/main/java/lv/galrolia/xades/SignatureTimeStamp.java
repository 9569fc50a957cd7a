package lv.galrolia.xades;

import org.w3c.dom.Element;

/**
 * A {@code xades:SignatureTimeStamp}: a time-stamp over the canonicalized ds:SignatureValue.
 */
public class SignatureTimeStamp {

    private final Element element;

    SignatureTimeStamp(Element element) {
        this.element = element;
    }

    /**
     * @return the DER time-stamp token, or null if the element holds none
     */
    public byte[] getEncapsulatedTimeStamp() {
        return XadesXml.encapsulatedTimeStamp(element);
    }
}
