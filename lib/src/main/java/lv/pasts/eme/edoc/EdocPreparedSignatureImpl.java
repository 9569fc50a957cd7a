/*
 * Builds, signs, loads and finishes one XML signature stored as a file inside an EDOC container.
 * Loading parses the signature, its signature_properties and QualifyingProperties, and any
 * embedded timestamp. A new signature is set up by initialize, which hashes the container's parts
 * and any earlier signatures into reference objects. It is then signed either in one pass with a
 * private key (createSignature) or externally through getDocumentDigest, setSignatureValue,
 * setTimeStamp and complete, in that order. The fields xmlSignature, signContext,
 * signatureValueDigest and timeStamp carry state between these calls, and a timestamp is accepted
 * only when its message imprint equals signatureValueDigest.
 */
package lv.pasts.eme.edoc;

import java.io.File;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertPath;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;

import lv.galrolia.util.Stream;
import lv.galrolia.util.XmlDocument;
import lv.pasts.eme.cert.CertValidator;
import lv.pasts.eme.cert.CertValidatorResult;
import lv.pasts.eme.cert.OCSPClient;
import lv.pasts.eme.cert.TrustStore;
import lv.pasts.eme.provider.PreparedSignatureProvider;
import lv.pasts.eme.tsp.TSPException;
import lv.pasts.eme.tsp.TimeStamp;
import lv.pasts.eme.tsp.TimeStampGenerator;
import lv.pasts.eme.util.Base64;
import lv.pasts.eme.util.StringUtilities;
import lv.pasts.eme.util.X509CertificateInfo;
import lv.pasts.eme.xades.QualifyingProperties;
import lv.pasts.eme.xades.XmlHelper;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Created either empty through the EdocDocument constructor, which must be followed by initialize
 * before any signing call, or from an existing file, which leaves the instance already completed.
 */
final class EdocPreparedSignatureImpl implements EDOCPreparedSignature {

	private static final Logger logger = LogManager.getLogger(EdocPreparedSignatureImpl.class);

	/**
	 * Namespace used both when writing the signature_properties and property elements and when
	 * searching property children on load.
	 */
	static final String SIGNATURE_NAMESPACE = "http://schemas.microsoft.com/edoc/2006/signature";
	static final String POSTCSP_PREFIX = "postcsp";

	/**
	 * The tag is used to find the element inside the signature, while the name is checked against
	 * that element's local name; both currently hold the same text.
	 */
	private static final String SIGNATURE_PROPERTIES_TAG = "signature_properties";
	private static final String SIGNATURE_PROPERTIES_NAME = "signature_properties";

	private EdocDocument edoc;
	private SignatureType signatureType;
	private CertPath signingCertPath; // document signing certificate
	/**
	 * Either parsed from a file or built by initialize; each sign call fills in its
	 * SignatureValue.
	 */
	private XMLSignature xmlSignature;
	/**
	 * Assigned only by setSignatureValue, so a non-null value tells setTimeStamp and complete that
	 * the external signature value has been applied.
	 */
	private DOMSignContext signContext;
	/**
	 * Stays null until a timestamp passes attachTimeStamp or one is found while loading;
	 * setTimeStamp refuses to replace it.
	 */
	private TimeStamp timeStamp;
	/**
	 * Name of the form "signature<N>.xml" inside the signatures directory; the signature ID is
	 * derived from it, so it must be set before computeSignatureId is called.
	 */
	private String signatureFileName;
	protected QualifyingProperties qualifyingProperties;

	/**
	 * Built by initialize; createSignContext looks up the SignedProperties element in it by ID, so
	 * signing before initialize cannot work.
	 */
	private Document signatureDocument; // qualifying properties document
	/**
	 * Digest of the SignatureValue element, recomputed after every sign call; timestamp imprints
	 * are compared against it byte for byte.
	 */
	private byte[] signatureValueDigest;
	/**
	 * Set after a successful load or file write, making complete a no-op from then on.
	 */
	private boolean completed = false;

	EdocPreparedSignatureImpl(EdocDocument edoc) {
		this.edoc = edoc;
	}

	EdocPreparedSignatureImpl(EdocDocument edoc, File signatureFile) throws EDOCException {
		this(edoc);
		loadSignature(signatureFile);
	}

	EdocDocument getEdoc() {
		return edoc;
	}

