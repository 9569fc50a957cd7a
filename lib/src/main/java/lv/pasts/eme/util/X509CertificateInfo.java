/*
 * Reads identity data from X.509 certificates and sorts certificates by purpose. Subject and
 * issuer names are decoded by getValues into an ordered map from attribute name to string.
 * getDistinguishedName, getCommonName, getName and the seal subject test all read from that map.
 * The purpose tests combine the Key Usage bits, the Extended Key Usage list (through
 * getExtendedKeyUsageSet) and the qualified-certificate statement types, and
 * isDigitalSealCertificate builds on isDocumentSigningCertificate. The remaining methods find
 * issuer and OCSP locations from extensions and format certificates for log and error messages.
 */
package lv.pasts.eme.util;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import lv.galrolia.org.bouncycastle.v170.asn1.ASN1ObjectIdentifier;
import lv.galrolia.org.bouncycastle.v170.asn1.x500.AttributeTypeAndValue;
import lv.galrolia.org.bouncycastle.v170.asn1.x500.RDN;
import lv.galrolia.org.bouncycastle.v170.asn1.x500.X500Name;
import lv.galrolia.org.bouncycastle.v170.asn1.x500.style.BCStyle;
import lv.galrolia.org.bouncycastle.v170.asn1.x509.qualified.ETSIQCObjectIdentifiers;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class X509CertificateInfo
{
	private static final Logger logger = LogManager.getLogger(X509CertificateInfo.class);  // Logger instance for this class

	/**
	 * Lookup keys for the map returned by getValues.
	 */
	public static final String DN_COMMON_NAME          = "CN";
	public static final String DN_COMPANY              = "O";
	public static final String DN_DEPARTMENT           = "OU";
	public static final String DN_COUNTRY              = "C";
	public static final String DN_CITY                 = "S";
	public static final String DN_ADDRESS              = "L";
	public static final String DN_SERIALNUMBER         = "SERIALNUMBER";
	public static final String DN_EMAILADDRESS         = "EMAILADDRESS";
	public static final String DN_GIVENNAME            = "GIVENNAME";
	public static final String DN_SURNAME              = "SURNAME";
	public static final String DN_ORGANIZATIONIDENTIFIER = "ORGANIZATIONIDENTIFIER";

	/**
	 * Returns null when the name has no attribute with that key. With repeated attributes the
	 * value is the last one in encoding order, because getValues overwrites earlier entries.
	 */
	public static String getDistinguishedName(X500Principal principal, String key)
	{
		return getValues(principal).get(key);
	}

	public static String getCommonName(X500Principal principal)
	{
		String commonName = getDistinguishedName(principal, DN_COMMON_NAME);

		// With no CN attribute the whole principal string stands in, so callers still get a name
		// they can display.
		if(commonName == null)
			commonName = principal.toString();

		return commonName;
	}
	
	/**
	 * Rebuilds the name as key=value pairs in the order getValues keeps, joined by separator with
	 * none after the last pair. For example, C=LV, O=X, CN=Y with separator "," gives
	 * "C=LV,O=X,CN=Y", and with reverse gives "CN=Y,O=X,C=LV". Repeated keys appear only once.
	 */
	public static String getName(X500Principal principal, boolean reverse, String separator)
	{
		LinkedHashMap<String, String> values = getValues(principal);
		
		StringBuffer sb = new StringBuffer();
		// A copy of the key set is needed because Collections.reverse cannot reorder a map's key
		// view.
		List<String> keys = new ArrayList<>(values.keySet());
		if (reverse)
			Collections.reverse(keys);
		
		for (Iterator<String> it = keys.iterator(); it.hasNext();)
		{
			String key = it.next();
			sb.append(key + "=" + values.get(key));
			if (it.hasNext())
				sb.append(separator);
		}
		
		return sb.toString();
	}
	
	/**
	 * Takes the URL that HttpClient.getFirstURL picks from the CA Issuers entries. When that
	 * yields null, the method throws an unchecked RuntimeException naming the certificate instead
	 * of returning null.
	 */
	public static URL getCAIssuersURL(X509Certificate cert) throws IOException
	{
		List<URI> uriList = X509ExtensionInfo.getCAIssuersURI(cert);
		URL url = HttpClient.getFirstURL(uriList);
		if (url != null)
			return url;
		
		throw new RuntimeException("Could not resolve CAIssuers location for certificate: " + describeCert(cert));
	}

	/**
	 * Same lookup as getCAIssuersURL but over the OCSP entries, and the URL is returned as a
	 * string.
	 */
	public static String getOCSPResponderURL(X509Certificate cert) throws IOException
	{
		List<URI> uriList = X509ExtensionInfo.getOCSPResourceIdentifiers(cert);
		URL url = HttpClient.getFirstURL(uriList);
		if (url != null)
			return url.toExternalForm();
		
		throw new RuntimeException("Could not resolve OCSP location for certificate: " + describeCert(cert));
	}

	/**
	 * Parses the DER encoding of the principal, so attribute order and OIDs come from the encoded
	 * name rather than from its string form.
	 */
	public static LinkedHashMap<String, String> getValues(X500Principal principal)
	{
		return getValues(X500Name.getInstance(principal.getEncoded()));
	}

	public static LinkedHashMap<String, String> getValues(X500Name x500Name)
	{
		try
		{
			LinkedHashMap<String, String> map = new LinkedHashMap<>();

			// An RDN can hold several attributes, and all of them are flattened into one map. A
			// later attribute with the same name replaces the earlier value but keeps the earlier
			// position in the order.
			for(RDN rdn : x500Name.getRDNs())
			{
				for(AttributeTypeAndValue atv : rdn.getTypesAndValues())
				{
					ASN1ObjectIdentifier oid = atv.getType();

					map.put(getAttributeName(oid), X509ExtensionInfo.getString(atv.getValue()));
				}
			}

			return map;
		}
		catch(Exception exc)
		{
			// Any decoding failure is logged and then rethrown unchecked, carrying only its
			// message.
			logger.warn(exc.getMessage(), exc);
			throw new RuntimeException(exc.getMessage());
		}
	}
	
	private static String getAttributeName(ASN1ObjectIdentifier oid)
	{
		String name = BCStyle.INSTANCE.oidToDisplayName(oid);
		
		// OID 2.5.4.97 is organizationIdentifier; name it even when the style has no display name for it
		
		if (name == null && BCStyle.ORGANIZATION_IDENTIFIER.equals(oid))
			return(DN_ORGANIZATIONIDENTIFIER);
		
		// Maps any casing of the display name to the constant, so lookups with
		// DN_ORGANIZATIONIDENTIFIER match.
		if (DN_ORGANIZATIONIDENTIFIER.equalsIgnoreCase(name))
			return(DN_ORGANIZATIONIDENTIFIER);
		
		return ((name != null) ? name : oid.getId());
	}

	/**
	 * Returns a comma-separated list of Extended Key Usage names from X509ExtensionInfo.OID_NAMES,
	 * writing unknown OIDs as Unknown Key Usage (oid). The result is empty when the extension is
	 * absent or cannot be parsed, since a parse error is only logged.
	 */
	public static String getExtendedKeyUsageInfo(X509Certificate certificate)
	{
		String result = "";
		
		try
		{
			List<String> extendedKeyUsage = certificate.getExtendedKeyUsage();

			if(extendedKeyUsage != null)
			{
				for(String oid : extendedKeyUsage)
				{
					String name = X509ExtensionInfo.OID_NAMES.get(oid);
					
					result += (result.length() == 0 ? "" : ", ") + (name == null ? "Unknown Key Usage (" + oid + ")" : name);
				}
			}
		}
		catch(CertificateParsingException exc)
		{
			logger.warn(exc.getMessage(), exc);
		}
		
		return(result);
	}
	
	/**
	 * Accepts a certificate only when every check passes in turn: digitalSignature or
	 * nonRepudiation is set, Extended Key Usage is present and contains time stamping, and that
	 * extension is marked critical. A missing Key Usage or Extended Key Usage gives false.
	 */
	public static boolean isTSACertificate(X509Certificate certificate)
	{
		boolean[] keyUsage = certificate.getKeyUsage();  // ASN bit names: digitalSignature, nonRepudiation, keyEncipherment, dataEncipherment, keyAgreement, keyCertSign, cRLSign, encipherOnly, decipherOnly
		if(keyUsage != null && (keyUsage[0] || keyUsage[1]))  // Need "digitalSignature" or "nonRepudiation"
		{
			Set<String> extendedKeyUsage = getExtendedKeyUsageSet(certificate);
			if(extendedKeyUsage != null)
			{
				// Need to be timeStamping
				if(extendedKeyUsage.contains(X509ExtensionInfo.OID_EKU_timeStampSigning))
				{
					// Extended Key Usage extension needs to be marked critical
					if(certificate.getCriticalExtensionOIDs().contains(X509ExtensionInfo.OID_ExtendedKeyUsage))
					{
						return true;  // Successfully passed all checks
					}
					else
					{
						// One known certificate is accepted without a critical Extended Key Usage extension

						String serialNumber = StringUtilities.hex(certificate.getSerialNumber());
						// The comparison is exact and case-sensitive against the hex form produced
						// by StringUtilities.hex.
						if(serialNumber.equals("2f07bcaf656b4107589d83230c9fea20"))
							return true;

						// Otherwise, we don't like this TSA certificate ...
					}
				}
			}
		}

		return false;
	}

	/**
	 * When QC statements are present, their types decide the rule. Website authentication is
	 * rejected first, even if the seal type is also present. Seal types need digitalSignature or
	 * nonRepudiation, and other qualified certificates need nonRepudiation. Without QC statements,
	 * a certificate with either key usage bit passes when it has no Extended Key Usage or when
	 * that extension lists document signing.
	 */
	public static boolean isDocumentSigningCertificate(X509Certificate certificate)
	{
		boolean[] keyUsage = certificate.getKeyUsage();  // ASN bit names: digitalSignature, nonRepudiation, keyEncipherment, dataEncipherment, keyAgreement, keyCertSign, cRLSign, encipherOnly, decipherOnly

		byte[] qcStatements = certificate.getExtensionValue(X509ExtensionInfo.OID_QcStatements);
		if(qcStatements != null)  // There's QCStatements extension
		{
			// So this is very likely an EU qualified certificate...

			Set<ASN1ObjectIdentifier> qcTypes = X509ExtensionInfo.getQcTypes(certificate);

			if(qcTypes.contains(ETSIQCObjectIdentifiers.id_etsi_qct_web))
				return false;  // We don't like website authentication certificates...

			if(qcTypes.contains(ETSIQCObjectIdentifiers.id_etsi_qct_eseal))
			{
				// There's a qualified electronic seal statement...

				return (keyUsage != null && (keyUsage[0] || keyUsage[1]));  // Need "digitalSignature" or "nonRepudiation"
			}

			// Let's ignore the possibility of other document signing certificates...

			return (keyUsage != null && keyUsage[1]);  // Need "nonRepudiation"
		}
		else
		{
			// There's no QCStatements extension...
			// So let's consider this might be a PKI certificate, maybe used by a qualified electronic seal service provider...

			if(keyUsage != null && (keyUsage[0] || keyUsage[1]))  // Need "digitalSignature" or "nonRepudiation"
			{
				Set<String> extendedKeyUsage = getExtendedKeyUsageSet(certificate);
				// A null set also comes back when the extension cannot be parsed, so such a
				// certificate passes here as if it had no restriction.
				if(extendedKeyUsage != null)
					return extendedKeyUsage.contains(X509ExtensionInfo.OID_EKU_documentSigning);  // Document signing is allowed
				else
					return true;  // PKI certificates don't need Extended Key Usage extension
			}
		}

		return false;
	}

	/**
	 * Unlike document signing, an absent Extended Key Usage gives false here.
	 */
	public static boolean isClientAuthenticationCertificate(X509Certificate certificate)
	{
		Set<String> extendedKeyUsage = getExtendedKeyUsageSet(certificate);
		return(extendedKeyUsage != null && extendedKeyUsage.contains(X509ExtensionInfo.OID_EKU_clientAuthentication));  // Client authentication is allowed
	}

	/**
	 * Returns null both when the extension is absent and when parsing fails, so callers cannot
	 * tell the two cases apart.
	 */
	private static Set<String> getExtendedKeyUsageSet(X509Certificate certificate)
	{
		try
		{
			List<String> extendedKeyUsage = certificate.getExtendedKeyUsage();
			if(extendedKeyUsage == null)
				return null;  // No restrictions

			return new HashSet<String>(extendedKeyUsage);
		}
		catch(CertificateParsingException exc)
		{
			logger.warn(exc.getMessage(), exc);
		}

		return null;
	}

	/**
	 * Document signing is checked first, so a seal type alone does not qualify. The subject name
	 * is examined only when the seal QC type is missing, and a failure while decoding it gives
	 * false.
	 */
	public static boolean isDigitalSealCertificate(X509Certificate certificate)
	{
		if(!isDocumentSigningCertificate(certificate))
			return false;  // Seals are for document signing only

		Set<ASN1ObjectIdentifier> qcTypes = X509ExtensionInfo.getQcTypes(certificate);
		if(qcTypes.contains(ETSIQCObjectIdentifiers.id_etsi_qct_eseal))
			return true;  // There's a qualified electronic seal statement

		try
		{
			LinkedHashMap<String, String> values = getValues(certificate.getSubjectX500Principal());
			return isDigitalSealCertificateSubject(values);
		}
		catch(Exception exc)
		{
			logger.warn(exc.getMessage(), exc);
		}

		return false;
	}

	/**
	 * Needs an O attribute and a C equal to LV in any case, then either a SERIALNUMBER without a
	 * dash or an ORGANIZATIONIDENTIFIER starting with NTRLV-. For example, O=X, C=lv,
	 * SERIALNUMBER=12345 passes, while SERIALNUMBER=AB-1 passes only with such an organization
	 * identifier.
	 */
	public static boolean isDigitalSealCertificateSubject(Map<String, String> values)
	{
		if(values.containsKey(DN_COMPANY))  // Need organization name to be set...
		{
			String country = values.get(DN_COUNTRY);
			if(!"LV".equalsIgnoreCase(country))
				return false;  // We're only interested in Latvian certificates

			String serial = values.get(DN_SERIALNUMBER);
			if(serial != null && serial.indexOf('-') < 0)  // Has no dash (-)
				return true;

			String orgid = values.get(DN_ORGANIZATIONIDENTIFIER);
			if(orgid != null && orgid.startsWith("NTRLV-"))  // Has NTRLV- prefix
				return true;
		}

		return false;
	}

	public static boolean isEndEntityCertificate(X509Certificate certificate)
	{
		// getBasicConstraints returns -1 when the certificate is not a CA, and otherwise the path
		// length constraint, which is zero or more.
		return certificate.getBasicConstraints() < 0;
	}

	public static String describeCert(X509Certificate cert)
	{
		String serial  = StringUtilities.hex(cert.getSerialNumber());
		String subject = cert.getSubjectX500Principal().toString();
		String issuer  = cert.getIssuerX500Principal().toString();

		return "Serial: " + serial + "; Subject: " + subject + "; Issuer: " + issuer;
	}

	/**
	 * Joins the descriptions as [..], [..]. A null or empty list gives an empty string.
	 */
	public static String describeCertList(List<X509Certificate> certList)
	{
		String result = "";

		if (certList != null)
		{
			for(X509Certificate cert : certList)
				result += (result.isEmpty()?"":", ") + "[" + describeCert(cert) + "]";
		}

		return result;
	}
	
	/**
	 * Hex of the SHA-1 digest over the full DER encoding. Encoding or digest errors are logged and
	 * rethrown unchecked.
	 */
	public static String getThumbprintSHA1(X509Certificate cert)
	{
		try
		{
			return(StringUtilities.hex(DigestGenerator.digestSHA1(cert.getEncoded())));
		}
		catch(Exception exc)
		{
			logger.warn(exc.getMessage(), exc);
			throw new RuntimeException(exc.getMessage());
		}
	}
}
