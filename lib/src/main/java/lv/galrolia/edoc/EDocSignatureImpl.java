/*
 * Wraps one XAdES signature, a ds:Signature carrying QualifyingProperties, and serves it through
 * the basic, qualified and archived signature views. A signature is either loaded from an existing
 * element, or built new under the container's asic root with one SHA-256 reference per data object
 * plus one reference to SignedProperties. A new signature follows a fixed call order: set the
 * certificate, roles and place, call getSignableBytes once, pass the externally produced value to
 * setSignatureValue, then call complete to write the document through the container. Later calls
 * add time-stamps, certificate and revocation values and archive data to the unsigned properties.
 */
package lv.galrolia.edoc;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECKey;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.XMLConstants;

import lv.galrolia.asic.SignatureDocuments;
import lv.galrolia.conf.GalroliaConfiguration;
import lv.galrolia.org.bouncycastle.v170.cms.CMSSignedData;
import lv.galrolia.org.bouncycastle.v170.jce.provider.BouncyCastleProvider;
import lv.galrolia.org.bouncycastle.v170.tsp.TimeStampToken;
import lv.galrolia.util.AlgorithmUtils;
import lv.galrolia.util.Stream;
import lv.galrolia.util.UriEncoder;
import lv.galrolia.util.XmlDocument;
import lv.galrolia.validation.SignatureProfile;
import lv.galrolia.validation.SignatureType;
import lv.galrolia.validation.ValidationPolicy;
import lv.galrolia.validation.ValidationResult;
import lv.galrolia.xades.ArchiveTimeStamp;
import lv.galrolia.xades.QualifyingProperties;
import lv.galrolia.xades.RevocationValues;
import lv.galrolia.xades.SignatureTimeStamp;
import lv.galrolia.xades.SignedProperties;
import lv.galrolia.xades.SignedSignatureProperties;
import lv.galrolia.xades.SigningCertificateV2;
import lv.galrolia.xades.UnsignedProperties;
import lv.galrolia.xades.XAdESSignatureProfile;
import lv.pasts.eme.util.Base64;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.xml.security.algorithms.JCEMapper;
import org.apache.xml.security.algorithms.MessageDigestAlgorithm;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.keys.keyresolver.KeyResolverException;
import org.apache.xml.security.signature.ObjectContainer;
import org.apache.xml.security.signature.Reference;
import org.apache.xml.security.signature.SignedInfo;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.signature.XMLSignatureException;
import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.utils.Constants;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implements all three signature views, so basicSignature, qualifiedSignature and
 * archivedSignature return this same object once the profile check passes, and every view shares
 * one DOM and one set of qualifying properties.
 */