	/**
	 * Steps run in order: parse, capture the SignatureValue digest, then signature_properties,
	 * then QualifyingProperties; any failure, including the EDOCExceptions thrown here, is wrapped
	 * with the file name.
	 */
	private void loadSignature(File signatureFile) throws EDOCException {

		try {
			logger.debug("load: " + signatureFile.getName());

			signatureFileName = signatureFile.getName();

			// parse
			Document doc = new EdocXmlReader(true).read(signatureFile);
			xmlSignature = XmlHelper.toXmlSignature(new DOMStructure(doc));
			logger.debug("load: signature.id = " + xmlSignature.getId());

			// store provided digest for validation
			signatureValueDigest = XmlHelper.signatureValueDigest(doc);

			// extract SignatureProperties
			Element signaturePropertiesElement = XmlHelper.findElementByTag(xmlSignature, SIGNATURE_PROPERTIES_TAG);
			if (signaturePropertiesElement == null) {
				throw new EDOCException("Could not load SignatureProperties element", 10);
			}

			// The type is parsed from the file and initialized before the qualifying properties
			// are read.
			signatureType = parseSignatureProperties(signaturePropertiesElement);
			signatureType.initialize();

			// extract QualifyingProperties
			Element qualifyingPropertiesElement = XmlHelper.findElementByTag(xmlSignature, "QualifyingProperties");
			if (qualifyingPropertiesElement == null) {
				throw new EDOCException("Could not load QualifyingProperties element", 10);
			}

			qualifyingProperties = new QualifyingProperties(qualifyingPropertiesElement);
			byte[] encodedTimeStamp = qualifyingProperties.getUnsignedProperties().getEncodedTimeStamp();
			// A basic signature carries no encoded timestamp, so timeStamp remains null for it.
			if (encodedTimeStamp != null) {
				timeStamp = new TimeStamp(encodedTimeStamp);
			}

			// Loaded signatures count as finished, so a later complete call only logs a warning.
			completed = true;

		} catch (Exception exc) {
			logger.error(exc.getMessage(), exc);
			throw EDOCException.wrap(exc, "Could not load signature '" + signatureFileName + "'", 1);
		}
	}

	/**
	 * The level comes from the file, but the allowed-level flags and the template are copied from
	 * the container's known type with the same name, so a name the container does not know is
	 * rejected.
	 */
	private SignatureType parseSignatureProperties(Element element) throws EDOCException {
		if (!SIGNATURE_PROPERTIES_NAME.equals(element.getLocalName())) {
			throw new EDOCException("Invalid SignatureProperties element: " + element.getLocalName(), 10);
		}

		SignatureType sigType = new SignatureType(element.getAttribute("sigType"));
		logger.debug("parseSignatureProperties: sigType: " + sigType.getName());
		sigType.markParsed(true); // set as parsed

		String level = element.getAttribute("level");
		sigType.setSignatureLevel(SignatureType.parseLevel(level));
		logger.debug("parseSignatureProperties: level: " + sigType.getLevel());

		// copy the allowed levels and the template from the known signature type
		SignatureType templateSignatureType = edoc.signatureTypes.find(sigType.getName());
		if (templateSignatureType == null) {
			throw new EDOCException("Unknown signature type: " + sigType.getName(), 10);
		}

		sigType.setBasicSigAllowed(templateSignatureType.isBasicSigAllowed());
		sigType.setTimestampedSigAllowed(templateSignatureType.isTimestampedSigAllowed());
		sigType.setVerifiedSigAllowed(templateSignatureType.isVerifiedSigAllowed());
		sigType.setTemplate(templateSignatureType.template);

		// update properties if supported
		if (sigType.properties != null) {

			// Matches property elements at any depth below signature_properties, in document
			// order.
			NodeList propertyElements = element.getElementsByTagNameNS(SIGNATURE_NAMESPACE, "property");
			for (int i = 0; i < propertyElements.getLength(); i++) {
				Element propertyElement = (Element) propertyElements.item(i);

				String key = propertyElement.getAttribute("name");
				String value = propertyElement.getAttribute("value");
				logger.debug("parseSignatureProperties: key: " + key + ", value: " + value);

				sigType.properties.put(key, value);
			}
		}

		return sigType;
	}

	@Override
	public EDOCValidatorResult validate(EDOCValidatorListener listener) throws EDOCException {
		SignatureValidator validator = new SignatureValidator(this);
		return validator.validateSignature(listener);
	}

