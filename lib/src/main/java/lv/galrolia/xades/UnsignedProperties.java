package lv.galrolia.xades;

import org.w3c.dom.Element;

/**
 * The {@code xades:UnsignedProperties} element. It exists only while it holds something: it is
 * created by the first write below it and removed again when a write leaves it empty.
 */
public class UnsignedProperties {

    private final Element qualifyingProperties;
    private final UnsignedSignatureProperties unsignedSignatureProperties;

    UnsignedProperties(Element qualifyingProperties) {
        this.qualifyingProperties = qualifyingProperties;
        this.unsignedSignatureProperties = new UnsignedSignatureProperties(this);
    }

    /**
     * @return the unsigned signature properties; never null
     */
    public UnsignedSignatureProperties getUnsignedSignatureProperties() {
        return unsignedSignatureProperties;
    }

    /** @return the element, or null if there is none yet */
    Element findElement() {
        return XadesXml.child(qualifyingProperties, XadesXml.XADES_NS, "UnsignedProperties");
    }

    /** @return the element, appended after SignedProperties if there was none */
    Element getOrCreateElement() {
        Element element = findElement();
        if (element == null) {
            element = XadesXml.appendElement(qualifyingProperties, XadesXml.XADES_NS, "UnsignedProperties");
        }
        return element;
    }

    void removeIfEmpty() {
        Element element = findElement();
        if (element != null && XadesXml.childElements(element).isEmpty()) {
            qualifyingProperties.removeChild(element);
        }
    }
}
