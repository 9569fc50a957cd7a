/*
 * Reads X.509 extensions from certificates and CRLs and turns them into either structured values
 * (key identifiers, URI lists, QC statements and types, a publish date) or multi-line display
 * text. Every parser starts from the raw bytes returned by getExtensionValue, which are the DER
 * OCTET STRING wrapping the extension. It unwraps them with
 * JcaX509ExtensionUtils.parseExtensionValue before handing the result to the matching Bouncy
 * Castle ASN.1 class. Static helpers serve callers that need one extension's data, while instances
 * pair one extension OID with its raw bytes so getName and getValue can label and render it later.
 * The OID_NAMES table and the recursive getString helper are shared by both paths, and display
 * text joins entries with CRLF and indents nested fields with tabs.
 */
package lv.pasts.eme.util;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URI;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lv.galrolia.org.bouncycastle.v170.asn1.ASN1Encodable;
import lv.galrolia.org.bouncycastle.v170.asn1.ASN1Encoding;
import lv.galrolia.org.bouncycastle.v170.asn1.ASN1Integer;
import lv.galrolia.org.bouncycastle.v170.asn1.ASN1ObjectIdentifier;
import lv.galrolia.org.bouncycastle.v170.asn1.ASN1Primitive;
import lv.galrolia.org.bouncycastle.v170.asn1.ASN1Sequence;
import lv.galrolia.org.bouncycastle.v170.asn1.ASN1String;
import lv.galrolia.org.bouncycastle.v170.asn1.ASN1UTCTime;
import lv.galrolia.org.bouncycastle.v170.asn1.DERBitString;
import lv.galrolia.org.bouncycastle.v170.asn1.x509.AccessDescription;
import lv.galrolia.org.bouncycastle.v170.asn1.x509.AuthorityInformationAccess;
import lv.galrolia.org.bouncycastle.v170.asn1.x509.AuthorityKeyIdentifier;
import lv.galrolia.org.bouncycastle.v170.asn1.x509.BasicConstraints;
import lv.galrolia.org.bouncycastle.v170.asn1.x509.CRLDistPoint;
import lv.galrolia.org.bouncycastle.v170.asn1.x509.CertificatePolicies;
import lv.galrolia.org.bouncycastle.v170.asn1.x509.DistributionPoint;
import lv.galrolia.org.bouncycastle.v170.asn1.x509.DistributionPointName;
import lv.galrolia.org.bouncycastle.v170.asn1.x509.ExtendedKeyUsage;
import lv.galrolia.org.bouncycastle.v170.asn1.x509.GeneralName;
import lv.galrolia.org.bouncycastle.v170.asn1.x509.GeneralNames;
import lv.galrolia.org.bouncycastle.v170.asn1.x509.KeyPurposeId;
import lv.galrolia.org.bouncycastle.v170.asn1.x509.KeyUsage;
import lv.galrolia.org.bouncycastle.v170.asn1.x509.PolicyInformation;
import lv.galrolia.org.bouncycastle.v170.asn1.x509.PolicyQualifierId;
import lv.galrolia.org.bouncycastle.v170.asn1.x509.PolicyQualifierInfo;
import lv.galrolia.org.bouncycastle.v170.asn1.x509.SubjectKeyIdentifier;
import lv.galrolia.org.bouncycastle.v170.asn1.x509.UserNotice;
import lv.galrolia.org.bouncycastle.v170.asn1.x509.qualified.ETSIQCObjectIdentifiers;
import lv.galrolia.org.bouncycastle.v170.asn1.x509.qualified.QCStatement;
import lv.galrolia.org.bouncycastle.v170.cert.jcajce.JcaX509ExtensionUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Instances come only from the static factory methods below, since the constructor is
 * package-private and the class is final; each holds one extension OID and its still-encoded
 * value, and nothing is parsed until getValue is called.
 */
public final class X509ExtensionInfo
{

    /**
     * Shared by the static helpers and the instances; getQcStatements, getQcTypes, getUriFromName,
     * getValue and getString log parse failures here instead of throwing them.
     */
    private static final Logger LOG = LogManager.getLogger(X509ExtensionInfo.class);

    /**
     * Dotted OID strings; they are compared with String.equals against
     * ASN1ObjectIdentifier.getId() results and passed to getExtensionValue, so they must stay in
     * exactly this notation.
     */
    public static final String OID_SubjectDirectoryAttributes = "2.5.29.9";
    // some extensions defined by ISO/IEC in rec X.509
    public static final String OID_SubjectKeyIdentifier = "2.5.29.14";
    public static final String OID_KeyUsage = "2.5.29.15";
    public static final String OID_PrivateKeyUsagePeriod = "2.5.29.16";
    public static final String OID_SubjectAlternativeName = "2.5.29.17";
    public static final String OID_IssuerAlternativeName = "2.5.29.18";
    public static final String OID_BasicConstraints = "2.5.29.19";
    public static final String OID_CRLNumber = "2.5.29.20";
    public static final String OID_ReasonCode = "2.5.29.21";
    public static final String OID_InstructionCode = "2.5.29.23";
    public static final String OID_InvalidityDate = "2.5.29.24";
    public static final String OID_DeltaCRLIndicator = "2.5.29.27";
    public static final String OID_IssuingDistributionPoint = "2.5.29.28";
    public static final String OID_CertificateIssuer = "2.5.29.29";
    public static final String OID_NameConstraints = "2.5.29.30";
    public static final String OID_CRLDistributionPoints = "2.5.29.31";
    public static final String OID_CertificatePolicies = "2.5.29.32";
    public static final String OID_PolicyMappings = "2.5.29.33";
    public static final String OID_AuthorityKeyIdentifier = "2.5.29.35";
    public static final String OID_PolicyConstraints = "2.5.29.36";
    public static final String OID_ExtendedKeyUsage = "2.5.29.37";
    public static final String OID_FreshestCRL = "2.5.29.46";
    public static final String OID_InhibitAnyPolicy = "2.5.29.54";

