package lv.pasts.eme.xades;

import java.io.ByteArrayInputStream;
import java.security.cert.CertPath;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import lv.galrolia.org.bouncycastle.v170.cert.ocsp.BasicOCSPResp;
import lv.galrolia.org.bouncycastle.v170.cert.ocsp.OCSPResp;
import lv.pasts.eme.cert.CRLData;
import lv.pasts.eme.cert.CertValidator;
import lv.pasts.eme.cert.CertValidatorResult;
import lv.pasts.eme.cert.TrustStore;
import lv.pasts.eme.util.Base64;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The XAdES UnsignedProperties of an eDoc 1.x signature, as XAdES-T and XAdES-X-L write them:
 * <pre>
 * UnsignedProperties/UnsignedSignatureProperties
 *   SignatureTimeStamp: Include URI="#SignatureValue Id", EncapsulatedTimeStamp
 *   CertificateValues: EncapsulatedX509Certificate of every certificate needed to validate the
 *     signature later: the signing chain, the time-stamping authority's chain and the OCSP
 *     responders' chains, each up to its root
 *   RevocationValues
 *     OCSPValues: EncapsulatedOCSPValue (DER OCSPResponse) for the signing and TSA chains
 *     CRLValues: EncapsulatedCRLValue (DER CRL), streamed in when the signature file is written
 * </pre>
 */
public class UnsignedProperties {

    private static final Logger LOG = LogManager.getLogger(UnsignedProperties.class);

    private byte[] encodedTimeStamp;

    private final List<X509Certificate> certificateValues = new ArrayList<X509Certificate>();

    private final List<byte[]> ocspValues = new ArrayList<byte[]>();

    private final List<CRLData> crls = new ArrayList<CRLData>();

    /**
     * Properties of a new signature, still empty.
     */
    UnsignedProperties() {
    }

    /**
     * @param element the UnsignedProperties element of a signature that was read, or null
     */
    UnsignedProperties(Element element) throws Exception {
        Element properties = QualifyingProperties.child(element, "UnsignedSignatureProperties");
        if (properties == null) {
            return;
        }
        Element timeStamp = QualifyingProperties.child(properties, "SignatureTimeStamp");
        Element encapsulated = QualifyingProperties.child(timeStamp, "EncapsulatedTimeStamp");
        if (encapsulated != null) {
            encodedTimeStamp = Base64.decode(encapsulated.getTextContent());
        }
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        for (byte[] encoded : decodeAll(QualifyingProperties.child(properties, "CertificateValues"),
                "EncapsulatedX509Certificate")) {
            certificateValues.add((X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(encoded)));
        }
        Element revocationValues = QualifyingProperties.child(properties, "RevocationValues");
        ocspValues.addAll(decodeAll(QualifyingProperties.child(revocationValues, "OCSPValues"), "EncapsulatedOCSPValue"));
        // EncapsulatedCRLValue is written without a namespace of its own, so it is found by name
        for (byte[] encoded : decodeAll(QualifyingProperties.child(revocationValues, "CRLValues"), "EncapsulatedCRLValue")) {
            crls.add(new CRLData((X509CRL) certificateFactory.generateCRL(new ByteArrayInputStream(encoded)), null));
        }
    }

