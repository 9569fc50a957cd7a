package lv.galrolia.asic;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import lv.galrolia.util.XmlDocument;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Helpers for the XML documents of an ASiC container (signature files, manifest).
 */
public final class SignatureDocuments {

    private SignatureDocuments() {
    }

    /**
     * Registers every "Id" attribute of a parsed signature document as an XML ID, so that
     * same-document references ("#id") resolve through getElementById.
     *
     * @throws ContainerStructureException if two elements have the same Id
     */
    public static void prepare(Document document) throws ContainerStructureException {
        prepare(document.getDocumentElement(), new HashSet<String>());
    }

    private static void prepare(Element element, Set<String> ids) throws ContainerStructureException {
        if (element.hasAttributeNS(null, "Id")) {
            if (!ids.add(element.getAttributeNS(null, "Id"))) {
                throw new ContainerStructureException("Duplicate Id: " + element.getAttributeNS(null, "Id"));
            }
            element.setIdAttributeNS(null, "Id", true);
        }
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                prepare((Element) child, ids);
            }
        }
    }

    /**
     * Writes a document as UTF-8 exactly as it is in memory (no indentation added, so signed
     * content keeps its bytes). The stream is not closed.
     */
    public static void write(Document document, OutputStream outputStream) throws IOException {
        try {
            Transformer transformer = XmlDocument.getTransformerFactory().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.setOutputProperty(OutputKeys.INDENT, "no");
            transformer.transform(new DOMSource(document), new StreamResult(outputStream));
        } catch (TransformerException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