	XMLSignature getXmlSignature() {
		return xmlSignature;
	}

	/**
	 * Order matters: the next index gives the file name, the file name gives the signature ID, and
	 * that ID names the SignatureValue and the XAdES object. For example, index 3 yields
	 * "signature3.xml" and IDs "SignatureValue_<id>" and "XadesObject_<id>". The signing
	 * certificate is taken from position 0 of the path.
	 */
	void initialize(SignatureType signatureType, CertPath signingCertPath) throws EDOCException {
		this.signatureType = signatureType;
		this.signingCertPath = signingCertPath;

		int index = edoc.nextSignatureIndex();
		signatureFileName = buildSignatureFileName(index);
		String signatureID = computeSignatureId();
		String signatureValueID = "SignatureValue_" + signatureID;
		X509Certificate signingCert = (X509Certificate) signingCertPath.getCertificates().get(0);

		qualifyingProperties = new QualifyingProperties(signatureID, signingCert);

		KeyInfo keyInfo = XmlHelper.createKeyInfo(signingCert);

		List<XMLObject> objects = collectReferences();
		// add signature properties
		objects.add(createSignaturePropertiesObject(signatureType));

		// SignedInfo is built from the hash objects and the signature properties object plus the
		// SignedProperties ID; the qualifying properties object is appended only after this call.
		SignedInfo signedInfo = XmlHelper.createSignedInfo(objects, qualifyingProperties.getSignedProperties().getId());

		// add qualifying properties object
		String qualifyingPropertiesID = "XadesObject_" + signatureID;
		signatureDocument = qualifyingProperties.buildDocument(signatureID);
		objects.add(XmlHelper.createObject(signatureDocument, qualifyingPropertiesID));

		xmlSignature = XmlHelper.createSignature(signedInfo, keyInfo, objects, signatureID, signatureValueID);

	}

	/**
	 * For example, index 2 gives "signature2.xml".
	 */
	static String buildSignatureFileName(int index) {
		return "signature" + index + ".xml";
	}

	/**
	 * Collects one hash object per container part in a fixed order: properties, metadata,
	 * manifest, signatures file, schema, each data file, then the ID of every signature already in
	 * the container, so a new signature also covers the earlier ones.
	 */
	private List<XMLObject> collectReferences() throws EDOCException {
		String baseURI = edoc.getBaseURI();
		List<XMLObject> objects = new ArrayList<>();

		// add properties
		objects.add(createHashObject(edoc.properties.getReference(baseURI)));

		// add metadata
		objects.add(createHashObject(edoc.getMetadata().getReference(baseURI)));

		// add manifest
		objects.add(createHashObject(EdocDocument.computeId(edoc.getManifestFile(), baseURI)));

		// add signatures
		objects.add(createHashObject(edoc.signaturesFile.getReference(baseURI)));

		// add scheme
		objects.add(createHashObject(edoc.schemaFile.getReference(baseURI)));

		// add data files
		for (DataFileWrapper dataFile : edoc.getDataFiles()) {
			objects.add(createHashObject(dataFile.getReference(baseURI)));
		}

		// add previous SignatureValues
		for (EdocPreparedSignatureImpl signature : edoc.getSignatures()) {
			objects.add(createHashObject(signature.computeSignatureId()));
		}

		return objects;
	}

	/**
	 * The digest is taken over the referenced section through a SectionReference tied to this
	 * signature, and the object ID is "hash_" followed by the URI.
	 */
	private XMLObject createHashObject(String referenceURI) throws EDOCException {
		SectionReference sectionReference = new SectionReference(this, referenceURI);
		return XmlHelper.createReferenceObject(sectionReference.getDigest(), "hash_" + referenceURI);
	}

