package lv.pasts.eme.xades;

import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;

import lv.galrolia.util.XmlDocument;
import lv.pasts.eme.edoc.EDOCException;
import lv.pasts.eme.util.Base64;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Builds and reads the XML signatures of eDoc 1.x documents with the JDK's XML Signature API: an
 * RSA-SHA1 signature (inclusive C14N, SHA-1 references without transforms) over ds:Objects that
 * each carry an Id; the SignedProperties of the XAdES object are referenced by their Id.
 * <p>
 * A part of the document is signed through a "section reference" object: ds:Object Id
 * "hash_&lt;part reference&gt;" holding
 * {@code <postcsp:section_reference reference="part reference">base64 SHA-1 of the part</postcsp:section_reference>}.
 */
public final class XmlHelper {

    static final String DS_NAMESPACE = XMLSignature.XMLNS;

    private static final String SECTION_NAMESPACE = "http://schemas.microsoft.com/edoc/2006/signature";

    private static final String SECTION_PREFIX = "postcsp";

    private static final String SECTION_REFERENCE = "section_reference";

    /** Attribute of a section reference element holding the part reference */
    public static final String SECTION_REFERENCE_ATTRIBUTE = "reference";

    /** Id of a section reference object: this prefix and the part reference */
    private static final String HASH_ID_PREFIX = "hash_";

    private static final String SIGNED_PROPERTIES_TYPE = "http://uri.etsi.org/01903#SignedProperties";

    private XmlHelper() {
    }

    private static XMLSignatureFactory factory() {
        return XMLSignatureFactory.getInstance("DOM");
    }

    /**
     * Reads a signature without a validation context, so the JDK's secure validation (which
     * refuses RSA-SHA1) does not apply to reading; the checks are made when it is validated.
     */
    public static XMLSignature toXmlSignature(DOMStructure structure) throws Exception {
        return factory().unmarshalXMLSignature(structure);
    }

    /**
     * @return SHA-1 of the SignatureValue element of the document's signature, canonicalized with
     *         the signature's canonicalization method: the message imprint of its XAdES signature
     *         time stamp, which stays the same when unsigned properties are added. The Base64 text
     *         of the element first gets the line ends XML parsing gives it (the JDK writes CR LF,
     *         a parser reads LF), so the imprint is the same before and after the signature is
     *         written and read.
     */
    public static byte[] signatureValueDigest(Document doc) throws EDOCException {
        try {
            Element signatureValue = (Element) doc.getElementsByTagNameNS(DS_NAMESPACE, "SignatureValue").item(0);
            Element signedInfo = (Element) doc.getElementsByTagNameNS(DS_NAMESPACE, "SignedInfo").item(0);
            if (signatureValue == null || signedInfo == null) {
                throw new EDOCException("No signature value in the signature", 10);
            }
            for (Node node = signatureValue.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node instanceof Text) {
                    Text text = (Text) node;
                    text.setData(text.getData().replace("\r\n", "\n").replace('\r', '\n'));
                }
            }
            byte[] canonical = XadesUtils.canonicalize(signatureValue, XadesUtils.canonicalizationMethod(signedInfo));
            return MessageDigest.getInstance("SHA-1").digest(canonical);
        } catch (EDOCException exc) {
            throw exc;
        } catch (Exception exc) {
            throw new EDOCException("Could not digest the signature value: " + exc.getMessage(), exc, -1);
        }
    }

    /**
     * @return the first content element of the signature's ds:Objects with this local name (any
     *         namespace), or null
     */
    public static Element findElementByTag(XMLSignature signature, String localName) {
        for (XMLObject object : signature.getObjects()) {
            for (Element element : objectContent(object)) {
                if (localName.equals(element.getLocalName())) {
                    return element;
                }
            }
        }
        return null;
    }

    /**
     * @return the content elements of a ds:Object, in order
     */
    static List<Element> objectContent(XMLObject object) {
        List<Element> elements = new ArrayList<Element>();
        for (Object content : object.getContent()) {
            if (content instanceof DOMStructure) {
                Node node = ((DOMStructure) content).getNode();
                if (node instanceof Element) {
                    elements.add((Element) node);
                }
            }
        }
        return elements;
    }

    /**
     * @return key info with the certificate in an X509Data
     */
    public static KeyInfo createKeyInfo(X509Certificate certificate) {
        KeyInfoFactory keyInfoFactory = factory().getKeyInfoFactory();
        X509Data x509Data = keyInfoFactory.newX509Data(Collections.singletonList(certificate));
        return keyInfoFactory.newKeyInfo(Collections.singletonList(x509Data));
    }

    /**
     * @param objects the ds:Objects to sign, one reference each ("#" + Id)
     * @param signedPropertiesId Id of the XAdES SignedProperties, referenced last
     * @return SignedInfo with RSA-SHA1, inclusive C14N and SHA-1 references
     */
    public static SignedInfo createSignedInfo(List objects, String signedPropertiesId) throws EDOCException {
        try {
            XMLSignatureFactory fac = factory();
            DigestMethod sha1 = fac.newDigestMethod(DigestMethod.SHA1, null);
            List<Reference> references = new ArrayList<Reference>();
            for (Object object : objects) {
                references.add(fac.newReference("#" + ((XMLObject) object).getId(), sha1));
            }
            references.add(fac.newReference("#" + signedPropertiesId, sha1, null, SIGNED_PROPERTIES_TYPE, null));
            return fac.newSignedInfo(
                    fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
                    fac.newSignatureMethod(SignatureMethod.RSA_SHA1, null), references);
        } catch (Exception exc) {
            throw new EDOCException("Could not create SignedInfo: " + exc.getMessage(), exc, -1);
        }
    }

    /**
     * @return a ds:Object with the given Id holding the document's root element; the document
     *         gets the namespace declarations its element names need, so that it canonicalizes
     *         the same before and after it is written
     */
    public static XMLObject createObject(Document doc, String id) {
        doc.normalizeDocument();
        List<XMLStructure> content = Collections.<XMLStructure>singletonList(new DOMStructure(doc.getDocumentElement()));
        return factory().newXMLObject(content, id, null, null);
    }

    /**
     * @param digest SHA-1 of the part
     * @param id the object's Id, "hash_" and the part reference
     * @return the section reference object of a part (see the class description)
     */
    public static XMLObject createReferenceObject(byte[] digest, String id) {
        Document doc = XmlDocument.newDocument();
        Element element = doc.createElementNS(SECTION_NAMESPACE, SECTION_PREFIX + ":" + SECTION_REFERENCE);
        element.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:" + SECTION_PREFIX, SECTION_NAMESPACE);
        String reference = id.substring(HASH_ID_PREFIX.length());
        element.setAttributeNS(null, SECTION_REFERENCE_ATTRIBUTE, reference);
        element.setTextContent(Base64.encode(digest));
        doc.appendChild(element);
        return createObject(doc, id);
    }

    /**
     * @return a signature of the parts; its SignatureValue gets the given Id
     */
    public static XMLSignature createSignature(SignedInfo signedInfo, KeyInfo keyInfo, List objects, String id,
            String signatureValueId) {
        return factory().newXMLSignature(signedInfo, keyInfo, objects, id, signatureValueId);
    }
}
