package lv.galrolia.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerFactory;

import lv.galrolia.conf.GalroliaConfiguration;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * DOM helpers. Factories are the JAXP defaults unless "xml.parsers.DocumentBuilderFactory.impl" or
 * "xml.transform.TransformerFactory.impl" names another implementation.
 */
public final class XmlDocument {

    private XmlDocument() {
    }

    /**
     * @return a new, empty namespace-aware document
     */
    public static Document newDocument() {
        try {
            return newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Parses an XML file namespace-aware. A document with a DOCTYPE is refused.
     *
     * @param file XML file
     * @return the parsed document
     * @throws IOException if the file cannot be read
     * @throws SAXException if the file is not well-formed XML or has a DOCTYPE
     * @throws ParserConfigurationException if the parser does not support the settings
     */
    public static Document parseDocument(File file)
            throws IOException, SAXException, ParserConfigurationException {
        return newDocumentBuilder().parse(file);
    }

    /**
     * @return a new TransformerFactory of the configured implementation
     */
    public static TransformerFactory getTransformerFactory() {
        String impl = GalroliaConfiguration.getTransformerFactoryImpl();
        return (impl != null) ? TransformerFactory.newInstance(impl, null) : TransformerFactory.newInstance();
    }

    /**
     * Finds the first descendant element, in document order, with the given namespace and local
     * name.
     *
     * @return the element, or null if there is none
     */
    public static Element getFirstElementNS(Element parent, String localName, String nsURI) {
        return (Element) parent.getElementsByTagNameNS(nsURI, localName).item(0);
    }

    /**
     * Finds the first descendant element, in document order, with the given local name in any
     * namespace.
     *
     * @return the element, or null if there is none
     */
    public static Element getFirstElement(Element parent, String localName) {
        return getFirstElementNS(parent, localName, "*");
    }

    /**
     * Lists the direct child elements, in document order, with the given local name and namespace
     * ("*" for any namespace).
     *
     * @return the elements; empty if there are none or the parent is null
     */
    public static List<Element> getChildElementsNS(Element parent, String localName, String nsURI) {
        List<Element> children = new ArrayList<>();
        for (Node node = (parent != null) ? parent.getFirstChild() : null; node != null; node = node.getNextSibling()) {
            if (node instanceof Element && localName.equals(node.getLocalName())
                    && ("*".equals(nsURI) || nsURI.equals(node.getNamespaceURI()))) {
                children.add((Element) node);
            }
        }
        return children;
    }

    /**
     * @return the first direct child element with the given local name and namespace, or null
     */
    public static Element getFirstChildElementNS(Element parent, String localName, String nsURI) {
        List<Element> children = getChildElementsNS(parent, localName, nsURI);
        return children.isEmpty() ? null : children.get(0);
    }

    private static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
        String impl = GalroliaConfiguration.getDocumentBuilderFactoryImpl();
        DocumentBuilderFactory factory = (impl != null)
                ? DocumentBuilderFactory.newInstance(impl, null) : DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder();
    }
}
