package lv.galrolia.xades;

import java.util.ArrayList;
import java.util.List;

import lv.galrolia.util.XmlDocument;
import lv.pasts.eme.util.Base64;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * DOM helpers shared by the XAdES wrappers. New elements take the prefix already bound to their
 * namespace where they are inserted, so canonicalized subtrees carry no redundant declarations;
 * only where no prefix is bound is one declared on the new element itself.
 */
final class XadesXml {

    static final String XADES_NS = "http://uri.etsi.org/01903/v1.3.2#";
    static final String XADES141_NS = "http://uri.etsi.org/01903/v1.4.1#";
    static final String DS_NS = "http://www.w3.org/2000/09/xmldsig#";
    static final String XMLNS_NS = "http://www.w3.org/2000/xmlns/";
    static final String SHA256_URI = "http://www.w3.org/2001/04/xmlenc#sha256";

    private XadesXml() {
    }

    /**
     * Creates (but does not attach) an element for the given namespace, in the namespace context
     * of {@code parent}.
     */
    static Element createElement(Element parent, String namespace, String localName) {
        Document document = parent.getOwnerDocument();
        if (parent.isDefaultNamespace(namespace)) {
            return document.createElementNS(namespace, localName);
        }
        String prefix = parent.lookupPrefix(namespace);
        if (prefix != null) {
            return document.createElementNS(namespace, prefix + ":" + localName);
        }
        prefix = defaultPrefix(namespace);
        Element element = document.createElementNS(namespace, prefix + ":" + localName);
        element.setAttributeNS(XMLNS_NS, "xmlns:" + prefix, namespace);
        return element;
    }

    private static String defaultPrefix(String namespace) {
        if (XADES_NS.equals(namespace)) {
            return "xades";
        }
        if (XADES141_NS.equals(namespace)) {
            return "xadesv141";
        }
        return "ds";
    }

    /** Creates an element and appends it as the last child of {@code parent}. */
    static Element appendElement(Element parent, String namespace, String localName) {
        Element element = createElement(parent, namespace, localName);
        parent.appendChild(element);
        return element;
    }

    /** Appends an element holding the given text. */
    static Element appendText(Element parent, String namespace, String localName, String text) {
        Element element = appendElement(parent, namespace, localName);
        element.setTextContent(text);
        return element;
    }

    /** Appends one element per value, each holding the value's Base64 text. */
    static void appendEncoded(Element parent, String namespace, String localName, List<byte[]> values) {
        for (byte[] value : values) {
            appendText(parent, namespace, localName, Base64.encode(value));
        }
    }

    /**
     * Inserts {@code child} before the first child element that comes later in {@code order}.
     * Elements whose local name is not in the list count as coming after all listed ones.
     */
    static void insertInOrder(Element parent, Element child, List<String> order) {
        int rank = rank(child, order);
        for (Element existing : childElements(parent)) {
            if (rank(existing, order) > rank) {
                parent.insertBefore(child, existing);
                return;
            }
        }
        parent.appendChild(child);
    }

    private static int rank(Element element, List<String> order) {
        int index = order.indexOf(element.getLocalName());
        return (index < 0) ? order.size() : index;
    }

    static List<Element> childElements(Element parent) {
        List<Element> result = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                result.add((Element) node);
            }
        }
        return result;
    }

    /** Direct children with the given namespace and local name, in document order. */
    static List<Element> children(Element parent, String namespace, String localName) {
        return XmlDocument.getChildElementsNS(parent, localName, namespace);
    }

    /** @return the first direct child with the given name, or null */
    static Element child(Element parent, String namespace, String localName) {
        return XmlDocument.getFirstChildElementNS(parent, localName, namespace);
    }

    static void removeChildren(Element parent, String namespace, String localName) {
        for (Element element : children(parent, namespace, localName)) {
            parent.removeChild(element);
        }
    }

    /** Base64-decodes the text of every direct child with the given name. */
    static List<byte[]> decodeChildren(Element parent, String namespace, String localName) {
        List<byte[]> result = new ArrayList<>();
        for (Element element : children(parent, namespace, localName)) {
            result.add(Base64.decode(element.getTextContent()));
        }
        return result;
    }

    /** @return the decoded first EncapsulatedTimeStamp of a XAdES time-stamp element, or null */
    static byte[] encapsulatedTimeStamp(Element timeStamp) {
        Element encapsulated = child(timeStamp, XADES_NS, "EncapsulatedTimeStamp");
        return (encapsulated != null) ? Base64.decode(encapsulated.getTextContent()) : null;
    }

    static boolean isEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }
}