	/**
	 * Builds a separate document holding signature_properties with level and sigType attributes
	 * and one prefixed property child per key; sigType is written blank for simple signature
	 * types.
	 */
	private XMLObject createSignaturePropertiesObject(SignatureType signatureType) throws EDOCException {
		Document doc = XmlDocument.newDocument();

		// <signature_properties sigType="" level="">
		Element signaturePropertiesElement = doc.createElementNS(SIGNATURE_NAMESPACE, SIGNATURE_PROPERTIES_TAG);
		signaturePropertiesElement.setPrefix(POSTCSP_PREFIX);
		doc.appendChild(signaturePropertiesElement);

		signaturePropertiesElement.setAttributeNS(null, "level", signatureType.getLevel());
		signaturePropertiesElement.setAttributeNS(null, "sigType", signatureType.isSimpleSignatureType() ? "" : signatureType.getName());

		EDOCProperties properties = signatureType.getProperties();
		if (properties != null) {
			for (String key : properties.getKeys()) {
				//	<property name="" value=""/>
				Element propertyElement = doc.createElementNS(SIGNATURE_NAMESPACE, "property");
				propertyElement.setPrefix(POSTCSP_PREFIX);
				signaturePropertiesElement.appendChild(propertyElement);

				propertyElement.setAttributeNS(null, "name", key);
				propertyElement.setAttributeNS(null, "value", properties.get(key));
			}
		}

		return XmlHelper.createObject(doc, SIGNATURE_PROPERTIES_TAG);
	}

	/**
	 * One-pass path for a locally held private key. The signature is signed, then its
	 * SignatureValue digest is taken, then a timestamp is attached for timestamped or verified
	 * levels, then revocation data for the verified level, then the file is written. The timestamp
	 * needs the digest, and revocation needs the timestamp's time, so this order cannot change.
	 * The progress callback fires four times.
	 */
	void createSignature(EDOCSignatureContext context) throws EDOCException {
		try {
			initialize(context.signatureType, context.certPath);

			DOMSignContext signContext = createSignContext(context.privateKey);
			context.callback.signatureProgress();

			logger.debug("createXMLSignature: sign...");
			// After this sign call the DOM under the context's parent holds the finished
			// signature, and the digest of its SignatureValue becomes signatureValueDigest, the value a
			// timestamp's message imprint must match.
			xmlSignature.sign(signContext);
			context.callback.signatureProgress();

			Document doc = (Document) signContext.getParent();
			signatureValueDigest = XmlHelper.signatureValueDigest(doc);

			// set TimeStamp
			if (signatureType.getSignatureLevel() == SignatureType.LEVEL_TIMESTAMPED || signatureType.getSignatureLevel() == SignatureType.LEVEL_VERIFIED) {
				TimeStamp timeStamp = requestTimeStamp(context);
				attachTimeStamp(signContext, timeStamp);
			}
			context.callback.signatureProgress();

			// set RevocationData
			if (signatureType.getSignatureLevel() == SignatureType.LEVEL_VERIFIED) {
				attachRevocationData(signContext, context.getSigningCertOCSPClient());
			}
			context.callback.signatureProgress();

			// write signature file
			writeSignatureFile(signContext);

		} catch (Exception exc) {
			throw EDOCException.wrap(exc, "Could not create signature", -1);
		}

	}

	/**
	 * The TSA URL is derived from the client authentication certificate, and the request imprint
	 * is the SHA-1 SignatureValue digest; the response is passed to the context before it is
	 * returned.
	 */
	private TimeStamp requestTimeStamp(EDOCSignatureContext context) throws EDOCException {
		try {
			// prepare TimeStamp
			String tsaUrl = TimeStampGenerator.getTimeStampResponderURL(context.clientAuthCertificate);
			SSLSocketFactory sslSocketFactory = context.getSSLSocketFactory();

			logger.debug("requestTimeStamp: digest: " + StringUtilities.hex(signatureValueDigest));
			Map timeStampRequestProperties = context.getTimeStampRequestProperties();
			TimeStamp timeStamp = TimeStampGenerator.requestTimeStamp(TimeStampGenerator.DIGEST_ALGORITHM_SHA1, signatureValueDigest, tsaUrl, sslSocketFactory, timeStampRequestProperties);
			context.onTimeStampResponse(timeStamp);

			return timeStamp;

		} catch (Exception exc) {
			int reason = -1;
			// Only a TSPException whose reason is 33 is reported with reason 20; every other
			// failure uses -1.
			if (exc instanceof TSPException && ((TSPException) exc).getReason() == 33) {
				reason = 20;
			}

			throw EDOCException.wrap(exc, "Could not request TimeStamp!", reason);
		}
	}