class EDocSignatureImpl implements
	EDoc2BasicSignature,
	EDoc2QualifiedSignature,
	EDoc2ArchivedSignature {
	private static final Logger logger = LogManager.getLogger(EDocSignatureImpl.class);
	/**
	 * Maps each accepted XMLDSig SignatureMethod URI to its JCE algorithm name; a new signature
	 * whose requested URI is not a key here is refused.
	 */
	static final Map<String, String> signatureMethodJceMap;
	/**
	 * Signature method URIs that are known but refused for new signatures.
	 */
	static final Set<String> deprecatedSignatureMethods;
	/**
	 * Maps each accepted DigestMethod URI to its JCE name; checkDigestAlgorithm uses the keys to
	 * decide whether a time-stamp's imprint algorithm is supported.
	 */
	static final Map<String, String> digestMethodJceMap;
	static final Set<String> deprecatedDigestMethods;
	/**
	 * Maps SHA-family digest OIDs to short algorithm names.
	 */
	static final Map<String, String> digestOidNames;
	static final Set<String> deprecatedDigestOids;
	/**
	 * Owning container, used to look up sibling signatures, resolve the base URI and write the
	 * finished document.
	 */
	protected EDocContainer edocument;
	/**
	 * DOM document holding the signature; for a new signature it is the asic root's document, so
	 * writeTo and complete emit every signature in it.
	 */
	protected Document document;
	protected XMLSignature xmlSignature;
	protected QualifyingProperties qualifyingProperties;
	private final String signatureId;
	/**
	 * Roles held here until getSignableBytes writes them into the signed properties; changing them
	 * afterwards is refused.
	 */
	private List<String> signerClaimedRoles;
	/**
	 * Production place keyed by the XAdES element names City, StateOrProvince, PostalCode and
	 * CountryName; it is held until getSignableBytes writes it.
	 */
	private HashMap<String, String> signatureProductionPlaceMap;
	/**
	 * Once true, the setters for certificate, roles and place throw and a second getSignableBytes
	 * throws, while complete requires it. It is set on a successful getSignableBytes, and by the
	 * loading constructor so that a loaded signature counts as already signed.
	 */
	private boolean signableBytesInvoked = false;

	static {
		// XML security must be initialised before JCEMapper translates the URIs below.
		GalroliaConfiguration.initXmlSecurity();
		try {
			// Registers BouncyCastle, which verifySignatureValue asks for by the name "BC"; if
			// registration fails the class fails to initialise.
			Security.addProvider(new BouncyCastleProvider());
		} catch (Exception exc) {
			logger.warn(exc.getMessage(), exc);
			throw new RuntimeException(exc.getMessage());
		}
		// Only the RSA, ECDSA and RSA-MGF1 variants listed here can be requested as
		// SignatureMethod.
		signatureMethodJceMap = new HashMap<>();
		signatureMethodJceMap.put(XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA1,
			JCEMapper.translateURItoJCEID(XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA1));
		signatureMethodJceMap.put(XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA224,
			JCEMapper.translateURItoJCEID(XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA224));
		signatureMethodJceMap.put(XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA256,
			JCEMapper.translateURItoJCEID(XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA256));
		signatureMethodJceMap.put(XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA384,
			JCEMapper.translateURItoJCEID(XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA384));
		signatureMethodJceMap.put(XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA512,
			JCEMapper.translateURItoJCEID(XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA512));

		signatureMethodJceMap.put(XMLSignature.ALGO_ID_SIGNATURE_ECDSA_SHA256,
			JCEMapper.translateURItoJCEID(XMLSignature.ALGO_ID_SIGNATURE_ECDSA_SHA256));
		signatureMethodJceMap.put(XMLSignature.ALGO_ID_SIGNATURE_ECDSA_SHA384,
			JCEMapper.translateURItoJCEID(XMLSignature.ALGO_ID_SIGNATURE_ECDSA_SHA384));
		signatureMethodJceMap.put(XMLSignature.ALGO_ID_SIGNATURE_ECDSA_SHA512,
			JCEMapper.translateURItoJCEID(XMLSignature.ALGO_ID_SIGNATURE_ECDSA_SHA512));

		signatureMethodJceMap.put(XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA256_MGF1,
			JCEMapper.translateURItoJCEID(XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA256_MGF1));
		signatureMethodJceMap.put(XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA384_MGF1,
			JCEMapper.translateURItoJCEID(XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA384_MGF1));
		signatureMethodJceMap.put(XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA512_MGF1,
			JCEMapper.translateURItoJCEID(XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA512_MGF1));

		// RSA-SHA1 and RSA-SHA224 are recognised but refused when building a new signature.
		deprecatedSignatureMethods = new HashSet<>();
		deprecatedSignatureMethods.add(XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA1);
		deprecatedSignatureMethods.add(XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA224);

		digestMethodJceMap = new HashMap<>();
		digestMethodJceMap.put(MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA1,
			JCEMapper.translateURItoJCEID(MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA1));
		digestMethodJceMap.put(MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA224,
			JCEMapper.translateURItoJCEID(MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA224));
		digestMethodJceMap.put(MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA256,
			JCEMapper.translateURItoJCEID(MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA256));
		digestMethodJceMap.put(MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA384,
			JCEMapper.translateURItoJCEID(MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA384));
		digestMethodJceMap.put(MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA512,
			JCEMapper.translateURItoJCEID(MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA512));

		// SHA-1 and SHA-224 digest URIs are refused in time-stamp imprints.
		deprecatedDigestMethods = new HashSet<>();
		deprecatedDigestMethods.add(MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA1);
		deprecatedDigestMethods.add(MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA224);

		digestOidNames = new HashMap<>();
		digestOidNames.put("1.3.14.3.2.26", "SHA1");
		digestOidNames.put("2.16.840.1.101.3.4.2.4", "SHA224");
		digestOidNames.put("2.16.840.1.101.3.4.2.1", "SHA256");
		digestOidNames.put("2.16.840.1.101.3.4.2.2", "SHA384");
		digestOidNames.put("2.16.840.1.101.3.4.2.3", "SHA512");

		// OIDs of the SHA-1 and SHA-224 entries in digestOidNames.
		deprecatedDigestOids = new HashSet<>();
		deprecatedDigestOids.add("1.3.14.3.2.26");
		deprecatedDigestOids.add("2.16.840.1.101.3.4.2.4");
	}

	/**
	 * Loads an existing ds:Signature element. The base URI is the container's base file, so
	 * relative Reference URIs resolve against it, and LocalFileResolver is added so file
	 * references can be fetched.
	 */
	EDocSignatureImpl(File signatureFile,
	                  Element element,
	                  EDocContainer container) throws IOException, XMLSecurityException {
		edocument = container;
		document = element.getOwnerDocument();
		// A loaded signature already has its value, so the flag is raised to lock the setters and
		// let complete rewrite it.
		signableBytesInvoked = true;

		String baseURI = container.getBaseFile().toURI().toASCIIString();
		logger.debug("Base URI: " + baseURI);

		xmlSignature = new XMLSignature(element, baseURI);
		String xmlSignatureId = xmlSignature.getId();

		xmlSignature.addResourceResolver(new LocalFileResolver());

		// The QualifyingProperties are found by the XAdES 1.3.2 namespace, and the signature's Id
		// is passed so they are bound to this signature.
		Element qualifyingPropertiesElement = XmlDocument.getFirstElementNS(element,
			"QualifyingProperties", "http://uri.etsi.org/01903/v1.3.2#");
		qualifyingProperties = new QualifyingProperties(qualifyingPropertiesElement, xmlSignatureId);

		if(container.getSignature(xmlSignatureId) != null) {
			signatureId = xmlSignatureId + "@" + signatureFile.getName();
		} else {
			signatureId = xmlSignatureId;
		}
	}

	/**
	 * Builds a new, still unsigned signature from the properties map, whose only key read here is
	 * "signatureMethodURI". The signature element is appended to the container's asic root, so the
	 * new signature shares that document with the existing ones.
	 */
	EDocSignatureImpl(Map<String, String> properties,
	                  EDocContainer container,
	                  String xmlSignatureId) throws IOException, XMLSecurityException, EDoc2Exception {
		edocument = container;
		signatureId = xmlSignatureId;

		Element asicRoot = container.getAsicRootElement();
		document = asicRoot.getOwnerDocument();

		// XML Signature

		String signatureMethodURI = properties.get("signatureMethodURI");
		// With no method requested the default is RSA-SHA256; a URI outside signatureMethodJceMap
		// is unsupported, and a URI inside it that is also deprecated is refused.
		if(signatureMethodURI == null) {
			signatureMethodURI = XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA256;

		} else if(!signatureMethodJceMap.containsKey(signatureMethodURI)) {
			throw new EDoc2Exception("Unsupported SignatureMethod algorithm: " + signatureMethodURI, -1);

		} else if(deprecatedSignatureMethods.contains(signatureMethodURI)){
			throw new EDoc2Exception("Deprecated SignatureMethod algorithm: " + signatureMethodURI, -1);
		}

		String baseURI = container.getBaseFile().toURI().toASCIIString();
		logger.debug("Base URI: " + baseURI);

		// SignedInfo of a new signature always uses Canonical XML 1.1 without comments; later
		// digests and time-stamp data read that URI back from SignedInfo.
		xmlSignature = new XMLSignature(
			document, baseURI, signatureMethodURI,
			Canonicalizer.ALGO_ID_C14N11_OMIT_COMMENTS
		);

		Element signatureElement = xmlSignature.getElement();
		// Declares the ds prefix explicitly on the Signature element so it stays bound once the
		// element is moved under the asic root.
		signatureElement.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:ds",
			Constants.SignatureSpecNS);
		asicRoot.appendChild(signatureElement);

		// SignedInfo gets the id "<signatureId>-SignedInfo", so for "S0" it is "S0-SignedInfo".
		xmlSignature.setId(xmlSignatureId);
		xmlSignature.getSignedInfo().setId(xmlSignatureId + "-SignedInfo");
		xmlSignature.getSignedInfo().setElement(xmlSignature.getSignedInfo().getElement(), xmlSignature.getBaseURI());

		xmlSignature.addResourceResolver(new LocalFileResolver());

		// The QualifyingProperties live inside a ds:Object of this signature;
		// computeArchiveValueDigest relies on this parent when it leaves that object out.
		ObjectContainer objectContainer = new ObjectContainer(document);
		xmlSignature.appendObject(objectContainer);

		qualifyingProperties = new QualifyingProperties(document, xmlSignatureId);
		objectContainer.appendChild(qualifyingProperties.getElement());

		// XML Signature References

		String messageDigestAlgorithmURI = MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA256;
		// References are numbered from 1 in container order, so with id "S0" and two data objects
		// they are "S0-ref-1" and "S0-ref-2", and each gets a matching DataObjectFormat carrying
		// the object's MIME type.
		int index = 1;
		String referenceBase = xmlSignatureId + "-ref-";
		for(DataObject dataObject : container.getDataObjects()) {
			String reference = referenceBase + index++;

			// The reference is registered with no transforms and a SHA-256 digest; digests are
			// computed later by generateDigestValues in getSignableBytes.
			xmlSignature.addDocument(
				encodeDataObjectUri(dataObject),
				null, messageDigestAlgorithmURI,
				reference, null);

			qualifyingProperties.getSignedProperties().getSignedDataObjectProperties().addDataObjectFormat(
				dataObject.getMimeType(), reference);
		}

		// SignedProperties reference

		xmlSignature.addDocument(
			"#" + qualifyingProperties.getSignedProperties().getElement().getAttribute("Id"),
			null, messageDigestAlgorithmURI,
			referenceBase + "SignedProperties", "http://uri.etsi.org/01903#SignedProperties"
		);
	}

	/**
	 * Loads a detached signature whose file references resolve to the given pre-calculated
	 * digests. The resolver is put first, because LocalFileResolver claims every file URI.
	 */
	EDocSignatureImpl(File signatureFile,
	                  Element element,
	                  EDocContainer container,
	                  XadesFileResolver resolver) throws IOException, XMLSecurityException {
		this(signatureFile, element, container);
		xmlSignature.getSignedInfo().getPerManifestResolvers().add(0, resolver);
	}

	/**
	 * Builds a new detached signature over the given pre-calculated digests; see the loading
	 * form for the resolver order.
	 */
	EDocSignatureImpl(Map<String, String> properties,
	                  EDocContainer container,
	                  String xmlSignatureId,
	                  XadesFileResolver resolver) throws IOException, XMLSecurityException, EDoc2Exception {
		this(properties, container, xmlSignatureId);
		xmlSignature.getSignedInfo().getPerManifestResolvers().add(0, resolver);
	}

	/**
	 * Writes the whole signature document (asic:XAdESSignatures) as UTF-8.
	 */
	void writeTo(OutputStream outputStream) throws EDoc2Exception {
		try {
			SignatureDocuments.write(document, outputStream);

		} catch(IOException e) {
			logger.warn(e.getMessage(), e);
			throw new EDoc2Exception(e.getMessage(), e, 11);
		}
	}

	/**
	 * Reports whether the signing certificate property was read or written in its
	 * SigningCertificateV2 form.
	 */
	protected boolean usesSigningCertificateV2() {
		return qualifyingProperties
			.getSignedProperties().getSignedSignatureProperties().getSigningCertificate()
			instanceof SigningCertificateV2;
	}

	/**
	 * Decodes the data object URI to a path and re-encodes it per RFC 3986, so an already
	 * percent-encoded URI is not encoded twice. Any failure surfaces as an unchecked
	 * RuntimeException.
	 */
	private String encodeDataObjectUri(DataObject dataObject) {
		try {
			String dataURI = dataObject.getURI().toString();
			String decoded = DataObjectResolver.decodeUriToPath(dataURI);
			return UriEncoder.encodeRfc3986(decoded).toString();

		} catch(Exception exc) {
			logger.warn(exc.getMessage(), exc);
			throw new RuntimeException(exc.getMessage());
		}
	}

	@Override
	public String getId() {
		return signatureId;
	}

	@Override
	public SignatureProfile getProfile() {
		XAdESSignatureProfile xadesProfile = qualifyingProperties.getSignatureProfile();

		if(xadesProfile == XAdESSignatureProfile.BASELINE_B ||
			xadesProfile == XAdESSignatureProfile.BASELINE_T) {
			return SignatureProfile.BASIC_SIGNATURE;
		}

		if(xadesProfile == XAdESSignatureProfile.BASELINE_LT) {
			return SignatureProfile.QUALIFIED_SIGNATURE;
		}

		if(xadesProfile == XAdESSignatureProfile.BASELINE_LTA) {
			return SignatureProfile.ARCHIVED_SIGNATURE;
		}

		return SignatureProfile.UNKNOWN_SIGNATURE;
	}

	@Override
	public String getSignatureMethodAlgorithm() {
		// Returns the JCE name of the SignedInfo method, for example the name mapped from
		// RSA-SHA256; verifySignatureValue passes it to Signature.getInstance.
		return xmlSignature.getSignedInfo().getSignatureAlgorithm().getJCEAlgorithmString();
	}

	@Override
	public X509Certificate getSigningCertificate() throws EDoc2Exception {
		try {
			return xmlSignature.getKeyInfo().getX509Certificate();

		} catch(KeyResolverException e) {
			logger.warn(e.getMessage(), e);
			throw new EDoc2Exception(e.getMessage(), e, -1);
		}
	}

	@Override
	public void setSigningCertificate(X509Certificate certificate) throws EDoc2Exception {
		if(certificate == null) {
			throw new NullPointerException("certificate is null");
		}

		if(signableBytesInvoked) {
			throw new EDoc2Exception("getSignableBytes already invoked", -1);
		}

		try {
			synchronized(this) {
				// Remove existing X509Data elements
				if(xmlSignature.getKeyInfo() != null) {
					int length = xmlSignature.getKeyInfo().lengthX509Data();

					// X509Data children are removed from the last index down, so removing one does
					// not shift the indices still to be visited.
					for(int i = length - 1; i >= 0; i--) {
						Element x509Element = xmlSignature.getKeyInfo().itemX509Data(i).getElement();
						xmlSignature.getKeyInfo().getElement().removeChild(x509Element);
					}
				}

				// setSigningCertificate
				xmlSignature.addKeyInfo(certificate);
			}

		} catch(Exception e) {
			logger.warn(e.getMessage(), e);
			throw new EDoc2Exception(e.getMessage(), e, -1);
		}
	}

	@Override
	public byte[] getSignableBytes() throws EDoc2Exception {
		if(signableBytesInvoked) {
			throw new EDoc2Exception("getSignableBytes already invoked", -1);
		}

		// setSigningCertificate
		try {
			X509Certificate signingCertificate = xmlSignature.getKeyInfo().getX509Certificate();

			if(signingCertificate == null) {
				throw new EDoc2Exception("signingCertificate is not set", -1);
			}

			synchronized(this) {
				// XAdES
				SignedProperties signedProperties = qualifyingProperties.getSignedProperties();
				SignedSignatureProperties signedSignatureProperties = signedProperties.getSignedSignatureProperties();

				boolean etsiEn31913201 = true;
				for(int i = 0; i < edocument.getSignatureCount() - 1; i++) {
					etsiEn31913201 = etsiEn31913201 ||
						((EDocSignatureImpl) edocument.getSignature(i)).usesSigningCertificateV2();
				}

				logger.debug("getSignableBytes: etsiEn31913201: " + etsiEn31913201);

				// Remove existing elements
				signedSignatureProperties.setSigningCertificate(null, etsiEn31913201);
				signedSignatureProperties.setSignatureProductionPlace(null, etsiEn31913201);
				signedSignatureProperties.setSignerClaimedRoles(null, etsiEn31913201);

				// setSigningTime
				signedSignatureProperties.setSigningTime(new Date());
				// setSigningCertificate
				signedSignatureProperties.setSigningCertificate(signingCertificate, etsiEn31913201);
				// Writes the pending place and roles; a null place or null roles leave those
				// elements out once they have been cleared.
				signedSignatureProperties.setSignatureProductionPlace(signatureProductionPlaceMap, etsiEn31913201);
				signedSignatureProperties.setSignerClaimedRoles(signerClaimedRoles, etsiEn31913201);
			}

			// Digests must be generated after the signed properties are final, because the
			// SignedProperties reference digests them; the canonical SignedInfo then includes
			// every digest.
			xmlSignature.getSignedInfo().generateDigestValues();
			byte[] signableBytes = xmlSignature.getSignedInfo().getCanonicalizedOctetStream();

			// The flag is raised only after the bytes are built, so a failed attempt can be
			// retried.
			signableBytesInvoked = true;
			return signableBytes;

		} catch(EDoc2Exception exc) {
			throw exc;

		} catch(Exception e) {
			logger.warn(e.getMessage(), e);
			throw new EDoc2Exception(e.getMessage(), e, -1);
		}
	}

	@Override
	public byte[] getSignatureValue() throws EDoc2Exception {
		try {
			return xmlSignature.getSignatureValue();

		} catch(XMLSignatureException e) {
			logger.warn(e.getMessage(), e);
			throw new EDoc2Exception(e.getMessage(), -1);
		}
	}

	@Override
	public void setSignatureValue(byte[] signatureValue) throws EDoc2Exception {
		try {
			byte[] signatureValueXml = signatureValue;
			PublicKey publicKey = getSigningCertificate().getPublicKey();

			// For EC keys two forms are kept: the raw r||s form for the XML element and the DER
			// form for the JCA verifier, and either form of input is accepted. The curve order
			// gives the width of r and s. For other keys one array serves both purposes.
			if(publicKey instanceof ECKey) {
				// ECDSA
				ECKey ecKey = (ECKey) publicKey;

				if(AlgorithmUtils.isASN1Sequence(signatureValueXml)) {
					// Signature value is in ASN.1 DER format
					logger.debug("setSignatureValue: ecdsaSignatureValueDerToRaw");

					signatureValueXml = AlgorithmUtils.ecdsaSignatureValueDerToRaw(
						ecKey.getParams().getOrder(), signatureValueXml);

				} else {
					// Signature value is in raw format
					logger.debug("setSignatureValue: ecdsaSignatureValueRawToDer");

					signatureValue = AlgorithmUtils.ecdsaSignatureValueRawToDer(
						ecKey.getParams().getOrder(), signatureValueXml);
				}
			}

			if(!verifySignatureValue(signatureValue, publicKey)) {
				throw new RuntimeException("Invalid signature value");
			}

			Element signatureValueElement = XmlDocument.getFirstElementNS(xmlSignature.getElement(), "SignatureValue",
				Constants.SignatureSpecNS);
			String signatureValueString = Base64.encode(signatureValueXml);
			signatureValueElement.setTextContent(signatureValueString);

		} catch(Exception e) {
			logger.warn(e.getMessage(), e);
			throw new EDoc2Exception(e.getMessage(), e, -1);
		}
	}

	/**
	 * Requires the BouncyCastle JCA provider ("BC"), registered by this class's static initializer.
	 */
	private boolean verifySignatureValue(byte[] value, PublicKey publicKey) throws Exception {
		Signature sig = Signature.getInstance(getSignatureMethodAlgorithm(), "BC");
		sig.initVerify(publicKey);
		// Verification runs over the canonical SignedInfo octets, the same bytes getSignableBytes
		// returned.
		sig.update(xmlSignature.getSignedInfo().getCanonicalizedOctetStream());
		return sig.verify(value);
	}

	@Override
	public Date getClaimedSigningTime() throws EDoc2Exception {
		try {
			return qualifyingProperties
				.getSignedProperties().getSignedSignatureProperties().getSigningTime();

		} catch(ParseException e) {
			logger.warn(e.getMessage(), e);
			throw new EDoc2Exception(e.getMessage(), -1);
		}
	}

	@Override
	public List<byte[]> getSignatureTimestamps() throws EDoc2Exception {
		try {
			List<SignatureTimeStamp> xadesList = qualifyingProperties
				.getUnsignedProperties().getUnsignedSignatureProperties().getSignatureTimeStamps();
			List<byte[]> list = new ArrayList<>(xadesList.size());
			for(SignatureTimeStamp it: xadesList) {
				list.add(it.getEncapsulatedTimeStamp());
			}
			return list;

		} catch(Exception e) {
			logger.warn(e.getMessage(), e);
			throw new EDoc2Exception(e.getMessage(), e, -1);
		}
	}

	@Override
	public byte[] getSignatureValueDigest(String messageDigestAlgorithm) throws EDoc2Exception {
		return computeSignatureValueDigest(messageDigestAlgorithm, null);
	}

	/**
	 * Digests the canonical form of the ds:SignatureValue element. A null canonicalization URI
	 * falls back to the SignedInfo method, and the call requires a non-empty signature value.
	 */
	protected byte[] computeSignatureValueDigest(String messageDigestAlgorithm,
	                                             String canonicalizationMethodURI) throws EDoc2Exception {
		byte[] signatureValue = getSignatureValue();
		if(signatureValue == null || signatureValue.length == 0) {
			throw new EDoc2Exception("setSignatureValue not invoked", -1);
		}

		if(canonicalizationMethodURI == null) {
			canonicalizationMethodURI = xmlSignature.getSignedInfo().getCanonicalizationMethodURI();
		}

		try {
			Element signatureValueElement = XmlDocument.getFirstElementNS(
				xmlSignature.getElement(), "SignatureValue", Constants.SignatureSpecNS);
			byte[] signatureValueElementBytes = canonicalizeNode(signatureValueElement,
				canonicalizationMethodURI, xmlSignature.getSignedInfo().isSecureValidation());

			MessageDigest md = createMessageDigest(messageDigestAlgorithm);
			return md.digest(signatureValueElementBytes);

		} catch(Exception e) {
			logger.warn(e.getMessage(), e);
			throw new EDoc2Exception(e.getMessage(), e, -1);
		}
	}

	@Override
	public List<String> getSignerClaimedRoles() {
		return qualifyingProperties
			.getSignedProperties().getSignedSignatureProperties().getSignerClaimedRoles();
	}

	@Override
	public void setSignerClaimedRoles(List<String> signerClaimedRoles) throws EDoc2Exception {
		if(signableBytesInvoked) {
			throw new EDoc2Exception("getSignableBytes already invoked", -1);
		}

		this.signerClaimedRoles = signerClaimedRoles;
	}

	@Override
	public SignatureProductionPlace getSignatureProductionPlace() {
		SignatureProductionPlace signatureProductionPlace = null;

		Map<String, String> map = qualifyingProperties
			.getSignedProperties().getSignedSignatureProperties().getSignatureProductionPlace();

		if(map != null) {
			signatureProductionPlace = new SignatureProductionPlace();

			signatureProductionPlace.city = map.get("City");
			signatureProductionPlace.stateOrProvince = map.get("StateOrProvince");
			signatureProductionPlace.postalCode = map.get("PostalCode");
			signatureProductionPlace.countryName = map.get("CountryName");
		}

		return signatureProductionPlace;
	}

	@Override
	public void setSignatureProductionPlace(SignatureProductionPlace signatureProductionPlace) throws EDoc2Exception {
		if(signableBytesInvoked) {
			throw new EDoc2Exception("getSignableBytes already invoked", -1);
		}

		if(signatureProductionPlace != null) {
			signatureProductionPlaceMap = new HashMap<>();

			signatureProductionPlaceMap.put("City", signatureProductionPlace.city);
			signatureProductionPlaceMap.put("StateOrProvince", signatureProductionPlace.stateOrProvince);
			signatureProductionPlaceMap.put("PostalCode", signatureProductionPlace.postalCode);
			signatureProductionPlaceMap.put("CountryName", signatureProductionPlace.countryName);

		} else {
			signatureProductionPlaceMap = null;
		}
	}

	@Override
	public void setSignatureTimestamps(List<byte[]> signatureTimestamps) throws EDoc2Exception {
		if(signatureTimestamps != null) {
			for(byte[] encoded: signatureTimestamps) {
				checkTimeStampToken(encoded);
			}
		}

		String canonicalizationMethodURI = xmlSignature.getSignedInfo().getCanonicalizationMethodURI();

		qualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().setSignatureTimeStamps(
			signatureTimestamps, canonicalizationMethodURI, xmlSignature.getId());
	}

	/**
	 * Parses the bytes as a CMS time-stamp token and checks its message imprint algorithm. Parse
	 * failures become "Invalid TimeStamp!", while a rejected algorithm keeps its own message.
	 */
	private void checkTimeStampToken(byte[] encoded) throws EDoc2Exception {
		try {
			CMSSignedData cms = new CMSSignedData(encoded);
			TimeStampToken token = new TimeStampToken(cms);
			String oid = token.getTimeStampInfo().getMessageImprintAlgOID().getId();

			checkDigestAlgorithm(AlgorithmUtils.getMessageDigestAlgNameByOid(oid));

		} catch(EDoc2Exception exc) {
			throw exc;

		} catch(Exception exc) {
			logger.warn(exc.getMessage(), exc);
			throw new EDoc2Exception("Invalid TimeStamp!", exc, -1);
		}
	}

	private void checkDigestAlgorithm(String name) throws EDoc2Exception {
		// A name with no algorithm info, or whose URI is not in digestMethodJceMap, is
		// unsupported; a URI in deprecatedDigestMethods is refused as deprecated.
		AlgorithmUtils.AlgorithmInfo info = AlgorithmUtils.getMessageDigestAlgInfo(name);
		if((info == null) || (!digestMethodJceMap.containsKey(info.uri))) {
			throw new EDoc2Exception("Unsupported MessageDigest algorithm: " + name, -1);
		}

		if(deprecatedDigestMethods.contains(info.uri)) {
			throw new EDoc2Exception("Deprecated MessageDigest algorithm: " + name, -1);
		}
	}

	@Override
	public List<byte[]> getCertificateValues() throws EDoc2Exception {
		try {
			return qualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getCertificateValues();

		} catch(Exception e) {
			logger.debug(e.getMessage(), e);
			throw new EDoc2Exception(e.getMessage(), e, -1);
		}
	}

	@Override
	public void setCertificateValues(List<byte[]> certificateValues) throws EDoc2Exception {
		qualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().setCertificateValues(certificateValues);
	}

	@Override
	public List<byte[]> getOCSPResponses() throws EDoc2Exception {
		try {
			UnsignedProperties unsignedProperties = qualifyingProperties.getUnsignedProperties();
			RevocationValues revocationValues =
				unsignedProperties.getUnsignedSignatureProperties().getRevocationValues();
			// Returns null rather than an empty list when the signature holds no RevocationValues.
			return (revocationValues != null) ? revocationValues.getOCSPvalues() : null;

		} catch(Exception e) {
			logger.debug(e.getMessage(), e);
			throw new EDoc2Exception(e.getMessage(), e, -1);
		}
	}

	@Override
	public List<byte[]> getCRLs() throws EDoc2Exception {
		try {
			UnsignedProperties unsignedProperties = qualifyingProperties.getUnsignedProperties();
			RevocationValues revocationValues =
				unsignedProperties.getUnsignedSignatureProperties().getRevocationValues();
			return (revocationValues != null) ? revocationValues.getCRLvalues() : null;

		} catch(Exception e) {
			logger.debug(e.getMessage(), e);
			throw new EDoc2Exception(e.getMessage(), e, -1);
		}
	}

	@Override
	public void setRevocationValues(List<byte[]> ocspValues, List<byte[]> crlValues) throws EDoc2Exception {
		qualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().setRevocationValues(
			ocspValues, crlValues);
	}

	/**
	 * Canonicalizes the node and its subtree with the given method; with debug logging on, the
	 * bytes are also logged as UTF-8 text.
	 */
	private static byte[] canonicalizeNode(Node node,
	                                       String canonicalizationMethodURI,
	                                       boolean secureValidation) throws Exception {
		Canonicalizer c14nizer =
			Canonicalizer.getInstance(canonicalizationMethodURI);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		c14nizer.canonicalizeSubtree(node, baos);
		byte[] data = baos.toByteArray();

		if(logger.isDebugEnabled()) {
			logger.debug("canonicalizeNode: " + node.getNodeName() + " : " + canonicalizationMethodURI);
			logger.debug("canonicalizeNode:\r\n" + new String(data, "UTF-8"));
		}

		return data;
	}

	@Override
	public byte[] calculateArchiveValueDigest(String messageDigestAlgorithm) throws EDoc2Exception {
		return computeArchiveValueDigest(messageDigestAlgorithm, null);
	}

	/**
	 * Digests the signature's parts in a fixed order: each reference's content, SignedInfo,
	 * SignatureValue, KeyInfo, each child node of UnsignedSignatureProperties, then every
	 * ds:Object except the one holding QualifyingProperties. Changing this order or this set
	 * changes the digest. The algorithm name goes straight to MessageDigest.getInstance.
	 */
	protected byte[] computeArchiveValueDigest(String messageDigestAlgorithm,
	                                           String canonicalizationMethodURI) throws EDoc2Exception {
		try {
			MessageDigest digest = MessageDigest.getInstance(messageDigestAlgorithm);

			SignedInfo signedInfo = xmlSignature.getSignedInfo();
			boolean secureValidation = signedInfo.isSecureValidation();

			if(canonicalizationMethodURI == null) {
				canonicalizationMethodURI = xmlSignature.getSignedInfo().getCanonicalizationMethodURI();
			}

			// SignedInfo references
			for(int i = 0; i < signedInfo.getLength(); i++) {
				Reference ref = signedInfo.item(i);

				logger.debug("archive: " + ref.getURI() + ", type: " + ref.getType());

				// The SignedProperties reference is digested as its canonicalized element, found
				// by the URI with its leading "#" removed, rather than through the reference's
				// transforms. For "#S0-SignedProperties" the lookup id is "S0-SignedProperties".
				if("http://uri.etsi.org/01903#SignedProperties".equals(ref.getType())) {
					Element signedPropertiesElement = document.getElementById(ref.getURI().substring(1));
					digest.update(canonicalizeNode(signedPropertiesElement,
						canonicalizationMethodURI, secureValidation));
				} else {
					XMLSignatureInput input = ref.getContentsAfterTransformation();
					Stream.update(input.getOctetStream(), digest);
				}
			}

			// SignedInfo
			logger.debug("archive: " + signedInfo.getElement().getNodeName());
			digest.update(canonicalizeNode(signedInfo.getElement(), canonicalizationMethodURI, secureValidation));

			// SignatureValue
			Element signatureValueElement = XmlDocument.getFirstElementNS(
				xmlSignature.getElement(), "SignatureValue", Constants.SignatureSpecNS);

			logger.debug("archive: " + signatureValueElement.getNodeName());
			digest.update(canonicalizeNode(signatureValueElement, canonicalizationMethodURI, secureValidation));

			// KeyInfo
			logger.debug("archive: " + xmlSignature.getKeyInfo().getElement().getNodeName());
			digest.update(canonicalizeNode(xmlSignature.getKeyInfo().getElement(), canonicalizationMethodURI, secureValidation));

			// UnsignedSignatureProperties
			Element unsignedSignaturePropertiesElement = qualifyingProperties.getUnsignedProperties().
				getUnsignedSignatureProperties().getElement();
			// Every child node is fed in document order, including the time-stamps and values
			// added earlier.
			NodeList childNodes = unsignedSignaturePropertiesElement.getChildNodes();
			for(int i = 0; i < childNodes.getLength(); i++) {
				logger.debug("archive: " + childNodes.item(i).getNodeName());
				digest.update(canonicalizeNode(childNodes.item(i), canonicalizationMethodURI, secureValidation));
			}

			// ObjectContainer
			for(int i = 0; i < xmlSignature.getObjectLength(); i++) {
				ObjectContainer oc = xmlSignature.getObjectItem(i);

				// The object holding QualifyingProperties is left out, because its unsigned part
				// is already covered child by child above.
				if(oc.getElement().equals(qualifyingProperties.getElement().getParentNode())) {
					logger.debug("archive: omiting parent object of " + qualifyingProperties.getElement());
				} else {
					logger.debug("archive: " + oc.getElement());
					digest.update(canonicalizeNode(oc.getElement(), canonicalizationMethodURI, secureValidation));
				}
			}

			return digest.digest();

		} catch(Exception e) {
			logger.warn(e.getMessage(), e);
			throw new EDoc2Exception(e.getMessage(), e, 11);
		}
	}

	@Override
	public void addArchiveData(byte[] archiveTimestamp,
	                           List<byte[]> archiveTimestampCertificates,
	                           List<byte[]> archiveTimestampOCSPValues,
	                           List<byte[]> archiveTimestampCRLValues) throws EDoc2Exception {
		if(archiveTimestamp != null) {
			checkTimeStampToken(archiveTimestamp);
		}

		String canonicalizationMethodURI = xmlSignature.getSignedInfo().getCanonicalizationMethodURI();

		qualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().addArchiveTimeStamp(
			xmlSignature.getId(), archiveTimestamp, canonicalizationMethodURI,
			archiveTimestampCertificates, archiveTimestampOCSPValues, archiveTimestampCRLValues);
	}

	@Override
	public List<byte[]> getArchiveTimestamps() throws EDoc2Exception {
		try {
			List<ArchiveTimeStamp> xadesList = qualifyingProperties
				.getUnsignedProperties().getUnsignedSignatureProperties().getArchiveTimeStamps();
			List<byte[]> list = new ArrayList<>(xadesList.size());
			for(ArchiveTimeStamp it: xadesList) {
				list.add(it.getEncapsulatedTimeStamp());
			}
			return list;

		} catch(Exception e) {
			logger.warn(e.getMessage(), e);
			throw new EDoc2Exception(e.getMessage(), e, -1);
		}
	}

	@Override
	public EDoc2BasicSignature basicSignature() throws EDoc2Exception {
		SignatureProfile profile = getProfile();

		if(profile == SignatureProfile.BASIC_SIGNATURE) {
			byte[] signatureValue = getSignatureValue();
			if(signatureValue == null || signatureValue.length == 0) {
				return this;
			}
		}

		throw new EDoc2Exception("Signature of profile " + profile + " is not modificable", -1);
	}

	@Override
	public EDoc2QualifiedSignature qualifiedSignature() throws EDoc2Exception {
		SignatureProfile profile = getProfile();
		if((profile == SignatureProfile.BASIC_SIGNATURE) || (profile == SignatureProfile.QUALIFIED_SIGNATURE)) {
			return this;
		}

		throw new EDoc2Exception("Signature of profile " + profile + " is not extendable", -1);
	}

	@Override
	public EDoc2ArchivedSignature archivedSignature() throws EDoc2Exception {
		SignatureProfile profile = getProfile();
		if((profile == SignatureProfile.QUALIFIED_SIGNATURE) || (profile == SignatureProfile.ARCHIVED_SIGNATURE)) {
			return this;
		}

		throw new EDoc2Exception("Signature of profile " + profile + " is not archivable", -1);
	}

	@Override
	public void complete() throws EDoc2Exception {
		try {
			if(!signableBytesInvoked) {
				throw new EDoc2Exception("getSignableBytes not invoked", -1);
			}

			edocument.writeSignature(document, getId());

		} catch(Exception exc) {
			logger.warn(exc.getMessage(), exc);
			throw new EDoc2Exception(exc.getMessage(),
				exc, 11);
		}
	}

	@Override
	public ValidationResult validate() {
		return validate(null);
	}

	@Override
	public ValidationResult validate(ValidationPolicy validationPolicy) {
		return new SignatureValidator(this, validationPolicy).getResult();
	}

	/**
	 * Uses the provider configured in JCEMapper when one is set, and otherwise the platform
	 * default. An unknown algorithm is logged and rethrown.
	 */
	static MessageDigest createMessageDigest(String messageDigestAlgorithm)
		throws NoSuchAlgorithmException, NoSuchProviderException, XMLSecurityException {
		try {
			String provider = JCEMapper.getProviderId();
			return (provider == null) ?
				MessageDigest.getInstance(messageDigestAlgorithm) :
				MessageDigest.getInstance(messageDigestAlgorithm, provider);

		} catch(NoSuchAlgorithmException exc) {
			logger.warn(exc.getMessage() + messageDigestAlgorithm, exc);
			throw exc;
		}
	}

	/**
	 * Every signature of this class reports the EDOC_V2 type.
	 */
	public SignatureType getSignatureType() {
		return SignatureType.EDOC_V2;
	}
}
