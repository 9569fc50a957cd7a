package lv.pasts.eme.xades;

import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.security.auth.x500.X500Principal;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

import lv.galrolia.util.XmlDocument;
import lv.pasts.eme.util.Base64;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The XAdES (1.3.2) QualifyingProperties of an eDoc 1.x signature. The signed properties hold the
 * signing time and the signing certificate (SHA-1 digest, issuer and serial number); the unsigned
 * properties the time stamp and the certificate and revocation values (see
 * {@link UnsignedProperties}). XAdES elements are written without a prefix (XAdES as the default
 * namespace), XML Signature elements inside them with the prefix "ds".
 */
public class QualifyingProperties {

    static final String XADES_NAMESPACE = "http://uri.etsi.org/01903/v1.3.2#";

    private static final String DS_PREFIX = "ds";

    private static final String XMLNS_NAMESPACE = "http://www.w3.org/2000/xmlns/";

    private static final String SHA1_URI = "http://www.w3.org/2000/09/xmldsig#sha1";

    private final SignedProperties signedProperties;

    private final UnsignedProperties unsignedProperties;

    /** Signing certificate of a new signature, null for one that was read */
    private final X509Certificate signingCertificate;

    /**
     * Reads the properties of a signature.
     *
     * @param element the QualifyingProperties element
     * @throws Exception if a part cannot be read, e.g. the signing time is not an XML dateTime
     */
    public QualifyingProperties(Element element) throws Exception {
        Element signed = child(element, "SignedProperties");
        if (signed == null) {
            throw new Exception("QualifyingProperties has no SignedProperties");
        }
        Element signingTime = (Element) signed.getElementsByTagNameNS(XADES_NAMESPACE, "SigningTime").item(0);
        signedProperties = new SignedProperties(signed.getAttribute("Id"),
                signingTime == null ? null : parseTime(signingTime.getTextContent().trim()));
        unsignedProperties = new UnsignedProperties(child(element, "UnsignedProperties"));
        signingCertificate = null;
    }

    /**
     * New properties for a signature made now.
     *
     * @param signatureId the ds:Signature Id; the SignedProperties get "SignedProperties_" + it
     */
    public QualifyingProperties(String signatureId, X509Certificate signingCert) {
        Date now = new Date(System.currentTimeMillis() / 1000 * 1000);
        signedProperties = new SignedProperties("SignedProperties_" + signatureId, now);
        unsignedProperties = new UnsignedProperties();
        signingCertificate = signingCert;
    }

    public SignedProperties getSignedProperties() {
        return signedProperties;
    }

    public UnsignedProperties getUnsignedProperties() {
        return unsignedProperties;
    }

    /**
     * Builds the QualifyingProperties of a new signature as a document of its own; the
     * SignedProperties Id is registered as an XML ID.
     *
     * @param signatureId the ds:Signature Id, the Target
     */
    public Document buildDocument(String signatureId) {
        Document doc = XmlDocument.newDocument();
        Element root = doc.createElementNS(XADES_NAMESPACE, "QualifyingProperties");
        root.setAttributeNS(XMLNS_NAMESPACE, "xmlns", XADES_NAMESPACE);
        root.setAttributeNS(XMLNS_NAMESPACE, "xmlns:" + DS_PREFIX, XmlHelper.DS_NAMESPACE);
        root.setAttributeNS(null, "Target", "#" + signatureId);
        doc.appendChild(root);

        Element signed = append(root, "SignedProperties");
        signed.setAttributeNS(null, "Id", signedProperties.getId());
        signed.setIdAttributeNS(null, "Id", true);
        Element signatureProperties = append(signed, "SignedSignatureProperties");
        append(signatureProperties, "SigningTime").setTextContent(formatTime(signedProperties.getSigningTime()));
        Element cert = append(append(signatureProperties, "SigningCertificate"), "Cert");
        Element certDigest = append(cert, "CertDigest");
        appendDs(certDigest, "DigestMethod").setAttributeNS(null, "Algorithm", SHA1_URI);
        appendDs(certDigest, "DigestValue").setTextContent(Base64.encode(certificateDigest()));
        Element issuerSerial = append(cert, "IssuerSerial");
        appendDs(issuerSerial, "X509IssuerName").setTextContent(
                signingCertificate.getIssuerX500Principal().getName(X500Principal.RFC2253));
        appendDs(issuerSerial, "X509SerialNumber").setTextContent(
                signingCertificate.getSerialNumber().toString());
        return doc;
    }

    private byte[] certificateDigest() {
        try {
            return MessageDigest.getInstance("SHA-1").digest(signingCertificate.getEncoded());
        } catch (Exception exc) {
            throw new IllegalStateException("Could not digest the signing certificate: " + exc.getMessage(), exc);
        }
    }

    static Element append(Element parent, String localName) {
        Element element = parent.getOwnerDocument().createElementNS(XADES_NAMESPACE, localName);
        parent.appendChild(element);
        return element;
    }

    private static Element appendDs(Element parent, String localName) {
        Element element = parent.getOwnerDocument().createElementNS(XmlHelper.DS_NAMESPACE, DS_PREFIX + ":" + localName);
        parent.appendChild(element);
        return element;
    }

    /**
     * @return the first child element with this local name in the XAdES namespace, or null
     */
    static Element child(Element parent, String localName) {
        return XmlDocument.getFirstChildElementNS(parent, localName, XADES_NAMESPACE);
    }

    private static SimpleDateFormat timeFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static String formatTime(Date time) {
        return timeFormat().format(time);
    }

    /**
     * @throws IllegalArgumentException if the text is not an XML dateTime
     */
    private static Date parseTime(String text) throws DatatypeConfigurationException {
        return DatatypeFactory.newInstance().newXMLGregorianCalendar(text).toGregorianCalendar().getTime();
    }
}