	/**
	 * Each call gives a fresh empty parent document, so every sign builds a new DOM. The base URI
	 * is the container file's URI, and registering the SignedProperties Id attribute lets the
	 * same-document reference to it be resolved.
	 */
	private DOMSignContext createSignContext(PrivateKey privateKey) throws EDOCException {
		Document doc = XmlDocument.newDocument();

		DOMSignContext signContext = new DOMSignContext(privateKey, doc);
		signContext.setBaseURI(edoc.getFile().toURI().toASCIIString());

		String elementId = qualifyingProperties.getSignedProperties().getId();
		Element element = signatureDocument.getElementById(elementId);
		signContext.setIdAttributeNS(element, null, "Id");

		return signContext;
	}

	@Override
	public byte[] getDocumentDigest() throws EDOCException {
		PreparedSignatureProvider.registerProvider();

		// A key built with no value makes the signing below stop with DigestRequiredException once
		// the digest is captured. The digest is read back from the key in that case.
		PreparedSignatureProvider.PreparedPrivateKey privateKey = new PreparedSignatureProvider.PreparedPrivateKey(null);

		try {
			DOMSignContext signContext = createSignContext(privateKey);
			xmlSignature.sign(signContext);

		} catch (Exception exc) {
			Throwable cause = exc.getCause();

			if (cause != null && cause instanceof PreparedSignatureProvider.DigestRequiredException) {
				return privateKey.getEncodedDigestInfo();
			}

			throw EDOCException.wrap(exc, -1);
		}

		return null;
	}

	@Override
	public void setSignatureValue(byte[] signatureValue) throws EDOCException {
		if (signatureValue == null) {
			throw new IllegalArgumentException("Signature value must be provided!");
		}

		if (xmlSignature.getSignatureValue().getValue() != null) {
			throw new IllegalStateException("Signature value is already set!");
		}

		try {
			// validate the signature value with the provided digest
			Signature verifier = Signature.getInstance("NONEwithRSA");
			verifier.initVerify(getCertificate().getPublicKey());
			verifier.update(getDocumentDigest());
			if (!verifier.verify(signatureValue)) {
				logger.error("setSignatureValue: value does not verify using provider: " + verifier.getProvider());
				throw new EDOCException("Signature value does not verify!", 32);
			}

			// set signature value
			PreparedSignatureProvider.PreparedPrivateKey privateKey = new PreparedSignatureProvider.PreparedPrivateKey(signatureValue);
			DOMSignContext signContext = createSignContext(privateKey);

			logger.debug("setSignatureValue: sign...");
			xmlSignature.sign(signContext);

			Document doc = (Document) signContext.getParent();
			signatureValueDigest = XmlHelper.signatureValueDigest(doc);

			this.signContext = signContext;

		} catch (Exception exc) {
			throw EDOCException.wrap(exc, -1);
		}

	}

	@Override
	public void setTimeStamp(TimeStamp timeStamp) throws EDOCException {
		if (timeStamp == null) {
			throw new IllegalArgumentException("TimeStamp must be provided!");
		}

		if (signatureType.getSignatureLevel() == SignatureType.LEVEL_BASIC) {
			throw new IllegalStateException("TimeStamp is not allowed for the Basic signature!");
		}

		if (signContext == null) {
			throw new IllegalStateException("Signature value must be set before!");
		}

		if (this.timeStamp != null) {
			throw new IllegalStateException("TimeStamp is already set!");
		}

		attachTimeStamp(signContext, timeStamp);
	}

	/**
	 * The imprint is checked against signatureValueDigest first. The TSA certificate is then
	 * validated at the timestamp's generation time, with the first critical reason used as the
	 * error text. After that the timestamp's signature is checked with the TSA key, and finally
	 * the encoded token is added to the unsigned properties against the SignatureValue ID. The
	 * field is set only at the end, so a failed attach leaves timeStamp null and can be retried.
	 */
	private void attachTimeStamp(DOMSignContext signContext, TimeStamp timeStamp) throws EDOCException {
		try {
			// validate
			validateTimeStamp(timeStamp);

			// TSA cert path
			X509Certificate tsaCertificate = timeStamp.getSigningCertificate();

			// validate cert path
			boolean checkRevocation = signatureType.getSignatureLevel() != SignatureType.LEVEL_VERIFIED;
			EDOCValidatorResult validatorResult = SignatureValidator.validateTimeStampCertificate(tsaCertificate, timeStamp.getGenTime(), checkRevocation, null);
			EDOCValidatorResult criticalResult = validatorResult.getCriticalResult();
			if (criticalResult.getCheckStatus() != EDOCValidatorResult.STATUS_PASSED) {
				String[] reasons = criticalResult.getReasons();
				throw new EDOCException(reasons.length != 0 ? reasons[0] : "TSA certificate validation failed!", -1);
			}

			// validate timestamp
			timeStamp.validateSignature(tsaCertificate.getPublicKey());
			Document doc = (Document) signContext.getParent();

			XMLSignature.SignatureValue signatureValue = xmlSignature.getSignatureValue();
			qualifyingProperties.getUnsignedProperties().addTimeStamp(doc, timeStamp.getEncoded(), signatureValue.getId());

			// set TimeStamp
			this.timeStamp = timeStamp;

		} catch (Exception exc) {
			throw EDOCException.wrap(exc, "TimeStamp is invalid!", -1);
		}
	}