    // PKIX extensions
    public static final String OID_AuthorityInfoAccess = "1.3.6.1.5.5.7.1.1";
    public static final String OID_SubjectInfoAccess = "1.3.6.1.5.5.7.1.11";
    public static final String OID_QcStatements = "1.3.6.1.5.5.7.1.3";

    // some extensions defined by Microsoft
    public static final String OID_CertificateTemplateName = "1.3.6.1.4.1.311.20.2";
    public static final String OID_CAVersion = "1.3.6.1.4.1.311.21.1";
    public static final String OID_CRLNextPublish = "1.3.6.1.4.1.311.21.4";
    public static final String OID_CertificateTemplateInfo = "1.3.6.1.4.1.311.21.7";
    public static final String OID_ApplicationPolicies = "1.3.6.1.4.1.311.21.10";

    // some known public key usage types (oid`s)
    public static final String OID_EKU_serverAuthentication = "1.3.6.1.5.5.7.3.1";
    public static final String OID_EKU_clientAuthentication = "1.3.6.1.5.5.7.3.2";
    public static final String OID_EKU_codeSigning = "1.3.6.1.5.5.7.3.3";
    public static final String OID_EKU_emailProtection = "1.3.6.1.5.5.7.3.4";
    public static final String OID_EKU_ipSecEndSystem = "1.3.6.1.5.5.7.3.5";
    public static final String OID_EKU_ipSecTunnelEndpoint = "1.3.6.1.5.5.7.3.6";
    public static final String OID_EKU_ipSecUser = "1.3.6.1.5.5.7.3.7";
    public static final String OID_EKU_timeStampSigning = "1.3.6.1.5.5.7.3.8";
    public static final String OID_EKU_ocspSigning = "1.3.6.1.5.5.7.3.9";
    public static final String OID_EKU_ipSecIkeIntermediate = "1.3.6.1.5.5.8.2.2";
    public static final String OID_EKU_msTrustListSigning = "1.3.6.1.4.1.311.10.3.1";
    public static final String OID_EKU_fileRecovery = "1.3.6.1.4.1.311.10.3.4.1";
    public static final String OID_EKU_rootListSigner = "1.3.6.1.4.1.311.10.3.9";
    public static final String OID_EKU_qualifiedSubordination = "1.3.6.1.4.1.311.10.3.10";
    public static final String OID_EKU_keyRecovery = "1.3.6.1.4.1.311.10.3.11";
    public static final String OID_EKU_documentSigning = "1.3.6.1.4.1.311.10.3.12";
    public static final String OID_EKU_allAppPolicies = "1.3.6.1.4.1.311.10.12.1";
    public static final String OID_EKU_smartCardLogon = "1.3.6.1.4.1.311.20.2.2";
    public static final String OID_EKU_caEncryption = "1.3.6.1.4.1.311.21.5";

