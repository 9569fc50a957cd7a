package lv.galrolia.xades;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * A {@code xades:RevocationValues} element: encapsulated CRLs and OCSP responses.
 */
public class RevocationValues {

    private final Element element;

    RevocationValues(Element element) {
        this.element = element;
    }

    /**
     * @return the DER OCSP responses; empty if there are none
     */
    public List<byte[]> getOCSPvalues() {
        return values("OCSPValues", "EncapsulatedOCSPValue");
    }

    /**
     * @return the DER CRLs; empty if there are none
     */
    public List<byte[]> getCRLvalues() {
        return values("CRLValues", "EncapsulatedCRLValue");
    }

    private List<byte[]> values(String listName, String valueName) {
        Element list = XadesXml.child(element, XadesXml.XADES_NS, listName);
        return (list != null) ? XadesXml.decodeChildren(list, XadesXml.XADES_NS, valueName) : new ArrayList<>();
    }
}
