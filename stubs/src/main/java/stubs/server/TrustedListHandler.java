// Stands in for the EU list of trusted lists (LOTL) server and a member state's trusted list server (ETSI TS 119 612):
// GET /tsl/lotl.xml gives a LOTL pointing to /tsl/LV.xml, which lists root-ca.crt as a CA/QC service and tsa.crt as a
// TSA/QTST service of the test PKI. Both are made afresh at each request from the work dir, so a test can withdraw a
// service by appending "<file name> <epoch millis>" to tsl-withdrawn.txt while the server runs. The lists are not
// signed: the library does not check trusted list signatures.
package stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;

/**
 * Each service's status is granted from its certificate's notBefore; every line of tsl-withdrawn.txt naming the
 * service's certificate file adds a withdrawn status from that time. The latest status is the service's current
 * ServiceInformation, the earlier ones its ServiceHistory (latest first). Other paths get 404.
 */
final class TrustedListHandler implements StandInServer.Handler {

    static final String PATH = "/tsl/";

    static final String TERRITORY = "LV";

    static final String WITHDRAWN_FILE = "tsl-withdrawn.txt";

    private static final String NS_TSL = "http://uri.etsi.org/02231/v2#";
    private static final String NS_TSLX = "http://uri.etsi.org/02231/v2/additionaltypes#";
    private static final String NS_XMLNS = "http://www.w3.org/2000/xmlns/";
    private static final String NS_XML = "http://www.w3.org/XML/1998/namespace";

    private static final String TSL_TYPE = "http://uri.etsi.org/TrstSvc/TrustedList/TSLType/";
    private static final String SVC_STATUS = "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/";

    /** The services of the country list: certificate file and service type. */
    private static final String[][] SERVICES = {
        {TestPki.CA + ".crt", "http://uri.etsi.org/TrstSvc/Svctype/CA/QC"},
        {"tsa.crt", "http://uri.etsi.org/TrstSvc/Svctype/TSA/QTST"},
    };

    private final TestPki pki;

    TrustedListHandler(TestPki pki) {
        this.pki = pki;
    }