    /**
     * Maps dotted OIDs to display labels for getName and getExtendedKeyUsageText, and any OID
     * missing from it is shown in dotted form. Hashtable rejects null keys, so a lookup with a
     * null OID throws NullPointerException.
     */
    protected static final Map<String, String> OID_NAMES = new Hashtable<String, String>();
    static
    {
        OID_NAMES.put(OID_SubjectDirectoryAttributes, "Subject Directory Attributes");
        OID_NAMES.put(OID_SubjectKeyIdentifier, "Subject Key Identifier");
        OID_NAMES.put(OID_KeyUsage, "Key Usage");
        OID_NAMES.put(OID_PrivateKeyUsagePeriod, "Private Key Usage Period");
        OID_NAMES.put(OID_SubjectAlternativeName, "Subject Alternative Name");
        OID_NAMES.put(OID_IssuerAlternativeName, "Issuer Alternative Name");
        OID_NAMES.put(OID_BasicConstraints, "Basic Constraints");
        OID_NAMES.put(OID_CRLNumber, "CRL Number");
        OID_NAMES.put(OID_ReasonCode, "Reason Code");
        OID_NAMES.put(OID_InstructionCode, "Instruction Code");
        OID_NAMES.put(OID_InvalidityDate, "Invalidity Date");
        OID_NAMES.put(OID_DeltaCRLIndicator, "Delta CRL Indicator");
        OID_NAMES.put(OID_IssuingDistributionPoint, "Issuing Distribution Point");
        OID_NAMES.put(OID_CertificateIssuer, "Certificate Issuer");
        OID_NAMES.put(OID_NameConstraints, "Name Constraints");
        OID_NAMES.put(OID_CRLDistributionPoints, "CRL Distribution Points");
        OID_NAMES.put(OID_CertificatePolicies, "Certificate Policies");
        OID_NAMES.put(OID_PolicyMappings, "Policy Mappings");
        OID_NAMES.put(OID_AuthorityKeyIdentifier, "Authority Key Identifier");
        OID_NAMES.put(OID_PolicyConstraints, "Policy Constraints");
        OID_NAMES.put(OID_ExtendedKeyUsage, "Extended Key Usage");
        OID_NAMES.put(OID_FreshestCRL, "Freshest CRL");
        OID_NAMES.put(OID_InhibitAnyPolicy, "Inhibit Any Policy");
        // PKIX
        OID_NAMES.put(OID_AuthorityInfoAccess, "Authority Information Access");
        OID_NAMES.put(OID_SubjectInfoAccess, "Subject Info Access");
        OID_NAMES.put(OID_QcStatements, "Qualified Certificate Statements");
        // Microsoft
        OID_NAMES.put(OID_CertificateTemplateName, "Certificate Template Name");
        OID_NAMES.put(OID_CAVersion, "CA Version");
        OID_NAMES.put(OID_CRLNextPublish, "Next CRL Publish");
        OID_NAMES.put(OID_CertificateTemplateInfo, "Certificate Template Information");
        OID_NAMES.put(OID_ApplicationPolicies, "Application Policies");
        // EKU
        OID_NAMES.put(OID_EKU_serverAuthentication, "Server Authentication");
        OID_NAMES.put(OID_EKU_clientAuthentication, "Client Authentication");
        OID_NAMES.put(OID_EKU_codeSigning, "Code Signing");
        OID_NAMES.put(OID_EKU_emailProtection, "Secure E-mail");
        OID_NAMES.put(OID_EKU_ipSecEndSystem, "IP Security End System");
        OID_NAMES.put(OID_EKU_ipSecTunnelEndpoint, "IP Security Tunnel Endpoint");
        OID_NAMES.put(OID_EKU_ipSecUser, "IP Security User");
        OID_NAMES.put(OID_EKU_timeStampSigning, "Time Stamp Signing");
        OID_NAMES.put(OID_EKU_ocspSigning, "OCSP Signing");
        OID_NAMES.put(OID_EKU_ipSecIkeIntermediate, "IP Security IKE Intermediate");
        OID_NAMES.put(OID_EKU_msTrustListSigning, "Microsoft Trust List Signing");
        OID_NAMES.put(OID_EKU_fileRecovery, "File Recovery");
        OID_NAMES.put(OID_EKU_rootListSigner, "Root List Signer");
        OID_NAMES.put(OID_EKU_qualifiedSubordination, "Qualified Subordination");
        OID_NAMES.put(OID_EKU_keyRecovery, "Key Recovery");
        OID_NAMES.put(OID_EKU_documentSigning, "Document Signing");
        OID_NAMES.put(OID_EKU_allAppPolicies, "All Application Policies");
        OID_NAMES.put(OID_EKU_smartCardLogon, "Smart Card Logon");
        OID_NAMES.put(OID_EKU_caEncryption, "CA Encryption");
    }

    /**
     * Dotted OID of the extension this instance describes; getValue picks its renderer by
     * comparing this with the OID_ constants.
     */
    private String oid;
    /**
     * Raw bytes from getExtensionValue: a DER OCTET STRING wrapping the extension's own encoding,
     * or null when the extension is absent, in which case getValue returns null.
     */
    private byte[] value;

    X509ExtensionInfo(String oid, byte[] value) {
        this.oid = oid;
        this.value = value;
    }
    
    /**
     * Builds one entry per non-critical extension OID the certificate reports, in the iteration
     * order of the returned set; each entry carries the raw, unparsed value.
     */
    public static LinkedList<X509ExtensionInfo> getNonCriticalExtensionInfo(X509Certificate certificate)
    {
        LinkedList<X509ExtensionInfo> result = new LinkedList<X509ExtensionInfo>();
        for (String oid:certificate.getNonCriticalExtensionOIDs()) {
            result.add(new X509ExtensionInfo(oid, certificate.getExtensionValue(oid)));
        }
        return result;
    }

    /**
     * Counterpart for the critical set; an extension is either critical or not, so calling both
     * methods yields each extension once.
     */
    public static LinkedList<X509ExtensionInfo> getCriticalExtensionInfo(X509Certificate certificate)
    {
        LinkedList<X509ExtensionInfo> result = new LinkedList<X509ExtensionInfo>();
        for (String oid:certificate.getCriticalExtensionOIDs()) {
            result.add(new X509ExtensionInfo(oid, certificate.getExtensionValue(oid)));
        }
        return result;
    }

    /**
     * Does not check that the extension exists: an absent OID yields an instance whose value is
     * null, so getValue returns null while getName still returns the label.
     */
    public static X509ExtensionInfo getExtensionInfo(X509Certificate certificate, String oid) {
        return new X509ExtensionInfo(oid, certificate.getExtensionValue(oid));
    }
    
