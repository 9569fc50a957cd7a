package lv.galrolia.xades;

import org.w3c.dom.Element;

/**
 * The {@code xades:SignedDataObjectProperties} element.
 */
public class SignedDataObjectProperties {

    private final Element element;

    SignedDataObjectProperties(Element element) {
        this.element = element;
    }

    /**
     * Appends {@code DataObjectFormat ObjectReference="#referenceId"} with a single MimeType child.
     *
     * @param mimeType    MIME type of the data object
     * @param referenceId Id of the ds:Reference to the data object, without "#"
     */
    public void addDataObjectFormat(String mimeType, String referenceId) {
        Element format = XadesXml.appendElement(element, XadesXml.XADES_NS, "DataObjectFormat");
        format.setAttributeNS(null, "ObjectReference", "#" + referenceId);
        XadesXml.appendText(format, XadesXml.XADES_NS, "MimeType", mimeType);
    }
}