    @Override
    public void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        if (path.equals(PATH + "lotl.xml")) {
            String base = (exchange instanceof HttpsExchange ? "https" : "http") + "://127.0.0.1:"
                + exchange.getLocalAddress().getPort();
            StandInServer.send(exchange, 200, "application/vnd.etsi.tsl+xml", serialize(lotl(base + PATH)));
        } else if (path.equals(PATH + TERRITORY + ".xml")) {
            StandInServer.send(exchange, 200, "application/vnd.etsi.tsl+xml", serialize(trustedList()));
        } else {
            StandInServer.send(exchange, 404, null, null);
        }
    }

    /** The EU LOTL with one pointer, to the country list. */
    private Document lotl(String base) throws Exception {
        Document document = newList();
        Element schemeInformation = schemeInformation(document, "EUlistofthelists", "EU", "European Commission");
        Element pointer = add(add(schemeInformation, "PointersToOtherTSL"), "OtherTSLPointer");
        text(pointer, "TSLLocation", base + TERRITORY + ".xml");
        Element additional = add(pointer, "AdditionalInformation");
        text(add(additional, "OtherInformation"), "TSLType", TSL_TYPE + "EUgeneric");
        name(add(add(additional, "OtherInformation"), "SchemeOperatorName"), "Test PKI supervisory body");
        text(add(additional, "OtherInformation"), "SchemeTerritory", TERRITORY);
        Element mimeType = document.createElementNS(NS_TSLX, "tslx:MimeType");
        mimeType.setTextContent("application/vnd.etsi.tsl+xml");
        add(additional, "OtherInformation").appendChild(mimeType);
        issueDates(schemeInformation);
        return document;
    }

    /** The country list: one provider with the services of {@link #SERVICES}. */
    private Document trustedList() throws Exception {
        Document document = newList();
        Element schemeInformation = schemeInformation(document, "EUgeneric", TERRITORY, "Test PKI supervisory body");
        issueDates(schemeInformation);
        Element provider = add(add(document.getDocumentElement(), "TrustServiceProviderList"), "TrustServiceProvider");
        name(add(add(provider, "TSPInformation"), "TSPName"), "Test PKI");
        Element services = add(provider, "TSPServices");
        for (String[] service : SERVICES) {
            X509Certificate certificate = pki.certificate(service[0].substring(0, service[0].length() - 4));
            // status start time -> status, latest last
            TreeMap<Long, String> statuses = new TreeMap<>();
            statuses.put(certificate.getNotBefore().getTime(), "granted");
            for (long withdrawn : withdrawals(service[0])) {
                statuses.put(withdrawn, "withdrawn");
            }
            Element tspService = add(services, "TSPService");
            Element history = null;
            for (Long start : statuses.descendingKeySet()) {
                boolean current = (start == statuses.lastKey().longValue());
                if (!current && history == null) {
                    history = add(tspService, "ServiceHistory");
                }
                Element instance = current ? add(tspService, "ServiceInformation") : add(history, "ServiceHistoryInstance");
                text(instance, "ServiceTypeIdentifier", service[1]);
                name(add(instance, "ServiceName"), certificate.getSubjectX500Principal().getName());
                Element digitalId = add(add(instance, "ServiceDigitalIdentity"), "DigitalId");
                if (current) {
                    text(digitalId, "X509Certificate", Base64.getEncoder().encodeToString(certificate.getEncoded()));
                } else {
                    text(digitalId, "X509SubjectName", certificate.getSubjectX500Principal().getName());
                }
                text(instance, "ServiceStatus", SVC_STATUS + statuses.get(start));
                text(instance, "StatusStartingTime", dateTime(new Date(start)));
            }
        }
        return document;
    }

    /** Withdrawal times of the certificate file, from tsl-withdrawn.txt (missing file = none). */
    private List<Long> withdrawals(String fileName) throws IOException {
        List<Long> times = new ArrayList<>();
        File file = pki.file(WITHDRAWN_FILE);
        if (file.isFile()) {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                String[] fields = line.trim().split("\\s+");
                if (fields.length >= 2 && fields[0].equals(fileName)) {
                    times.add(Long.parseLong(fields[1]));
                }
            }
        }
        return times;
    }

    private static Document newList() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().newDocument();
        Element root = document.createElementNS(NS_TSL, "TrustServiceStatusList");
        root.setAttributeNS(NS_XMLNS, "xmlns", NS_TSL);
        root.setAttributeNS(NS_XMLNS, "xmlns:tslx", NS_TSLX);
        root.setAttribute("TSLTag", "http://uri.etsi.org/19612/TSLTag");
        document.appendChild(root);
        return document;
    }

    private static Element schemeInformation(Document document, String tslType, String territory, String operator) {
        Element schemeInformation = add(document.getDocumentElement(), "SchemeInformation");
        text(schemeInformation, "TSLVersionIdentifier", "5");
        text(schemeInformation, "TSLSequenceNumber", String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())));
        text(schemeInformation, "TSLType", TSL_TYPE + tslType);
        name(add(schemeInformation, "SchemeOperatorName"), operator);
        text(schemeInformation, "SchemeTerritory", territory);
        return schemeInformation;
    }

    private static void issueDates(Element schemeInformation) {
        long now = System.currentTimeMillis();
        text(schemeInformation, "ListIssueDateTime", dateTime(new Date(now)));
        text(add(schemeInformation, "NextUpdate"), "dateTime", dateTime(new Date(now + TimeUnit.DAYS.toMillis(1))));
    }

    private static Element add(Element parent, String localName) {
        Element child = parent.getOwnerDocument().createElementNS(NS_TSL, localName);
        parent.appendChild(child);
        return child;
    }

    private static void text(Element parent, String localName, String text) {
        add(parent, localName).setTextContent(text);
    }

    /** A multilingual name: one Name element in English. */
    private static void name(Element parent, String text) {
        Element name = add(parent, "Name");
        name.setAttributeNS(NS_XML, "xml:lang", "en");
        name.setTextContent(text);
    }

    private static String dateTime(Date date) {
        return DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochMilli(date.getTime()));
    }

    private static byte[] serialize(Document document) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        transformer.transform(new DOMSource(document), new StreamResult(out));
        return out.toByteArray();
    }
}