    /**
     * Returns the keyIdentifier octets of the Authority Key Identifier, or null when the
     * certificate lacks the extension; bad bytes surface as IOException from parseExtensionValue
     * or as runtime exceptions from getInstance.
     */
    public static byte[] getAuthorityKeyIdentifier(X509Certificate cert) throws IOException
    {
        byte[] extensionValue = cert.getExtensionValue(OID_AuthorityKeyIdentifier);
        return parseAuthorityKeyIdentifier(extensionValue);
    }

    /**
     * CRLs carry the same extension with the same syntax, so this shares the parser below with the
     * certificate variant.
     */
    public static byte[] getAuthorityKeyIdentifier(X509CRL crl) throws IOException
    {
        byte[] extensionValue = crl.getExtensionValue(OID_AuthorityKeyIdentifier);
        return parseAuthorityKeyIdentifier(extensionValue);
    }

    /**
     * Unwraps the OCTET STRING, then reads the AuthorityKeyIdentifier SEQUENCE. The result is null
     * both when the extension is absent and when it names only the issuer and serial without a key
     * identifier.
     */
    private static byte[] parseAuthorityKeyIdentifier(byte[] extensionValue) throws IOException
    {
        if (extensionValue != null) {
            AuthorityKeyIdentifier aki = AuthorityKeyIdentifier.getInstance(JcaX509ExtensionUtils
                .parseExtensionValue(extensionValue));
            return aki.getKeyIdentifier();
        }
        return null;
    }

    /**
     * Same shape as parseAuthorityKeyIdentifier but for the Subject Key Identifier, whose value is
     * a bare OCTET STRING; null means the extension is absent.
     */
    public static byte[] getSubjectKeyIdentifier(X509Certificate cert) throws IOException
    {
        byte[] extensionValue = cert.getExtensionValue(OID_SubjectKeyIdentifier);
        if (extensionValue != null) {
            SubjectKeyIdentifier ski = SubjectKeyIdentifier.getInstance(JcaX509ExtensionUtils
                .parseExtensionValue(extensionValue));
            return ski.getKeyIdentifier();
        }
        return null;
    }

    /**
     * Locations listed under the caIssuers access method of Authority Information Access; an empty
     * list when the extension is missing.
     */
    public static List<URI> getCAIssuersURI(X509Certificate cert) throws IOException {
        return getAccessUris(cert, AccessDescription.id_ad_caIssuers.getId());
    }

    /**
     * Locations listed under the OCSP access method; same filtering and empty-list rule as
     * getCAIssuersURI.
     */
    public static List<URI> getOCSPResourceIdentifiers(X509Certificate cert) throws IOException
    {
        return getAccessUris(cert, AccessDescription.id_ad_ocsp.getId());
    }

    /**
     * Walks every AccessDescription in order and keeps only those whose method OID equals
     * accessMethodId as a dotted string. Locations that are not URI-tagged GeneralNames, or whose
     * text URI.create rejects, come back as null from getUriFromName and are dropped, so the list
     * can be shorter than the number of matching entries. Example: one OCSP entry and two
     * caIssuers entries give two URIs for caIssuers and one for OCSP.
     */
    private static List<URI> getAccessUris(X509Certificate cert, String accessMethodId) throws IOException
    {
        List<URI> list = new ArrayList<URI>();
        byte[] extensionValue = cert.getExtensionValue(OID_AuthorityInfoAccess);
        if (extensionValue != null) {
            AuthorityInformationAccess authorityInfoAccess = AuthorityInformationAccess.getInstance(
                    JcaX509ExtensionUtils.parseExtensionValue(extensionValue));
            for (AccessDescription accessDescription:authorityInfoAccess.getAccessDescriptions()) {
                ASN1ObjectIdentifier accessMethod = accessDescription.getAccessMethod();
                if (accessMethod.getId().equals(accessMethodId)) {
                    URI uri = getUriFromName(accessDescription.getAccessLocation());
                    if (uri != null) {
                        list.add(uri);
                    }
                }
            }
        }
        return list;
    }

    /**
     * Returns null when the extension is absent or is not encoded as UTCTime, so a GeneralizedTime
     * value is not accepted. getAdjustedDate expands the two-digit year into the 1950 to 2049
     * range and throws ParseException on a malformed time.
     */
    public static Date getCRLNextPublish(X509CRL crl) throws IOException, ParseException
    {
        byte[] extensionValue = crl.getExtensionValue(OID_CRLNextPublish);
        if (extensionValue != null) {
            ASN1Primitive primitive = JcaX509ExtensionUtils.parseExtensionValue(extensionValue);
            if (primitive instanceof ASN1UTCTime) {
                ASN1UTCTime time = (ASN1UTCTime) primitive;
                return time.getAdjustedDate();
            }
        }
        return null;
    }

    /**
     * URIs from the full names of each distribution point; it shares its parser with
     * getFreshestCRLDistributionPoints because both extensions use the CRLDistPoint syntax.
     */
    public static List<URI> getCRLDistributionPoints(X509Certificate cert) throws IOException
    {
        byte[] extensionValue = cert.getExtensionValue(OID_CRLDistributionPoints);
        return getCrlDistributionUris(extensionValue);
    }

