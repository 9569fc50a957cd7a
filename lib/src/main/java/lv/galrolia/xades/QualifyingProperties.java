package lv.galrolia.xades;

import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The {@code xades:QualifyingProperties} element of one signature. The SignedProperties Id is
 * registered as a DOM ID, so the SignedProperties reference of SignedInfo resolves through
 * {@link Document#getElementById(String)} whether or not the document was prepared elsewhere.
 */
public class QualifyingProperties {

    private final Element element;
    private final SignedProperties signedProperties;
    private final UnsignedProperties unsignedProperties;

    /**
     * Wraps the element of a loaded signature.
     *
     * @param element     the QualifyingProperties element; null is an error
     * @param signatureId Id of the ds:Signature it must target
     * @throws IOException if the element is missing, targets another signature, or lacks
     *                     SignedProperties or their two parts
     */
    public QualifyingProperties(Element element, String signatureId) throws IOException {
        if (element == null) {
            throw new IOException("QualifyingProperties not found in signature " + signatureId);
        }
        String target = element.getAttribute("Target");
        if (!("#" + signatureId).equals(target)) {
            throw new IOException("QualifyingProperties target " + target + " is not signature " + signatureId);
        }
        Element signedPropertiesElement = XadesXml.child(element, XadesXml.XADES_NS, "SignedProperties");
        if (signedPropertiesElement == null) {
            throw new IOException("SignedProperties not found in signature " + signatureId);
        }
        if (signedPropertiesElement.hasAttributeNS(null, "Id")) {
            signedPropertiesElement.setIdAttributeNS(null, "Id", true);
        }
        Element signedSignatureProperties =
                XadesXml.child(signedPropertiesElement, XadesXml.XADES_NS, "SignedSignatureProperties");
        Element signedDataObjectProperties =
                XadesXml.child(signedPropertiesElement, XadesXml.XADES_NS, "SignedDataObjectProperties");
        if (signedSignatureProperties == null || signedDataObjectProperties == null) {
            throw new IOException("Incomplete SignedProperties in signature " + signatureId);
        }
        this.element = element;
        this.signedProperties = new SignedProperties(signedPropertiesElement,
                new SignedSignatureProperties(signedSignatureProperties),
                new SignedDataObjectProperties(signedDataObjectProperties));
        this.unsignedProperties = new UnsignedProperties(element);
    }

    /**
     * Creates a new, detached element with {@code Target="#signatureId"} and SignedProperties
     * {@code Id="<signatureId>-SignedProperties"} holding empty SignedSignatureProperties and
     * SignedDataObjectProperties. The caller attaches it to a ds:Object.
     *
     * @param document    the signature document
     * @param signatureId Id of the ds:Signature
     */
    public QualifyingProperties(Document document, String signatureId) {
        element = document.createElementNS(XadesXml.XADES_NS, "xades:QualifyingProperties");
        element.setAttributeNS(XadesXml.XMLNS_NS, "xmlns:xades", XadesXml.XADES_NS);
        element.setAttributeNS(null, "Target", "#" + signatureId);

        Element signedPropertiesElement = XadesXml.appendElement(element, XadesXml.XADES_NS, "SignedProperties");
        signedPropertiesElement.setAttributeNS(null, "Id", signatureId + "-SignedProperties");
        signedPropertiesElement.setIdAttributeNS(null, "Id", true);
        Element signedSignatureProperties =
                XadesXml.appendElement(signedPropertiesElement, XadesXml.XADES_NS, "SignedSignatureProperties");
        Element signedDataObjectProperties =
                XadesXml.appendElement(signedPropertiesElement, XadesXml.XADES_NS, "SignedDataObjectProperties");

        signedProperties = new SignedProperties(signedPropertiesElement,
                new SignedSignatureProperties(signedSignatureProperties),
                new SignedDataObjectProperties(signedDataObjectProperties));
        unsignedProperties = new UnsignedProperties(element);
    }

    public Element getElement() {
        return element;
    }

    public SignedProperties getSignedProperties() {
        return signedProperties;
    }

    /**
     * @return the unsigned properties; never null. Their elements are created on the first write.
     */
    public UnsignedProperties getUnsignedProperties() {
        return unsignedProperties;
    }

    /**
     * Reads the baseline level from the unsigned signature properties:
     * <ul>
     * <li>no SignatureTimeStamp: B if there is no other evidence either;</li>
     * <li>a SignatureTimeStamp: T, or LT with both CertificateValues and RevocationValues;</li>
     * <li>an ArchiveTimeStamp on top of LT: LTA.</li>
     * </ul>
     *
     * @return the level, or null when the evidence fits none (for example validation data or an
     *         archive time-stamp without a signature time-stamp)
     */
    public XAdESSignatureProfile getSignatureProfile() {
        UnsignedSignatureProperties properties = unsignedProperties.getUnsignedSignatureProperties();
        boolean timeStamped = !properties.getSignatureTimeStamps().isEmpty();
        boolean validationData = properties.getCertificateValues() != null
                && properties.getRevocationValues() != null;
        boolean anyValidationData = properties.getCertificateValues() != null
                || properties.getRevocationValues() != null;
        boolean archived = !properties.getArchiveTimeStamps().isEmpty();

        if (!timeStamped) {
            return (anyValidationData || archived) ? null : XAdESSignatureProfile.BASELINE_B;
        }
        if (archived) {
            return validationData ? XAdESSignatureProfile.BASELINE_LTA : null;
        }
        return validationData ? XAdESSignatureProfile.BASELINE_LT : XAdESSignatureProfile.BASELINE_T;
    }
}
