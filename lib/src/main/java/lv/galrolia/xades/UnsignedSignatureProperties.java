package lv.galrolia.xades;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lv.pasts.eme.util.Base64;

import org.w3c.dom.Element;

/**
 * The {@code xades:UnsignedSignatureProperties} element. Signature time-stamps, certificate values
 * and revocation values are kept in that order ahead of any archive data; archive time-stamps and
 * their validation data are appended in the order they are added, because each archive time-stamp
 * covers everything before it. Writes never throw checked exceptions.
 */
public class UnsignedSignatureProperties {

    /** Order of the properties that setters replace; anything else counts as later. */
    private static final List<String> ORDER = Arrays.asList(
            "SignatureTimeStamp", "CertificateValues", "RevocationValues");

    private final UnsignedProperties unsignedProperties;

    UnsignedSignatureProperties(UnsignedProperties unsignedProperties) {
        this.unsignedProperties = unsignedProperties;
    }

    /** @return the element, or null if there is none yet */
    private Element findElement() {
        Element parent = unsignedProperties.findElement();
        return (parent != null)
                ? XadesXml.child(parent, XadesXml.XADES_NS, "UnsignedSignatureProperties") : null;
    }

    /**
     * @return the element, created (with UnsignedProperties) if there was none
     */
    public Element getElement() {
        Element element = findElement();
        if (element == null) {
            Element parent = unsignedProperties.getOrCreateElement();
            element = XadesXml.createElement(parent, XadesXml.XADES_NS, "UnsignedSignatureProperties");
            // UnsignedSignatureProperties comes before UnsignedDataObjectProperties.
            parent.insertBefore(element, parent.getFirstChild());
        }
        return element;
    }

    private void removeIfEmpty() {
        Element element = findElement();
        if (element != null && XadesXml.childElements(element).isEmpty()) {
            element.getParentNode().removeChild(element);
        }
        unsignedProperties.removeIfEmpty();
    }

    /** Removes the direct children of the given name. */
    private void remove(String localName) {
        Element element = findElement();
        if (element != null) {
            XadesXml.removeChildren(element, XadesXml.XADES_NS, localName);
        }
    }

    /** Inserts a new, empty property at its place in {@link #ORDER}. */
    private Element insert(String localName) {
        Element element = getElement();
        Element property = XadesXml.createElement(element, XadesXml.XADES_NS, localName);
        XadesXml.insertInOrder(element, property, ORDER);
        return property;
    }

    /**
     * @return the signature time-stamps in document order; empty if there are none
     */
    public List<SignatureTimeStamp> getSignatureTimeStamps() {
        List<SignatureTimeStamp> list = new ArrayList<>();
        Element element = findElement();
        if (element != null) {
            for (Element timeStamp : XadesXml.children(element, XadesXml.XADES_NS, "SignatureTimeStamp")) {
                list.add(new SignatureTimeStamp(timeStamp));
            }
        }
        return list;
    }

    /**
     * Replaces all signature time-stamps. Each gets
     * {@code Id="<signatureId>-SignatureTimeStamp-<n>"} (n from 1), the canonicalization method
     * used for its input and the Base64 token.
     *
     * @param tokens                    DER time-stamp tokens; null or empty removes them all
     * @param canonicalizationMethodURI canonicalization of ds:SignatureValue; null writes none
     * @param signatureId               Id of the ds:Signature
     */
    public void setSignatureTimeStamps(List<byte[]> tokens, String canonicalizationMethodURI, String signatureId) {
        remove("SignatureTimeStamp");
        if (XadesXml.isEmpty(tokens)) {
            removeIfEmpty();
            return;
        }
        int n = 1;
        for (byte[] token : tokens) {
            Element timeStamp = insert("SignatureTimeStamp");
            timeStamp.setAttributeNS(null, "Id", signatureId + "-SignatureTimeStamp-" + n++);
            fillTimeStamp(timeStamp, token, canonicalizationMethodURI);
        }
    }

    private static void fillTimeStamp(Element timeStamp, byte[] token, String canonicalizationMethodURI) {
        if (canonicalizationMethodURI != null) {
            Element method = XadesXml.appendElement(timeStamp, XadesXml.DS_NS, "CanonicalizationMethod");
            method.setAttributeNS(null, "Algorithm", canonicalizationMethodURI);
        }
        XadesXml.appendText(timeStamp, XadesXml.XADES_NS, "EncapsulatedTimeStamp", Base64.encode(token));
    }

    /**
     * @return the DER certificates of CertificateValues, or null if there is no such property
     */
    public List<byte[]> getCertificateValues() {
        Element element = findElement();
        Element values = (element != null)
                ? XadesXml.child(element, XadesXml.XADES_NS, "CertificateValues") : null;
        return (values != null)
                ? XadesXml.decodeChildren(values, XadesXml.XADES_NS, "EncapsulatedX509Certificate") : null;
    }