    /**
     * Reads the Freshest CRL extension from a CRL rather than a certificate; same syntax and
     * result shape as getCRLDistributionPoints.
     */
    public static List<URI> getFreshestCRLDistributionPoints(X509CRL crl) throws IOException
    {
        byte[] extensionValue = crl.getExtensionValue(OID_FreshestCRL);
        return getCrlDistributionUris(extensionValue);
    }

    /**
     * Only the fullName form of a distribution point name is read, and the nameRelativeToCRLIssuer
     * form is skipped because it is not a GeneralNames. URIs are flattened across points in
     * extension order, e.g. one point holding two URIs plus another holding one gives three
     * entries.
     */
    private static List<URI> getCrlDistributionUris(byte[] extensionValue) throws IOException
    {
        List<URI> list = new ArrayList<URI>();
        if (extensionValue != null) {
            CRLDistPoint crlDistPoint = CRLDistPoint.getInstance(JcaX509ExtensionUtils.parseExtensionValue(extensionValue));
            for (DistributionPoint distributionPoint:crlDistPoint.getDistributionPoints()) {
                DistributionPointName distributionPointName = distributionPoint.getDistributionPoint();
                ASN1Encodable generalNames = distributionPointName.getName();
                if (generalNames != null && generalNames instanceof GeneralNames) {
                    for (GeneralName name:((GeneralNames) generalNames).getNames()) {
                        URI uri = getUriFromName(name);
                        if (uri != null) {
                            list.add(uri);
                        }
                    }
                }
            }
        }
        return list;
    }
    
    /**
     * Yields a URI only for the uniformResourceIdentifier tag, and any other tag returns null. A
     * string that URI.create rejects is logged at debug and also gives null, so callers need only
     * a null check.
     */
    private static URI getUriFromName(GeneralName name)
    {
        if (name.getTagNo() == GeneralName.uniformResourceIdentifier) {
            ASN1Encodable der = name.getName();
            String uriString = getString(der);
            try {
                return URI.create(uriString);
            } catch (Exception exc) {
                LOG.debug(exc.getMessage() + ", uri: " + uriString);
                return null;
            }
        }
        return null;
    }

    /**
     * Unlike the other static readers this never throws from parsing. If the whole sequence fails
     * to parse, the error is logged and the list stays empty; a single statement that fails is
     * logged and skipped while the rest are still added.
     */
    public static List<QCStatement> getQcStatements(X509Certificate cert)
    {
        List<QCStatement> list = new ArrayList<QCStatement>();
        byte[] value = cert.getExtensionValue(OID_QcStatements);
        if (value != null) {
            try {
                ASN1Sequence sequence = ASN1Sequence.getInstance(JcaX509ExtensionUtils.parseExtensionValue(value));
                // Elements are converted one at a time inside their own try, which is what lets a
                // bad statement be skipped without losing its neighbours.
                for (int i = 0; i < sequence.size(); i++) {
                    try {
                        list.add(QCStatement.getInstance(sequence.getObjectAt(i)));
                    } catch (Exception exc) {
                        LOG.error(exc.getMessage(), exc);
                    }
                }
            } catch (Exception exc) {
                LOG.error(exc.getMessage(), exc);
            }
        }
        return list;
    }

    /**
     * Collects the type OIDs of one QcType statement. Any other statement id returns an empty set,
     * and non-OID members of statementInfo are ignored. A statementInfo that cannot be read as a
     * sequence is logged, and the set gathered so far is returned.
     */
    public static Set<ASN1ObjectIdentifier> getQcTypes(QCStatement qcType)
    {
        Set<ASN1ObjectIdentifier> set = new HashSet<ASN1ObjectIdentifier>();
        if (ETSIQCObjectIdentifiers.id_etsi_qcs_QcType.equals(qcType.getStatementId())) {
            try {
                ASN1Sequence sequence = ASN1Sequence.getInstance(qcType.getStatementInfo());
                for (int i = 0; i < sequence.size(); i++) {
                    ASN1Encodable asn1 = sequence.getObjectAt(i);
                    if (asn1 instanceof ASN1ObjectIdentifier) {
                        set.add((ASN1ObjectIdentifier) asn1);
                    }
                }
            } catch (Exception exc) {
                LOG.error(exc.getMessage(), exc);
            }
        }
        return set;
    }

    /**
     * The QC types of all the certificate's QcType statements; empty when there are none.
     */
    public static Set<ASN1ObjectIdentifier> getQcTypes(X509Certificate cert)
    {
        Set<ASN1ObjectIdentifier> set = new HashSet<ASN1ObjectIdentifier>();
        // The union drops duplicates, so a type named in two QcType statements appears once; since
        // getQcStatements swallows parse errors, malformed statements only shrink the result.
        for (QCStatement qcStatement : getQcStatements(cert)) {
            set.addAll(getQcTypes(qcStatement));
        }
        return set;
    }

    /**
     * Label for this instance's OID, falling back to the dotted OID itself.
     */
    public String getName() {
        return getName(oid);
    }

    public static String getName(String oid) {
        if (OID_NAMES.containsKey(oid)) {
            return OID_NAMES.get(oid);
        }
        return oid;
    }