	/**
	 * Needs timeStamp to be set, because its generation time is the validation time for both the
	 * signing and the TSA certificate paths. A given OCSP client is used for the signing path; a
	 * null client selects the other overload with true.
	 */
	private void attachRevocationData(DOMSignContext signContext, OCSPClient signingCertOCSPClient) throws EDOCException {
		try {
			Date validationTime = timeStamp.getGenTime();

			// verify signing cert path
			CertValidatorResult signingValidatorResult = null;

			// the signing certificate CRL is added for 1.03 documents
			boolean addSigningCertCRL = "1.03".equals(edoc.getEdocVersion());

			TrustStore trustStore = TrustStore.getInstance();
			CertValidator certValidator = new CertValidator(trustStore);
			if (signingCertOCSPClient != null) {
				signingValidatorResult = certValidator.validateCertificatePath(signingCertPath, validationTime, addSigningCertCRL, signingCertOCSPClient);

			} else {
				signingValidatorResult = certValidator.validateCertificatePath(signingCertPath, validationTime, addSigningCertCRL, true);
			}

			// verify tsa cert path
			X509Certificate tsaCertificate = timeStamp.getSigningCertificate();
			CertPath tsaCertPath = trustStore.generateCertificatePath(tsaCertificate, false);
			CertValidatorResult tsaValidatorResult = certValidator.validateCertificatePath(tsaCertPath, validationTime, false, true);

			// validate roots
			if ("1.01".equals(edoc.getEdocVersion()) || "1.02".equals(edoc.getEdocVersion())) {
				logger.debug("setRevocationData: edoc: " + edoc.getEdocVersion() + ", check same root...");

				if (!signingValidatorResult.getTrustedCert().equals(tsaValidatorResult.getTrustedCert())) {
					throw new EDOCException("TimeStamp signing certificate does not chain up to the same Root as the document signing certificate!", 33);
				}

			} else {
				logger.debug("setRevocationData: edoc: " + edoc.getEdocVersion() + ", check accredited root...");
				if (!TrustStore.isAccreditedRoot(tsaValidatorResult.getTrustedCert())) {
					throw new EDOCException("TimeStamp signing certificate does not chain up to the accredited Root!", 33);
				}
			}

			// attach revocation data
			Document doc = (Document) signContext.getParent();

			// For example, "1.01" adds CRLs, while "1.02" adds neither CRLs nor the signing
			// certificate CRL.
			boolean addCRL = "1.01".equals(edoc.getEdocVersion());
			logger.debug("setRevocationData: edoc: " + edoc.getEdocVersion() + ", addCRL: " + addCRL);

			qualifyingProperties.getUnsignedProperties().addRevocationData(doc, signingValidatorResult, tsaValidatorResult, addCRL, addSigningCertCRL);

		} catch (Exception exc) {
			throw EDOCException.wrap(exc, "Could not verify signature certificates!", -1);
		}
	}

	@Override
	public void complete() throws EDOCException {
		if (completed) {
			logger.warn("complete: already completed!");
			return;
		}

		if (signContext == null) {
			throw new IllegalStateException("Signature value must be set before complete!");
		}

		if ((signatureType.getSignatureLevel() == SignatureType.LEVEL_TIMESTAMPED || signatureType.getSignatureLevel() == SignatureType.LEVEL_VERIFIED) && timeStamp == null) {
			throw new IllegalStateException("TimeStamp must be set before!");
		}

		if (signatureType.getSignatureLevel() == SignatureType.LEVEL_VERIFIED) {
			attachRevocationData(signContext, null);
		}

		// write signature file
		writeSignatureFile(signContext);
	}

