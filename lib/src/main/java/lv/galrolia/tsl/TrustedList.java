package lv.galrolia.tsl;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.datatype.DatatypeFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import lv.galrolia.util.XmlDocument;
import lv.pasts.eme.cert.TrustedCertificate;
import lv.pasts.eme.util.StringUtilities;

/**
 * A trusted list (ETSI TS 119 612 TrustServiceStatusList): a territory's trusted list with the
 * certificates of its trust services, or a list of trusted lists (LOTL) with its pointers to the
 * territories' lists. The list's signature is not checked: nothing in the library configures the
 * certificates a LOTL or a trusted list would have to be signed with.
 */
public class TrustedList {

    private static final Logger LOG = LogManager.getLogger(TrustedList.class);

    static final String NS_TSL = "http://uri.etsi.org/02231/v2#";

    static final String NS_TSLX = "http://uri.etsi.org/02231/v2/additionaltypes#";

    private static final String TSL_TYPE_EU_LOTL = "http://uri.etsi.org/TrstSvc/TrustedList/TSLType/EUlistofthelists";

    private final String territory;

    /** The LOTL the list was reached through; null for a LOTL itself. */
    private final TrustedList lotl;

    /** For a LOTL: its id. */
    private final LotlId lotlId;

    /** Keyed by the certificate's SHA-1 thumbprint, in list order. */
    private final Map<String, TrustedCertificate> trustedCertificates = new LinkedHashMap<>();

    /** For a LOTL: the XML trusted list location of each territory, keyed by upper-case territory. */
    private final Map<String, String> pointers = new LinkedHashMap<>();

    private TrustedList(String territory, TrustedList lotl, LotlId lotlId) {
        this.territory = territory;
        this.lotl = lotl;
        this.lotlId = lotlId;
    }

    /**
     * @return the SchemeTerritory, e.g. LV (EU for the EU LOTL)
     */
    public String getTerritory() {
        return territory;
    }

    /**
     * @return the LOTL this list was reached through; a LOTL returns itself
     */
    public TrustedList getLotl() {
        return (lotl != null) ? lotl : this;
    }

    /**
     * @return the id of this list's LOTL
     */
    public LotlId getLotlId() {
        return getLotl().lotlId;
    }

    /**
     * @return the certificates of the list's services, each with the services it is a digital
     *         identity of
     */
    public List<TrustedCertificate> getTrustedCertificates() {
        return Collections.unmodifiableList(new ArrayList<>(trustedCertificates.values()));
    }

    /**
     * @return for a LOTL, the location of the XML trusted list of the territory, else null
     */
    String getPointer(String territory) {
        return pointers.get(territory.toUpperCase());
    }

    /**
     * Reads a LOTL: its territory, its id (from its TSLType, see {@link LotlId}) and its pointers to
     * XML trusted lists (pointers with another MimeType, e.g. to the PDF form, are skipped).
     */
    static TrustedList parseLotl(Document document) throws Exception {
        Element schemeInformation = schemeInformation(document);
        String tslType = childText(schemeInformation, "TSLType");
        LotlId lotlId = TSL_TYPE_EU_LOTL.equals(tslType) ? LotlId.EU : LotlId.EU_TC;
        TrustedList list = new TrustedList(childText(schemeInformation, "SchemeTerritory"), null, lotlId);
        for (Element pointer : children(child(schemeInformation, NS_TSL, "PointersToOtherTSL"), NS_TSL, "OtherTSLPointer")) {
            String location = childText(pointer, "TSLLocation");
            String pointerTerritory = null;
            String mimeType = null;
            for (Element info : children(child(pointer, NS_TSL, "AdditionalInformation"), NS_TSL, "OtherInformation")) {
                pointerTerritory = (pointerTerritory != null) ? pointerTerritory : childText(info, "SchemeTerritory");
                Element mime = child(info, NS_TSLX, "MimeType");
                mimeType = (mime != null) ? mime.getTextContent().trim() : mimeType;
            }
            if (location != null && pointerTerritory != null && (mimeType == null || mimeType.contains("xml"))) {
                list.pointers.putIfAbsent(pointerTerritory.toUpperCase(), location);
            }
        }
        LOG.debug("parseLotl: " + list.territory + " (" + lotlId + "), pointers: " + list.pointers.keySet());
        return list;
    }