    /**
     * Renders the extension as display text chosen by its OID. A null value, or any exception
     * while parsing or formatting, ends in null after a warning is logged, so parse errors never
     * reach the caller.
     */
    public String getValue()
    {
        if (value != null) {
            try {
                // Unwrapped once here and reused by each branch, except the Authority Key
                // Identifier branch, which parses the raw bytes again through
                // parseAuthorityKeyIdentifier.
                ASN1Primitive primitive = JcaX509ExtensionUtils.parseExtensionValue(value);

                if (oid.equals(OID_SubjectKeyIdentifier)) {
                    return StringUtilities.hexSplitted(SubjectKeyIdentifier.getInstance(primitive).getKeyIdentifier());

                } else if (oid.equals(OID_KeyUsage)) {
                    return getKeyUsageText(primitive);

                } else if (oid.equals(OID_SubjectAlternativeName)) {
                    // One line per name, joined by CRLF; with no names the result is an empty
                    // string rather than null.
                    String result = "";
                    GeneralNames names = GeneralNames.getInstance(primitive);
                    for (GeneralName name:names.getNames()) {
                        result += (result.length()==0? "" : "\r\n") + getString(name);
                    }
                    return result;
                } else if (oid.equals(OID_BasicConstraints)) {
                    return getBasicConstraintsText(primitive);

                } else if (oid.equals(OID_CRLDistributionPoints)) {
                    return getCrlDistributionPointsText(primitive);
                } else if (oid.equals(OID_CertificatePolicies)) {
                    return getCertificatePoliciesText(primitive);

                } else if (oid.equals(OID_AuthorityKeyIdentifier)) {
                    return "KeyID = " + StringUtilities.hexSplitted(parseAuthorityKeyIdentifier(value));

                } else if(oid.equals(OID_ExtendedKeyUsage)) {
                    return getExtendedKeyUsageText(primitive);

                } else if (oid.equals(OID_AuthorityInfoAccess)) {
                    return getAuthorityInfoAccessText(primitive);

                } else if (oid.equals(OID_QcStatements)) {
                    return getQcStatementsText(primitive);

                } else if (oid.equals(OID_CertificateTemplateName)) {
                    // These two extensions hold a single ASN.1 value rendered by getString: a
                    // string type prints as text, an INTEGER prints in decimal, and anything else
                    // goes through StringUtilities.hexSplitted.
                    return getString(primitive);
                } else if (oid.equals(OID_CAVersion)) {
                    return getString(primitive);

                } else {
                    // Extensions without a dedicated renderer are logged at debug, and their DER
                    // re-encoding is passed to StringUtilities.hexSplitted.
                    LOG.debug("getValue: unknown oid: " + oid);
                    return StringUtilities.hexSplitted(primitive.toASN1Primitive().getEncoded(ASN1Encoding.DER));
                }
            } catch (Exception exc) {
                LOG.warn(exc.getMessage(), exc);
            }
        }
        return null;
    }

    /**
     * Example for one policy with one CPS qualifier: "[1] Certificate Policy", "\tPolicy
     * Identifier: <oid>", "\t[1, 1] Policy Qualifier Info:", "\t\tPolicy Qualifier Id: CPS",
     * "\t\tQualifier:" and "\t\t\t<cps text>", each on its own CRLF-separated line. Numbering
     * starts at 1, and the qualifier index is nested under its policy index.
     */
    private String getCertificatePoliciesText(ASN1Encodable encodable)
    {
        String result = "";
        CertificatePolicies policies = CertificatePolicies.getInstance(encodable);
        PolicyInformation[] policyInformationArray = policies.getPolicyInformation();
        for (int i=0; i < policyInformationArray.length; i++) {
            result += (result.length()==0? "" : "\r\n") + "["+(i+1)+"] Certificate Policy";
            PolicyInformation policyInformation = policyInformationArray[i];
            result += "\r\n\tPolicy Identifier: " + policyInformation.getPolicyIdentifier().getId();
            // Qualifiers are optional, so a null sequence just omits the qualifier lines for that
            // policy.
            ASN1Sequence qualifiers = policyInformation.getPolicyQualifiers();
            if (qualifiers != null) {
                for (int j=0; j < qualifiers.size(); j++) {
                    result += "\r\n\t[" + (i+1) + ", " + (j+1) + "] Policy Qualifier Info:";
                    PolicyQualifierInfo qualifierInfo = PolicyQualifierInfo.getInstance(qualifiers.getObjectAt(j));
                    // Stays empty for qualifier ids other than CPS and User Notice, so those print
                    // the raw id followed by an empty Qualifier line.
                    String qualifier = "";
                    String qualifierId = qualifierInfo.getPolicyQualifierId().getId();
                    if (qualifierId.equals(PolicyQualifierId.id_qt_cps.getId())) {
                        result += "\r\n\t\tPolicy Qualifier Id: CPS";
                        // The CPS qualifier is a string type, so getString returns its text
                        // directly.
                        qualifier = getString(qualifierInfo.getQualifier());
                    } else if(qualifierId.equals(PolicyQualifierId.id_qt_unotice.getId())) {
                        result += "\r\n\t\tPolicy Qualifier Id: User Notice";
                        // Only the explicit text of a User Notice is printed; any notice reference
                        // it carries is not shown.
                        UserNotice userNotice = UserNotice.getInstance(qualifierInfo.getQualifier());
                        qualifier = "Notice Text: " + userNotice.getExplicitText().getString();
                    } else {
                        result += "\r\n\t\tPolicy Qualifier Id: " + qualifierId;
                    }
                    result += "\r\n\t\tQualifier:\r\n\t\t\t" + qualifier;
                }
            }
        }
        return result;
    }