	/**
	 * Writes the signed DOM to this signature's file together with the CRLs gathered in the
	 * unsigned properties; completed is set only after the write succeeds.
	 */
	private void writeSignatureFile(DOMSignContext signContext) throws EDOCException {
		try {
			Document document = (Document) signContext.getParent();
			File signatureFile = getSignatureFile(false);

			// add CRL content
			List crlList = qualifyingProperties.getUnsignedProperties().getCRLs();
			CrlValuesXmlWriter writer = new CrlValuesXmlWriter(crlList);
			writer.writeToFile(document, signatureFile);

			Runtime.getRuntime().gc();
			Stream.dumpMemory("completeSignature");

			completed = true;

		} catch (Exception exc) {
			throw EDOCException.wrap(exc, "Could not complete signature!", -1);
		}
	}

	@Override
	public boolean isCompleted() {
		return completed;
	}

	/**
	 * With validate true, a missing file is an error; computeSignatureId passes false because a
	 * new signature's file does not exist yet.
	 */
	protected File getSignatureFile(boolean validate) throws EDOCException {
		File signatureFile = new File(edoc.getSignaturesDirectory(), signatureFileName);
		if (validate && !signatureFile.exists()) {
			throw new EDOCException("EDOC signature file does not exist", 10);
		}

		return signatureFile;
	}

	String getSignatureFileName() {
		return signatureFileName;
	}

	@Override
	public X509Certificate getCertificate() {
		if (xmlSignature != null) {
			KeyInfo keyInfo = xmlSignature.getKeyInfo();
			for (Object xmlStructure : keyInfo.getContent()) {
				if (xmlStructure instanceof X509Data) {
					X509Data x509Data = (X509Data) xmlStructure;
					for (Object data : x509Data.getContent()) {
						if (data instanceof X509Certificate) {
							return (X509Certificate) data;
						}
					}
				}
			}
		}

		return null;
	}

	@Override
	public String getID() {
		return xmlSignature.getId();
	}

	@Override
	public TimeStamp getSignatureTimeStamp() {
		return timeStamp;
	}

	/**
	 * The timestamp must cover exactly this signature's SignatureValue: its message imprint has to
	 * equal signatureValueDigest byte for byte.
	 */
	void validateTimeStamp(TimeStamp timeStamp) throws EDOCException {
		try {
			logger.debug("validateTimeStamp: " + xmlSignature.getId());
			logger.debug("validateTimeStamp: provided digest: " + Base64.encode(signatureValueDigest));
			byte[] messageImprintDigest = timeStamp.getMessageImprintDigest();
			logger.debug("validateTimeStamp: expected digest: " + Base64.encode(messageImprintDigest));

			if (!Arrays.equals(signatureValueDigest, messageImprintDigest)) {
				throw new RuntimeException("TimeStamp digest does not match!");
			}

		} catch (Exception exc) {
			throw EDOCException.wrap(exc, "Could not validate TimeStamp", -1);
		}
	}

	@Override
	public Date getSigningTime() {
		return qualifyingProperties.getSignedProperties().getSigningTime();
	}

	@Override
	public SignatureType getSignatureType() {
		return signatureType;
	}

	@Override
	public byte[] getSignatureValue() {
		return xmlSignature.getSignatureValue().getValue();
	}

	@Override
	public byte[] getSignatureValueImprintDigest() {
		return signatureValueDigest;
	}

	boolean deleteSignatureFile() throws EDOCException {
		return getSignatureFile(true).delete();
	}

	/**
	 * Depends only on signatureFileName and the base URI, so collectReferences can use it to
	 * reference earlier signatures.
	 */
	String computeSignatureId() throws EDOCException {
		return EdocDocument.computeId(getSignatureFile(false), edoc.getBaseURI());
	}

	@Override
	public boolean isDigitalSeal() {
		return X509CertificateInfo.isDigitalSealCertificate(getCertificate());
	}

	@Override
	public byte[] getSignedDigest() throws EDOCException {
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, getCertificate());

			return cipher.doFinal(getSignatureValue());

		} catch (Exception exc) {
			logger.error(exc.getMessage(), exc);
			throw new EDOCException("Could not get signed digest: " + exc.getMessage(), -1);
		}
	}

}