    /**
     * Reads a territory's trusted list: every service of every provider, with the certificates of
     * its digital identities (current and past) and its status history.
     */
    static TrustedList parse(Document document, TrustedList lotl) throws Exception {
        Element schemeInformation = schemeInformation(document);
        TrustedList list = new TrustedList(childText(schemeInformation, "SchemeTerritory"), lotl, null);
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        Element providers = child(document.getDocumentElement(), NS_TSL, "TrustServiceProviderList");
        for (Element providerElement : children(providers, NS_TSL, "TrustServiceProvider")) {
            TrustServiceProvider provider = new TrustServiceProvider(list);
            for (Element serviceElement : children(child(providerElement, NS_TSL, "TSPServices"), NS_TSL, "TSPService")) {
                Element information = child(serviceElement, NS_TSL, "ServiceInformation");
                if (information == null) {
                    continue;
                }
                TrustedListService service = new TrustedListService(provider, childText(information, "ServiceTypeIdentifier"));
                List<Element> instances = new ArrayList<>();
                instances.add(information);
                instances.addAll(children(child(serviceElement, NS_TSL, "ServiceHistory"), NS_TSL, "ServiceHistoryInstance"));
                for (Element instance : instances) {
                    String status = childText(instance, "ServiceStatus");
                    String startingTime = childText(instance, "StatusStartingTime");
                    if (status != null && startingTime != null) {
                        service.addStatus(status, parseDateTime(startingTime));
                    }
                    for (Element digitalId : children(child(instance, NS_TSL, "ServiceDigitalIdentity"), NS_TSL, "DigitalId")) {
                        String base64 = childText(digitalId, "X509Certificate");
                        if (base64 != null) {
                            X509Certificate certificate = (X509Certificate) certificateFactory.generateCertificate(
                                    new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64)));
                            list.addService(certificate, StringUtilities.hex(sha1.digest(certificate.getEncoded())), service);
                        }
                    }
                }
            }
        }
        LOG.debug("parse: " + list.territory + ", certificates: " + list.trustedCertificates.size());
        return list;
    }

    private void addService(X509Certificate certificate, String thumbprintSHA1, TrustedListService service) {
        TrustedCertificate trustedCertificate = trustedCertificates.computeIfAbsent(thumbprintSHA1,
                key -> new TrustedCertificate(certificate, key));
        trustedCertificate.addServices(List.of(service));
    }

    private static Element schemeInformation(Document document) throws Exception {
        Element root = document.getDocumentElement();
        Element schemeInformation = child(root, NS_TSL, "SchemeInformation");
        if (!"TrustServiceStatusList".equals(root.getLocalName()) || !NS_TSL.equals(root.getNamespaceURI())
                || schemeInformation == null) {
            throw new Exception("Not an ETSI TS 119 612 trusted list: {" + root.getNamespaceURI() + "}" + root.getLocalName());
        }
        return schemeInformation;
    }

    private static Date parseDateTime(String xsdDateTime) throws Exception {
        return DatatypeFactory.newInstance().newXMLGregorianCalendar(xsdDateTime).toGregorianCalendar().getTime();
    }

    /** The child elements with the name; none when parent is null. */
    private static List<Element> children(Element parent, String namespace, String localName) {
        return XmlDocument.getChildElementsNS(parent, localName, namespace);
    }

    private static Element child(Element parent, String namespace, String localName) {
        return XmlDocument.getFirstChildElementNS(parent, localName, namespace);
    }

    /** The trimmed text of the first child element in the TSL namespace, or null. */
    private static String childText(Element parent, String localName) {
        Element child = child(parent, NS_TSL, localName);
        return (child != null) ? child.getTextContent().trim() : null;
    }
}