    /**
     * Numbers points from 1 with a pre-incremented counter and prints each full name three tabs
     * deep. A point named relative to the CRL issuer gets only its two header lines. The reasons
     * and crlIssuer fields of a point are not shown.
     */
    private String getCrlDistributionPointsText(ASN1Encodable encodable)
    {
        int counter = 0;
        String result = "";
        CRLDistPoint crlDistPoint = CRLDistPoint.getInstance(encodable);
        for (DistributionPoint distributionPoint:crlDistPoint.getDistributionPoints()) {
            // The separator goes only between entries, so the text neither starts nor ends with
            // CRLF.
            result += (result.length()==0? "" : "\r\n");
            result += "["+(++counter)+"] CRL Distribution Point:";

            DistributionPointName distributionPointName = distributionPoint.getDistributionPoint();
            result += "\r\n\tDistribution Point Name:";

            ASN1Encodable fullName = distributionPointName.getName();
            if (fullName != null && fullName instanceof GeneralNames) {
                result += "\r\n\t\tFull Name:";
                for (GeneralName name:((GeneralNames) fullName).getNames()) {
                    result += "\r\n\t\t\t" + getString(name);
                }
            }
        }
        return result;
    }

    /**
     * Only the caIssuers and OCSP methods get an Access Method line, and any other method prints
     * just the header and location. The location is labelled URL whatever its GeneralName tag,
     * because getString receives the inner value rather than the GeneralName.
     */
    private String getAuthorityInfoAccessText(ASN1Encodable encodable)
    {
        int counter = 0;
        String result = "";
        AuthorityInformationAccess authorityInfoAccess = AuthorityInformationAccess.getInstance(encodable);
        for (AccessDescription accessDescription:authorityInfoAccess.getAccessDescriptions()) {
            result += (result.length()==0? "" : "\r\n");
            result += "[" + (++counter) + "] Authority Info Access";
            String accessMethodId = accessDescription.getAccessMethod().getId();
            if( accessMethodId.equals(AccessDescription.id_ad_caIssuers.getId()) ) {
                result += "\r\n\tAccess Method: Certification Authority Issuer (" + accessMethodId + ")";
            } else if( accessMethodId.equals(AccessDescription.id_ad_ocsp.getId()) ) {
                result += "\r\n\tAccess Method: On-line Certificate Status Protocol (" + accessMethodId + ")";
            }
            result += "\r\n\tAlternative Name:\r\n\t\tURL = " + getString(accessDescription.getAccessLocation().getName());
        }
        return result;
    }

    /**
     * Each statement becomes "[n] QCStatement:" plus an indented Identifier line, with a Statement
     * line only when statementText was set.
     */
    private String getQcStatementsText(ASN1Encodable encodable)
    {
        String result = "";
        ASN1Sequence sequence = ASN1Sequence.getInstance(encodable);
        for (int i = 0; i < sequence.size(); i++) {
            QCStatement statement = QCStatement.getInstance(sequence.getObjectAt(i));
            String id = statement.getStatementId().getId();
            String statementText = null;

            // QcCompliance gets a fixed explanatory sentence, and the statement's own info is not
            // read.
            if (ETSIQCObjectIdentifiers.id_etsi_qcs_QcCompliance.equals(statement.getStatementId())) {
                id = "QcCompliance (" + id + ")";
                statementText = "Certificate has been issued as a Qualified certificate according Annex I and II of the " +
                    "Directive 1999/93/EC of the European Parliament and of the Council of 13 December 1999 on a " +
                    "Community framework for electronic signatures, as implemented in the law of the country" +
                    " specified in the issuer field of this certificate.";
            } else if (ETSIQCObjectIdentifiers.id_etsi_qcs_QcSSCD.equals(statement.getStatementId())) {
                id = "QcSSCD (" + id + ")";
            } else if (ETSIQCObjectIdentifiers.id_etsi_qcs_QcPds.equals(statement.getStatementId())) {
                id = "QcPds (" + id + ")";
            } else if( ETSIQCObjectIdentifiers.id_etsi_qcs_QcType.equals( statement.getStatementId() ) ) {
                id = "QcType (" + id + ")";
                // String.valueOf on the HashSet gives a bracketed, comma-separated list whose
                // order is not defined.
                statementText = String.valueOf(getQcTypes(statement));
            }
            // Statements with unknown identifiers, and QcSSCD and QcPds, print only the Identifier
            // line, because their statementText stays null.
            result += (result.length()==0? "" : "\r\n");
            result += "[" + (i+1) + "] QCStatement:\r\n\tIdentifier: " + id + 
                (statementText==null? "" : "\r\n\tStatement: " + statementText);
        }
        return result;
    }

