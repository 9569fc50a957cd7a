package lv.galrolia.xades;

import org.w3c.dom.Element;

/**
 * A signing certificate property in the XAdES 1.3.2 form ({@code xades:SigningCertificate}:
 * certificate digest and issuer name/serial number).
 */
public class SigningCertificate {

    private final Element element;

    SigningCertificate(Element element) {
        this.element = element;
    }

    public Element getElement() {
        return element;
    }
}