    /**
     * Replaces CertificateValues.
     *
     * @param certificates DER certificates; null or empty removes the property
     */
    public void setCertificateValues(List<byte[]> certificates) {
        remove("CertificateValues");
        if (XadesXml.isEmpty(certificates)) {
            removeIfEmpty();
            return;
        }
        fillCertificateValues(insert("CertificateValues"), certificates);
    }

    private static void fillCertificateValues(Element values, List<byte[]> certificates) {
        XadesXml.appendEncoded(values, XadesXml.XADES_NS, "EncapsulatedX509Certificate", certificates);
    }

    /**
     * @return the RevocationValues property, or null if there is none
     */
    public RevocationValues getRevocationValues() {
        Element element = findElement();
        Element values = (element != null)
                ? XadesXml.child(element, XadesXml.XADES_NS, "RevocationValues") : null;
        return (values != null) ? new RevocationValues(values) : null;
    }

    /**
     * Replaces RevocationValues: CRLValues, then OCSPValues, each only when it has values.
     *
     * @param ocspValues DER OCSP responses, may be null
     * @param crlValues  DER CRLs, may be null
     */
    public void setRevocationValues(List<byte[]> ocspValues, List<byte[]> crlValues) {
        remove("RevocationValues");
        if (XadesXml.isEmpty(ocspValues) && XadesXml.isEmpty(crlValues)) {
            removeIfEmpty();
            return;
        }
        fillRevocationValues(insert("RevocationValues"), ocspValues, crlValues);
    }

    private static void fillRevocationValues(Element values, List<byte[]> ocspValues, List<byte[]> crlValues) {
        if (!XadesXml.isEmpty(crlValues)) {
            Element crls = XadesXml.appendElement(values, XadesXml.XADES_NS, "CRLValues");
            XadesXml.appendEncoded(crls, XadesXml.XADES_NS, "EncapsulatedCRLValue", crlValues);
        }
        if (!XadesXml.isEmpty(ocspValues)) {
            Element ocsps = XadesXml.appendElement(values, XadesXml.XADES_NS, "OCSPValues");
            XadesXml.appendEncoded(ocsps, XadesXml.XADES_NS, "EncapsulatedOCSPValue", ocspValues);
        }
    }

    /**
     * @return the archive time-stamps (XAdES 1.4.1, or 1.3.2 as read from older signatures) in
     *         document order; empty if there are none
     */
    public List<ArchiveTimeStamp> getArchiveTimeStamps() {
        List<ArchiveTimeStamp> list = new ArrayList<>();
        Element element = findElement();
        if (element != null) {
            for (Element child : XadesXml.childElements(element)) {
                if ("ArchiveTimeStamp".equals(child.getLocalName())
                        && (XadesXml.XADES141_NS.equals(child.getNamespaceURI())
                        || XadesXml.XADES_NS.equals(child.getNamespaceURI()))) {
                    list.add(new ArchiveTimeStamp(child));
                }
            }
        }
        return list;
    }

    /**
     * Appends a {@code xadesv141:ArchiveTimeStamp} with
     * {@code Id="<signatureId>-ArchiveTimeStamp-<n>"}, then, when any validation data is given, a
     * {@code xadesv141:TimeStampValidationData} holding it as CertificateValues and
     * RevocationValues. A null token appends only the validation data (for example the data of the
     * previous archive time-stamp, before the next one is computed).
     *
     * @param signatureId               Id of the ds:Signature
     * @param token                     DER time-stamp token, may be null
     * @param canonicalizationMethodURI canonicalization used for the archive input; null writes none
     * @param certificates              DER certificates for the time-stamp, may be null
     * @param ocspValues                DER OCSP responses for the time-stamp, may be null
     * @param crlValues                 DER CRLs for the time-stamp, may be null
     */
    public void addArchiveTimeStamp(String signatureId, byte[] token, String canonicalizationMethodURI,
                                    List<byte[]> certificates, List<byte[]> ocspValues, List<byte[]> crlValues) {
        boolean validationData = !XadesXml.isEmpty(certificates)
                || !XadesXml.isEmpty(ocspValues) || !XadesXml.isEmpty(crlValues);
        if (token == null && !validationData) {
            return;
        }
        Element element = getElement();

        if (token != null) {
            int n = getArchiveTimeStamps().size() + 1;
            Element timeStamp = XadesXml.appendElement(element, XadesXml.XADES141_NS, "ArchiveTimeStamp");
            timeStamp.setAttributeNS(null, "Id", signatureId + "-ArchiveTimeStamp-" + n);
            fillTimeStamp(timeStamp, token, canonicalizationMethodURI);
        }

        if (validationData) {
            Element data = XadesXml.appendElement(element, XadesXml.XADES141_NS, "TimeStampValidationData");
            if (!XadesXml.isEmpty(certificates)) {
                fillCertificateValues(
                        XadesXml.appendElement(data, XadesXml.XADES_NS, "CertificateValues"), certificates);
            }
            if (!XadesXml.isEmpty(ocspValues) || !XadesXml.isEmpty(crlValues)) {
                fillRevocationValues(
                        XadesXml.appendElement(data, XadesXml.XADES_NS, "RevocationValues"), ocspValues, crlValues);
            }
        }
    }
}