    /**
     * @return the Base64 content of the child elements with this local name, any namespace
     */
    private static List<byte[]> decodeAll(Element parent, String localName) {
        List<byte[]> values = new ArrayList<byte[]>();
        if (parent != null) {
            NodeList children = parent.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                if (children.item(i) instanceof Element && localName.equals(children.item(i).getLocalName())) {
                    values.add(Base64.decode(children.item(i).getTextContent()));
                }
            }
        }
        return values;
    }

    /**
     * @return the encoded signature time stamp, or null
     */
    public byte[] getEncodedTimeStamp() {
        return encodedTimeStamp;
    }

    /**
     * Adds the signature time stamp to the signature document.
     *
     * @param doc the document holding the signature and its QualifyingProperties
     * @param signatureValueId Id of the time-stamped SignatureValue
     */
    public void addTimeStamp(Document doc, byte[] encodedTimeStamp, String signatureValueId) {
        Element properties = unsignedSignatureProperties(doc);
        Element timeStamp = QualifyingProperties.append(properties, "SignatureTimeStamp");
        QualifyingProperties.append(timeStamp, "Include").setAttributeNS(null, "URI", "#" + signatureValueId);
        QualifyingProperties.append(timeStamp, "EncapsulatedTimeStamp").setTextContent(Base64.encode(encodedTimeStamp));
        this.encodedTimeStamp = encodedTimeStamp.clone();
    }

    /**
     * Adds the certificate values and OCSP responses of both validations to the signature document,
     * and keeps the CRLs to write (see {@link #getCRLs()}).
     *
     * @param signing validation of the signing certificate path, with OCSP
     * @param tsa validation of the time-stamping authority's path, with OCSP
     * @param addCRL true to add the CRLs of every certificate of the chains
     * @param addSigningCertCRL true to add the CRL of the signing certificate
     */
    public void addRevocationData(Document doc, CertValidatorResult signing, CertValidatorResult tsa,
            boolean addCRL, boolean addSigningCertCRL) throws Exception {
        List<X509Certificate> certificates = new ArrayList<X509Certificate>();
        List<CertPath> chains = new ArrayList<CertPath>();
        List<byte[]> responses = new ArrayList<byte[]>();
        for (CertValidatorResult result : new CertValidatorResult[] {signing, tsa}) {
            addChain(certificates, result.getCertPath(), result.getTrustedCert());
            chains.add(result.getCertPath());
            for (CertValidatorResult.OCSPResult ocsp : result.getOCSPResultList()) {
                responses.add(ocsp.getResponse());
                if (ocsp.getResponderCertPath() != null) {
                    addChain(certificates, ocsp.getResponderCertPath(), ocsp.getResponderTrustedCert());
                    chains.add(ocsp.getResponderCertPath());
                }
            }
        }

        List<CRLData> crlList = new ArrayList<CRLData>();
        if (addCRL) {
            for (CertPath chain : chains) {
                addCRLs(crlList, chain);
            }
        } else if (addSigningCertCRL) {
            addCRLs(crlList, signing.getCertPath());
        }

        Element properties = unsignedSignatureProperties(doc);
        Element values = QualifyingProperties.append(properties, "CertificateValues");
        for (X509Certificate certificate : certificates) {
            QualifyingProperties.append(values, "EncapsulatedX509Certificate").setTextContent(
                    Base64.encode(certificate.getEncoded()));
        }
        Element revocationValues = QualifyingProperties.append(properties, "RevocationValues");
        if (!responses.isEmpty()) {
            Element ocspElement = QualifyingProperties.append(revocationValues, "OCSPValues");
            for (byte[] response : responses) {
                QualifyingProperties.append(ocspElement, "EncapsulatedOCSPValue").setTextContent(Base64.encode(response));
            }
        }
        if (!crlList.isEmpty()) {
            // filled by the writer of the signature file
            QualifyingProperties.append(revocationValues, "CRLValues");
        }

        certificateValues.clear();
        certificateValues.addAll(certificates);
        ocspValues.clear();
        ocspValues.addAll(responses);
        crls.clear();
        crls.addAll(crlList);
    }

    /**
     * Adds the path's certificates and its trust anchor, each once.
     */
    private static void addChain(List<X509Certificate> certificates, CertPath path, X509Certificate trustAnchor) {
        List<X509Certificate> chain = new ArrayList<X509Certificate>();
        for (Object certificate : path.getCertificates()) {
            chain.add((X509Certificate) certificate);
        }
        if (trustAnchor != null) {
            chain.add(trustAnchor);
        }
        for (X509Certificate certificate : chain) {
            if (!certificates.contains(certificate)) {
                certificates.add(certificate);
            }
        }
    }

    /**
     * Adds, each once, the CRLs that show the path's certificates (the first one included) not
     * revoked now.
     */
    private static void addCRLs(List<CRLData> crlList, CertPath path) throws Exception {
        CertValidator validator = new CertValidator(TrustStore.getInstance());
        validator.setTargetCertCrlEnabled(true);
        CertValidatorResult result = validator.validateCertificatePath(path, new Date(), true, false);
        for (CertValidatorResult.CRLResult crlResult : result.getCRLResultList()) {
            for (CRLData crl : crlResult.getCRLList()) {
                boolean known = false;
                for (CRLData other : crlList) {
                    known |= other.getCRL().equals(crl.getCRL());
                }
                if (!known) {
                    LOG.debug("addCRLs: " + crl.getCRL().getIssuerX500Principal() + ", " + crl.getCRL().getThisUpdate());
                    crlList.add(crl);
                }
            }
        }
    }

    /**
     * @return the UnsignedSignatureProperties of the document's QualifyingProperties, made when
     *         missing
     */
    private static Element unsignedSignatureProperties(Document doc) {
        Element qualifyingProperties = (Element) doc.getElementsByTagNameNS(
                QualifyingProperties.XADES_NAMESPACE, "QualifyingProperties").item(0);
        if (qualifyingProperties == null) {
            throw new IllegalStateException("The signature has no QualifyingProperties");
        }
        Element unsigned = QualifyingProperties.child(qualifyingProperties, "UnsignedProperties");
        if (unsigned == null) {
            unsigned = QualifyingProperties.append(qualifyingProperties, "UnsignedProperties");
        }
        Element properties = QualifyingProperties.child(unsigned, "UnsignedSignatureProperties");
        if (properties == null) {
            properties = QualifyingProperties.append(unsigned, "UnsignedSignatureProperties");
        }
        return properties;
    }

    /**
     * @return the CRLs of a signature that was read, or of a new one the CRLs to write into its
     *         CRLValues
     */
    public List<CRLData> getCRLs() {
        return Collections.unmodifiableList(crls);
    }

    /**
     * @return the embedded certificates, empty when there are none
     */
    public List<X509Certificate> getCertificateValues() {
        return Collections.unmodifiableList(certificateValues);
    }

    /**
     * @return the certificates the signing certificate chains through: all embedded certificates
     */
    public List<X509Certificate> getSigningCertificateChain() {
        return getCertificateValues();
    }

    /**
     * @return the embedded OCSP responses
     */
    public List<BasicOCSPResp> getOCSPResponses() throws Exception {
        List<BasicOCSPResp> responses = new ArrayList<BasicOCSPResp>();
        for (byte[] encoded : ocspValues) {
            responses.add((BasicOCSPResp) new OCSPResp(encoded).getResponseObject());
        }
        return responses;
    }

    /**
     * @return the certificates the OCSP responders chain through, as one list: all embedded
     *         certificates
     */
    public Collection<List<X509Certificate>> getOCSPCertificateChains() {
        return Collections.singletonList(getCertificateValues());
    }

    /**
     * @return the certificates the time-stamping authority chains through: all embedded
     *         certificates
     */
    public List<X509Certificate> getTimeStampCertificates() {
        return getCertificateValues();
    }
}