    /**
     * One purpose per CRLF-separated line: known purposes show as "Name (oid)", e.g. "Server
     * Authentication (1.3.6.1.5.5.7.3.1)", and unknown ones as the bare dotted OID.
     */
    private String getExtendedKeyUsageText(ASN1Encodable encodable)
    {
        String result = "";
        ExtendedKeyUsage eku = ExtendedKeyUsage.getInstance(encodable);
        for (KeyPurposeId purpose:eku.getUsages()) {
            result += (result.length()==0? "" : "\r\n");
            if (OID_NAMES.containsKey(purpose.getId())) {
                result += OID_NAMES.get(purpose.getId()) + " (" + purpose.getId() +  ")";
            } else {
                result += purpose.getId();
            }
        }
        return result;
    }

    /**
     * The cast requires the parsed value to be a DERBitString; any other type throws
     * ClassCastException, which getValue catches and turns into null.
     */
    private String getKeyUsageText(ASN1Encodable encodable) {
        
        String result = "";
        // DERBitString.intValue packs the first content byte into the low 8 bits and the second
        // byte into bits 8-15, as the KeyUsage masks expect. Example: a first byte of 0x86 gives
        // 134, which lists Digital Signature, Certificate Signing and CRL Signing.
        int keyUsage = ((DERBitString) encodable).intValue();
        // Flags are tested in this fixed order and joined with ", ", so the output order comes
        // from these tests; with no flag set the result is an empty string.
        if ((keyUsage & KeyUsage.digitalSignature) == KeyUsage.digitalSignature) {
            result += (result.length()==0? "" : ", ") + "Digital Signature";
        }
        if ((keyUsage & KeyUsage.nonRepudiation) == KeyUsage.nonRepudiation) {
            result += (result.length()==0? "" : ", ") + "Non Repudiation";
        }
        if ((keyUsage & KeyUsage.keyEncipherment) == KeyUsage.keyEncipherment) {
            result += (result.length()==0? "" : ", ") + "Key Encipherment";
        }
        if ((keyUsage & KeyUsage.dataEncipherment) == KeyUsage.dataEncipherment) {
            result += (result.length()==0? "" : ", ") + "Data Encipherment";
        }
        if ((keyUsage & KeyUsage.keyAgreement) == KeyUsage.keyAgreement) {
            result += (result.length()==0? "" : ", ") + "Key Agreement";
        }
        if ((keyUsage & KeyUsage.keyCertSign) == KeyUsage.keyCertSign) {
            result += (result.length()==0? "" : ", ") + "Certificate Signing";
        }
        if ((keyUsage & KeyUsage.cRLSign) == KeyUsage.cRLSign) {
            result += (result.length()==0? "" : ", ") + "CRL Signing";
        }
        if ((keyUsage & KeyUsage.encipherOnly) == KeyUsage.encipherOnly) {
            result += (result.length()==0? "" : ", ") + "Encipher Only";
        }
        if ((keyUsage & KeyUsage.decipherOnly) == KeyUsage.decipherOnly) {
            result += (result.length()==0? "" : ", ") + "Decipher Only";
        }
        return result;
    }

    /**
     * Example: a CA with pathLenConstraint 0 gives "Subject Type = CA" and "Path Length Constraint
     * = 0" on two CRLF-separated lines. Without the constraint the second line reads NONE, and a
     * missing cA flag reads End Entity.
     */
    private String getBasicConstraintsText(ASN1Encodable encodable) {
        BasicConstraints basicConstraints = BasicConstraints.getInstance(encodable);
        String result = "Subject Type = " + (basicConstraints.isCA()? "CA" : "End Entity");
        BigInteger pathLen = basicConstraints.getPathLenConstraint();
        result += "\r\nPath Length Constraint = " + (pathLen==null? "NONE" : pathLen);
        return result;
    }
    
    /**
     * Turns one ASN.1 value into text. For a GeneralName it recurses once, rendering the inner
     * value before the tag label is prepended.
     */
    protected static String getString(ASN1Encodable object)
    {
        if (object instanceof ASN1String) {
            return ((ASN1String) object).getString();
        } else if (object instanceof ASN1Integer) {
            return ((ASN1Integer) object).getValue().toString();
        } else if (object instanceof GeneralName) {
            GeneralName generalName = (GeneralName) object;
            // Directory names and other non-string inner values fall to the last branch and come
            // back through hexSplitted, and the default case adds no label.
            String name = getString(generalName.getName());
            switch (generalName.getTagNo()) {
                case GeneralName.rfc822Name:
                    return "RFC822 Name = " + name;
                case GeneralName.dNSName:
                    return "DNS Name = " + name;
                case GeneralName.uniformResourceIdentifier:
                    return "URL = " + name;
                default:
                    return name; 
            }
        } else {
            // Reached for any other type and also for null; with null, getClass throws inside the
            // try, so the warning is logged and null is returned.
            try {
                LOG.warn("getString: unknown type: " + object.getClass().getName());
                return StringUtilities.hexSplitted(object.toASN1Primitive().getEncoded(ASN1Encoding.DER));
            } catch (Exception exc) {
                LOG.warn(exc.getMessage(), exc);
                return null;
            }
        }
    }
}
