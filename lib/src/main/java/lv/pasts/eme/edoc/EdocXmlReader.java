package lv.pasts.eme.edoc;

import java.io.File;

import lv.galrolia.util.XmlDocument;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the XML parts and signature files of eDoc 1.x documents: namespace aware, no DOCTYPE.
 */
final class EdocXmlReader {

    private final boolean registerIds;

    /**
     * @param registerIds true to register every "Id" attribute as an XML ID, so that same-document
     *            references of a signature resolve in the document read
     */
    EdocXmlReader(boolean registerIds) {
        this.registerIds = registerIds;
    }

    Document read(File file) throws Exception {
        Document doc = XmlDocument.parseDocument(file);
        if (registerIds) {
            NodeList elements = doc.getElementsByTagNameNS("*", "*");
            for (int i = 0; i < elements.getLength(); i++) {
                Element element = (Element) elements.item(i);
                if (element.hasAttributeNS(null, "Id")) {
                    element.setIdAttributeNS(null, "Id", true);
                }
            }
        }
        return doc;
    }
}
