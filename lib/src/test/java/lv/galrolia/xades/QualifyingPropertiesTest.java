/*
 * Builds a XAdES signature document in memory with QualifyingProperties placed under ds:Object,
 * fills in signed and unsigned signature properties, then writes the document out and parses it
 * again to check what is read back. A self-signed EC certificate, made once before the tests,
 * serves as the signing certificate. The tests also check that child elements follow schema order
 * whatever the setter order, that setting null removes an element, and that getSignatureProfile
 * follows which unsigned properties are present.
 */
package lv.galrolia.xades;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import lv.galrolia.org.bouncycastle.v170.asn1.x500.X500Name;
import lv.galrolia.org.bouncycastle.v170.asn1.x509.IssuerSerial;
import lv.galrolia.org.bouncycastle.v170.cert.jcajce.JcaX509CertificateConverter;
import lv.galrolia.org.bouncycastle.v170.cert.jcajce.JcaX509v3CertificateBuilder;
import lv.galrolia.org.bouncycastle.v170.operator.jcajce.JcaContentSignerBuilder;
import lv.pasts.eme.cert.TestPki;
import lv.pasts.eme.util.Base64;

import org.apache.xml.security.c14n.Canonicalizer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class QualifyingPropertiesTest {

    private static final String DS = XadesXml.DS_NS;
    private static final String XADES = XadesXml.XADES_NS;
    private static final String XADES141 = XadesXml.XADES141_NS;
    /**
     * Canonicalization algorithm given to the time-stamp setters and expected back in the
     * CanonicalizationMethod of the parsed SignatureTimeStamp.
     */
    private static final String C14N11 = Canonicalizer.ALGO_ID_C14N11_OMIT_COMMENTS;

    /**
     * Set once by createCertificate before any test runs and shared by both tests.
     */
    private static X509Certificate certificate;

    @BeforeAll
    static void createCertificate() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        KeyPair keys = generator.generateKeyPair();
        X500Name name = new X500Name("CN=Signer,O=Test,C=LV");
        Date now = new Date();
        // Issuer and subject are the same name, so the certificate is self-signed; it is valid for
        // one TestPki.DAY and has serial 4242, which the IssuerSerialV2 check reads back.
        certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                name, BigInteger.valueOf(4242), now, new Date(now.getTime() + TestPki.DAY), name, keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withECDSA").build(keys.getPrivate())));
    }

    /** A signature document as EDocSignatureImpl builds it: QualifyingProperties in ds:Object. */
    private static QualifyingProperties newProperties() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().newDocument();
        Element root = document.createElementNS("http://uri.etsi.org/02918/v1.2.1#", "asic:XAdESSignatures");
        document.appendChild(root);
        Element signature = document.createElementNS(DS, "ds:Signature");
        // Declares the ds prefix on ds:Signature itself, so the serialized text binds it there.
        signature.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:ds", DS);
        // The same id is passed to QualifyingProperties below, and the SignedProperties Id is
        // built from it as S1-SignedProperties.
        signature.setAttributeNS(null, "Id", "S1");
        root.appendChild(signature);
        Element object = document.createElementNS(DS, "ds:Object");
        signature.appendChild(object);
        // This constructor creates new elements in the given document; they are attached only when
        // appended to ds:Object.
        QualifyingProperties properties = new QualifyingProperties(document, "S1");
        object.appendChild(properties.getElement());
        return properties;
    }

    /** Writes the document out and loads the properties back as a loaded signature would. */
    private static QualifyingProperties reload(QualifyingProperties properties, String signatureId) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Going through text drops all DOM state, ID registration included, so reload tests what a
        // signature loaded from bytes would see.
        TransformerFactory.newInstance().newTransformer().transform(
                new DOMSource(properties.getElement().getOwnerDocument()), new StreamResult(out));
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        // Namespace awareness is needed for getElementsByTagNameNS to match the XAdES element.
        Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(out.toByteArray()));
        Element element = (Element) document.getElementsByTagNameNS(XADES, "QualifyingProperties").item(0);
        // This constructor reads an existing element; given an id other than the one it was built
        // with, it throws IOException, as the last check of the first test shows.
        return new QualifyingProperties(element, signatureId);
    }

    private static List<String> childNames(Element element) {
        List<String> names = new ArrayList<>();
        // Only element children are listed, so whitespace text nodes from serialization do not
        // show up in the names.
        for (Element child : XadesXml.childElements(element)) {
            names.add(child.getLocalName());
        }
        return names;
    }

    private static byte[] bytes(String text) {
        // The test byte strings are not real tokens or certificates: the unsigned-property checks
        // compare bytes only.
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    @Test
    void signedSignaturePropertiesRoundTrip() throws Exception {
        QualifyingProperties properties = newProperties();
        Element signedPropertiesElement = properties.getSignedProperties().getElement();
        // The element is found by Id in the freshly built document, so its Id attribute is
        // registered as an ID when SignedProperties is created.
        assertSame(signedPropertiesElement,
                signedPropertiesElement.getOwnerDocument().getElementById("S1-SignedProperties"));

        SignedSignatureProperties ssp = properties.getSignedProperties().getSignedSignatureProperties();
        Map<String, String> place = new LinkedHashMap<>();
        place.put("CountryName", "LV");
        place.put("City", "Riga");
        // A null value drops the entry: the map read back has no PostalCode.
        place.put("PostalCode", null);
        // Written in reverse order on purpose: the element keeps schema order.
        ssp.setSignerClaimedRoles(Arrays.asList("Director", "Signatory"), true);
        ssp.setSignatureProductionPlace(place, true);
        // The flag true selects the V2 forms, as the names SigningCertificateV2,
        // SignatureProductionPlaceV2 and SignerRoleV2 asserted below show.
        ssp.setSigningCertificate(certificate, true);
        Date signingTime = new Date(1714558530123L);
        ssp.setSigningTime(signingTime);
        // SignedSignatureProperties is the first child of SignedProperties.
        Element sspElement = (Element) signedPropertiesElement.getFirstChild();
        assertEquals(Arrays.asList("SigningTime", "SigningCertificateV2", "SignatureProductionPlaceV2", "SignerRoleV2"),
                childNames(sspElement));

        QualifyingProperties loaded = reload(properties, "S1");
        assertSame(loaded.getSignedProperties().getElement(),
                loaded.getElement().getOwnerDocument().getElementById("S1-SignedProperties"));
        SignedSignatureProperties read = loaded.getSignedProperties().getSignedSignatureProperties();
        // The milliseconds are lost in the round trip: 1714558530123 comes back as 1714558530000,
        // so SigningTime keeps whole seconds.
        assertEquals(new Date(1714558530000L), read.getSigningTime());
        assertTrue(read.getSigningCertificate() instanceof SigningCertificateV2);
        Element cert = loaded.getSignedProperties().getElement();
        // DigestValue holds the Base64 SHA-256 digest of the certificate's DER encoding.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded()),
                Base64.decode(cert.getElementsByTagNameNS(DS, "DigestValue").item(0).getTextContent()));
        // IssuerSerialV2 holds a Base64 DER IssuerSerial, whose serial must be 4242.
        IssuerSerial issuerSerial = IssuerSerial.getInstance(Base64.decode(
                cert.getElementsByTagNameNS(XADES, "IssuerSerialV2").item(0).getTextContent()));
        assertEquals(BigInteger.valueOf(4242), issuerSerial.getSerial().getValue());
        Map<String, String> expectedPlace = new LinkedHashMap<>();
        // The expected order differs from the written one, and Map.equals ignores order.
        expectedPlace.put("City", "Riga");
        expectedPlace.put("CountryName", "LV");
        assertEquals(expectedPlace, read.getSignatureProductionPlace());
        assertEquals(Arrays.asList("Director", "Signatory"), read.getSignerClaimedRoles());

        // The 1.3.2 form is a SigningCertificate but not a V2; null removes either form.
        ssp.setSigningCertificate(certificate, false);
        assertFalse(ssp.getSigningCertificate() instanceof SigningCertificateV2);
        ssp.setSigningCertificate(null, true);
        ssp.setSignatureProductionPlace(null, true);
        ssp.setSignerClaimedRoles(null, true);
        assertNull(ssp.getSigningCertificate());
        assertNull(ssp.getSignatureProductionPlace());
        assertNull(ssp.getSignerClaimedRoles());
        // Only SigningTime is left, so each null setter removed its element rather than leaving it
        // empty.
        assertEquals(Collections.singletonList("SigningTime"), childNames(sspElement));

        // Reloading with an id other than S1 fails.
        assertThrows(IOException.class, () -> reload(properties, "S2"));
    }

    @Test
    void unsignedPropertiesAndProfiles() throws Exception {
        QualifyingProperties properties = newProperties();
        UnsignedSignatureProperties usp = properties.getUnsignedProperties().getUnsignedSignatureProperties();
        // With only signed properties present, the profile is BASELINE_B.
        assertEquals(XAdESSignatureProfile.BASELINE_B, properties.getSignatureProfile());

        // Validation data without a signature time-stamp fits no level.
        usp.setRevocationValues(Collections.singletonList(bytes("ocsp")), Collections.singletonList(bytes("crl")));
        usp.setCertificateValues(Arrays.asList(bytes("ca"), bytes("tsa")));
        assertNull(properties.getSignatureProfile());

        // Added after the validation data, the time-stamp still comes first, as the order checked
        // next shows.
        usp.setSignatureTimeStamps(Collections.singletonList(bytes("t1")), C14N11, "S1");
        assertEquals(XAdESSignatureProfile.BASELINE_LT, properties.getSignatureProfile());
        assertEquals(Arrays.asList("SignatureTimeStamp", "CertificateValues", "RevocationValues"),
                childNames(usp.getElement()));
        // Removing RevocationValues alone drops the profile from LT to T although
        // CertificateValues remain.
        usp.setRevocationValues(null, null);
        assertEquals(XAdESSignatureProfile.BASELINE_T, properties.getSignatureProfile());
        // Restored so the archive step starts from LT.
        usp.setRevocationValues(Collections.singletonList(bytes("ocsp")), Collections.singletonList(bytes("crl")));

        // The archive time-stamp carries an extra certificate and null revocation lists; it adds
        // ArchiveTimeStamp followed by TimeStampValidationData.
        usp.addArchiveTimeStamp("S1", bytes("a1"), C14N11, Collections.singletonList(bytes("tsa2")), null, null);
        assertEquals(XAdESSignatureProfile.BASELINE_LTA, properties.getSignatureProfile());
        // Index 3 is ArchiveTimeStamp, written in the 1.4.1 namespace, whereas SignatureTimeStamp
        // is found under the XADES namespace.
        Element archive = XadesXml.childElements(usp.getElement()).get(3);
        assertEquals(XADES141, archive.getNamespaceURI());
        assertEquals(Arrays.asList("SignatureTimeStamp", "CertificateValues", "RevocationValues",
                "ArchiveTimeStamp", "TimeStampValidationData"), childNames(usp.getElement()));

        QualifyingProperties loaded = reload(properties, "S1");
        // The profile is worked out again from the parsed XML, not kept from the built object.
        assertEquals(XAdESSignatureProfile.BASELINE_LTA, loaded.getSignatureProfile());
        UnsignedSignatureProperties read = loaded.getUnsignedProperties().getUnsignedSignatureProperties();
        assertArrayEquals(bytes("t1"), read.getSignatureTimeStamps().get(0).getEncapsulatedTimeStamp());
        Element timeStamp = (Element) read.getElement().getElementsByTagNameNS(XADES, "SignatureTimeStamp").item(0);
        assertEquals(C14N11, ((Element) timeStamp.getElementsByTagNameNS(DS, "CanonicalizationMethod").item(0))
                .getAttribute("Algorithm"));
        assertEquals(2, read.getCertificateValues().size());
        // Certificate values keep their order: tsa stays second.
        assertArrayEquals(bytes("tsa"), read.getCertificateValues().get(1));
        assertArrayEquals(bytes("ocsp"), read.getRevocationValues().getOCSPvalues().get(0));
        assertArrayEquals(bytes("crl"), read.getRevocationValues().getCRLvalues().get(0));
        assertArrayEquals(bytes("a1"), read.getArchiveTimeStamps().get(0).getEncapsulatedTimeStamp());

        // Removing everything removes the UnsignedProperties element too.
        QualifyingProperties fresh = newProperties();
        UnsignedSignatureProperties freshUsp = fresh.getUnsignedProperties().getUnsignedSignatureProperties();
        freshUsp.setSignatureTimeStamps(Collections.singletonList(bytes("t1")), C14N11, "S1");
        // Setting null removes the only time-stamp, and the empty UnsignedProperties goes with it,
        // leaving SignedProperties alone.
        freshUsp.setSignatureTimeStamps(null, C14N11, "S1");
        assertEquals(Collections.singletonList("SignedProperties"), childNames(fresh.getElement()));
        // With nothing present, the time-stamp getter returns an empty list while the certificate
        // and revocation getters return null.
        assertTrue(freshUsp.getSignatureTimeStamps().isEmpty());
        assertNull(freshUsp.getCertificateValues());
        assertNull(freshUsp.getRevocationValues());
    }
}
