package lv.galrolia.xades;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

import lv.galrolia.org.bouncycastle.v170.asn1.ASN1Encoding;
import lv.galrolia.org.bouncycastle.v170.asn1.x500.X500Name;
import lv.galrolia.org.bouncycastle.v170.asn1.x509.IssuerSerial;
import lv.pasts.eme.util.Base64;

import org.w3c.dom.Element;

/**
 * The {@code xades:SignedSignatureProperties} element. Each setter first removes both the XAdES
 * 1.3.2 form and the EN 319 132-1 "V2" form of its property, so a null value removes the property,
 * and then writes the chosen form in schema order.
 */
public class SignedSignatureProperties {

    /** Schema order of the children. */
    private static final List<String> ORDER = Arrays.asList(
            "SigningTime", "SigningCertificate", "SigningCertificateV2", "SignaturePolicyIdentifier",
            "SignatureProductionPlace", "SignatureProductionPlaceV2", "SignerRole", "SignerRoleV2");

    /** Address parts of SignatureProductionPlace(V2), in schema order. */
    private static final List<String> PLACE_PARTS = Arrays.asList(
            "City", "StateOrProvince", "PostalCode", "CountryName");

    private final Element element;

    SignedSignatureProperties(Element element) {
        this.element = element;
    }

    /**
     * @return the claimed signing time, or null if there is none
     * @throws ParseException if the text is not an xsd:dateTime
     */
    public Date getSigningTime() throws ParseException {
        Element signingTime = XadesXml.child(element, XadesXml.XADES_NS, "SigningTime");
        if (signingTime == null) {
            return null;
        }
        String text = signingTime.getTextContent().trim();
        try {
            return DatatypeFactory.newInstance().newXMLGregorianCalendar(text).toGregorianCalendar().getTime();
        } catch (IllegalArgumentException e) {
            throw new ParseException("Invalid SigningTime: " + text, 0);
        } catch (DatatypeConfigurationException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Writes the signing time in UTC to the second, for example {@code 2024-05-01T10:15:30Z}.
     *
     * @param signingTime the time; null removes the property
     */
    public void setSigningTime(Date signingTime) {
        XadesXml.removeChildren(element, XadesXml.XADES_NS, "SigningTime");
        if (signingTime != null) {
            insert("SigningTime").setTextContent(
                    signingTime.toInstant().truncatedTo(ChronoUnit.SECONDS).toString());
        }
    }

    /**
     * @return a {@link SigningCertificateV2} for the V2 form, a {@link SigningCertificate} for the
     *         1.3.2 form, or null if there is neither
     */
    public SigningCertificate getSigningCertificate() {
        if (XadesXml.child(element, XadesXml.XADES_NS, "SigningCertificateV2") != null) {
            return new SigningCertificateV2();
        }
        Element v1 = XadesXml.child(element, XadesXml.XADES_NS, "SigningCertificate");
        return (v1 != null) ? new SigningCertificate() : null;
    }

    /**
     * Writes the SHA-256 digest of the certificate with its issuer and serial number: as a DER
     * IssuerSerial in SigningCertificateV2, or as X509IssuerName/X509SerialNumber in
     * SigningCertificate.
     *
     * @param certificate the signing certificate; null removes the property
     * @param v2          true for the EN 319 132-1 form
     * @throws CertificateEncodingException if the certificate cannot be encoded
     * @throws IOException                  if the IssuerSerial cannot be encoded
     */
    public void setSigningCertificate(X509Certificate certificate, boolean v2)
            throws CertificateEncodingException, IOException {
        XadesXml.removeChildren(element, XadesXml.XADES_NS, "SigningCertificate");
        XadesXml.removeChildren(element, XadesXml.XADES_NS, "SigningCertificateV2");
        if (certificate == null) {
            return;
        }

        Element property = insert(v2 ? "SigningCertificateV2" : "SigningCertificate");
        Element cert = XadesXml.appendElement(property, XadesXml.XADES_NS, "Cert");
        Element certDigest = XadesXml.appendElement(cert, XadesXml.XADES_NS, "CertDigest");
        Element digestMethod = XadesXml.appendElement(certDigest, XadesXml.DS_NS, "DigestMethod");
        digestMethod.setAttributeNS(null, "Algorithm", XadesXml.SHA256_URI);
        XadesXml.appendText(certDigest, XadesXml.DS_NS, "DigestValue",
                Base64.encode(sha256(certificate.getEncoded())));

        if (v2) {
            IssuerSerial issuerSerial = new IssuerSerial(
                    X500Name.getInstance(certificate.getIssuerX500Principal().getEncoded()),
                    certificate.getSerialNumber());
            XadesXml.appendText(cert, XadesXml.XADES_NS, "IssuerSerialV2",
                    Base64.encode(issuerSerial.getEncoded(ASN1Encoding.DER)));
        } else {
            Element issuerSerial = XadesXml.appendElement(cert, XadesXml.XADES_NS, "IssuerSerial");
            XadesXml.appendText(issuerSerial, XadesXml.DS_NS, "X509IssuerName",
                    certificate.getIssuerX500Principal().getName());
            XadesXml.appendText(issuerSerial, XadesXml.DS_NS, "X509SerialNumber",
                    certificate.getSerialNumber().toString());
        }
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * @return address part name (City, StateOrProvince, PostalCode, CountryName) to value, for
     *         the parts present; null if there is no production place
     */
    public Map<String, String> getSignatureProductionPlace() {
        Element place = XadesXml.child(element, XadesXml.XADES_NS, "SignatureProductionPlaceV2");
        if (place == null) {
            place = XadesXml.child(element, XadesXml.XADES_NS, "SignatureProductionPlace");
        }
        if (place == null) {
            return null;
        }
        Map<String, String> map = new LinkedHashMap<>();
        for (Element part : XadesXml.childElements(place)) {
            map.put(part.getLocalName(), part.getTextContent());
        }
        return map;
    }

    /**
     * Writes the parts of the map whose values are neither null nor empty; with no such part
     * nothing is written.
     *
     * @param place address part name to value (see {@link #getSignatureProductionPlace()}); null
     *              removes the property
     * @param v2    true for SignatureProductionPlaceV2
     */
    public void setSignatureProductionPlace(Map<String, String> place, boolean v2) {
        XadesXml.removeChildren(element, XadesXml.XADES_NS, "SignatureProductionPlace");
        XadesXml.removeChildren(element, XadesXml.XADES_NS, "SignatureProductionPlaceV2");
        if (place == null) {
            return;
        }

        List<String> parts = new ArrayList<>();
        for (String name : PLACE_PARTS) {
            String value = place.get(name);
            if (value != null && !value.isEmpty()) {
                parts.add(name);
            }
        }
        if (parts.isEmpty()) {
            return;
        }

        Element property = insert(v2 ? "SignatureProductionPlaceV2" : "SignatureProductionPlace");
        for (String name : parts) {
            XadesXml.appendText(property, XadesXml.XADES_NS, name, place.get(name));
        }
    }

    /**
     * @return the texts of the ClaimedRole elements, or null if there is no signer role
     */
    public List<String> getSignerClaimedRoles() {
        Element role = XadesXml.child(element, XadesXml.XADES_NS, "SignerRoleV2");
        if (role == null) {
            role = XadesXml.child(element, XadesXml.XADES_NS, "SignerRole");
        }
        if (role == null) {
            return null;
        }
        List<String> roles = new ArrayList<>();
        Element claimedRoles = XadesXml.child(role, XadesXml.XADES_NS, "ClaimedRoles");
        if (claimedRoles != null) {
            for (Element claimedRole : XadesXml.children(claimedRoles, XadesXml.XADES_NS, "ClaimedRole")) {
                roles.add(claimedRole.getTextContent());
            }
        }
        return roles;
    }

    /**
     * Writes one ClaimedRole per role; with none nothing is written.
     *
     * @param roles the claimed roles; null removes the property
     * @param v2    true for SignerRoleV2
     */
    public void setSignerClaimedRoles(List<String> roles, boolean v2) {
        XadesXml.removeChildren(element, XadesXml.XADES_NS, "SignerRole");
        XadesXml.removeChildren(element, XadesXml.XADES_NS, "SignerRoleV2");
        if (roles == null || roles.isEmpty()) {
            return;
        }

        Element property = insert(v2 ? "SignerRoleV2" : "SignerRole");
        Element claimedRoles = XadesXml.appendElement(property, XadesXml.XADES_NS, "ClaimedRoles");
        for (String role : roles) {
            XadesXml.appendText(claimedRoles, XadesXml.XADES_NS, "ClaimedRole", role);
        }
    }

    private Element insert(String localName) {
        Element property = XadesXml.createElement(element, XadesXml.XADES_NS, localName);
        XadesXml.insertInOrder(element, property, ORDER);
        return property;
    }
}
