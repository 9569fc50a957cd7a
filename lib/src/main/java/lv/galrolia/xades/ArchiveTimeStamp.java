package lv.galrolia.xades;

import org.w3c.dom.Element;

/**
 * A {@code xadesv141:ArchiveTimeStamp} (or the older {@code xades:ArchiveTimeStamp}).
 */
public class ArchiveTimeStamp {

    private final Element element;

    ArchiveTimeStamp(Element element) {
        this.element = element;
    }

    /**
     * @return the DER time-stamp token, or null if the element holds none
     */
    public byte[] getEncapsulatedTimeStamp() {
        return XadesXml.encapsulatedTimeStamp(element);
    }
}
