/*
 * Validates one prepared XAdES signature of an eDoc container and builds a tree of coded
 * validation results. Most problems are recorded as errors or warnings on child nodes rather than
 * thrown. validateSignature runs its checks in a fixed order. It checks the structure level
 * against the signature type, then the template, then the XML signature value and its references,
 * including section references. It then checks the signing certificate path and its status
 * (online, with a CRL retry), the time stamp and its certificate, and, when certificate values are
 * embedded, the embedded chains, OCSP responses, TSA chain and response timing. The private
 * helpers match embedded OCSP responses to certificates by serial number and issuer name hash and
 * scan embedded CRLs, while validate and convert map an eDoc 2.0 container's own ValidationResult
 * tree onto the same result codes.
 */
package lv.pasts.eme.edoc;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import lv.galrolia.edoc.EDoc2;
import lv.galrolia.org.bouncycastle.v170.cert.ocsp.BasicOCSPResp;
import lv.galrolia.org.bouncycastle.v170.cert.ocsp.CertificateID;
import lv.galrolia.org.bouncycastle.v170.cert.ocsp.SingleResp;
import lv.galrolia.org.bouncycastle.v170.operator.jcajce.JcaContentVerifierProviderBuilder;
import lv.galrolia.util.XmlDocument;
import lv.galrolia.validation.ValidationResult;
import lv.galrolia.validation.ValidationStatus;
import lv.pasts.eme.cert.CRLData;
import lv.pasts.eme.cert.CertValidator;
import lv.pasts.eme.cert.CertValidatorException;
import lv.pasts.eme.cert.CertValidatorResult;
import lv.pasts.eme.cert.OCSPClient;
import lv.pasts.eme.cert.TrustStore;
import lv.pasts.eme.tsp.TimeStamp;
import lv.pasts.eme.util.Base64;
import lv.pasts.eme.util.X509CertificateInfo;
import lv.pasts.eme.xades.UnsignedProperties;
import lv.pasts.eme.xades.XadesUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Instance methods work on the single signature given to the constructor, while the static methods
 * need no instance and are also used for eDoc 2.0 results.
 */
final class SignatureValidator {

	private static final Logger LOG = LogManager.getLogger(SignatureValidator.class);

	/**
	 * Source of the signing certificate, XML signature, time stamp, qualifying properties and
	 * signature file; it is set only by the constructor.
	 */
	private EdocPreparedSignatureImpl signature;

	protected SignatureValidator(EdocPreparedSignatureImpl signature) {
		this.signature = signature;
	}

	protected EDOCValidatorResult validateSignature(
		EDOCValidatorListener listener
	) throws EDOCException {
		// Every exception not caught by an inner handler reaches the outer catch and is rethrown
		// as an EDOCException, so a failure such as an unreadable signature file aborts the whole
		// result.
		try {
			// == initialization

			EdocDocument edoc = signature.getEdoc();

			// The signer's public key is the key the SignatureValue is checked against, both by
			// the XML API and by the BC retry below.
			X509Certificate signingCert =	signature.getCertificate();
			PublicKey validatingKey = signingCert.getPublicKey();

			SignatureType signatureType = signature.getSignatureType();
			XMLSignature xmlSignature = signature.getXmlSignature();
			TimeStamp timeStamp = signature.getSignatureTimeStamp();

			// Unsigned properties supply the embedded certificate values, signing chain, OCSP
			// responses and chains, CRLs and time stamp certificates used by the checks below.
			UnsignedProperties unsignedProperties =
				signature.qualifyingProperties.getUnsignedProperties();

			// == validation

			EDOCValidatorResult signatureResult =
				EDOCValidatorResult.create(20, listener);
			// The result id comes from the signature, and the signer's subject name serves as the
			// description shown for this signature.
			signatureResult.id = signature.getID();
			signatureResult.description =
				signingCert.getSubjectX500Principal().toString();

			// A null or empty list means no embedded certificate values, which selects the online
			// status check (312) instead of the embedded evidence checks (33).
			List<X509Certificate> xadesCertList =
				unsignedProperties.getCertificateValues();

			// check signature type

			EDOCValidatorResult structureResult =
				signatureResult.createChild(21, listener);

			// Level rules: basic allows neither a time stamp nor certificate values, timestamped
			// needs a time stamp but no values, and verified needs both. For a basic signature
			// that has a time stamp, the certificate values are not checked at all because of the
			// else branch.
			if (signatureType.getSignatureLevel() == SignatureType.LEVEL_BASIC) {
				if (timeStamp != null) {
					structureResult.addError("Signature contains TimeStamp (XAdES-T)");
				} else
					if (!(xadesCertList == null || xadesCertList.isEmpty())) {
						structureResult.addError("Signature contains certificate values (XAdES-C)");
					}
			} else
				if (
					signatureType.getSignatureLevel() == SignatureType.LEVEL_TIMESTAMPED ||
					signatureType.getSignatureLevel() == SignatureType.LEVEL_VERIFIED
				) {
						if (timeStamp == null) {
							structureResult.addError("Signature TimeStamp is missing (XAdES-T)");
						}
						if (!(xadesCertList == null || xadesCertList.isEmpty())) {
							if (signatureType.getSignatureLevel() == SignatureType.LEVEL_TIMESTAMPED) {
								structureResult.addError("Signature contains certificate values (XAdES-C)");
							}
						} else
							if (signatureType.getSignatureLevel() == SignatureType.LEVEL_VERIFIED) {
								structureResult.addError("Signature certificate values is missing (XAdES-C)");
							}
				}

			// check EDoc template

			if (edoc.templateMissing) {
				EDOCValidatorResult templateResult =
					EDOCValidatorResult.create(22, listener);
				templateResult.addWarning("EDoc template is missing");
				signatureResult.addChild(templateResult);
			} else
				if (signatureType.template != null) {
					EDOCValidatorResult templateResult = signatureType.template.validate(listener);
					signatureResult.addChild(templateResult);
				}

			// read signature file

			Document signatureDocument = new EdocXmlReader(false)
				.read(signature.getSignatureFile(true));

			// perform validation

			DOMValidateContext valContext =
				new DOMValidateContext(validatingKey, signatureDocument);
			valContext.setBaseURI(edoc.getFile().toURI().toASCIIString());

			// The Id of the first SignedProperties element is registered as an ID attribute so
			// that a same-document reference to it can be dereferenced during reference
			// validation.
			NodeList signedPropertiesElements = signatureDocument.getElementsByTagName("SignedProperties");
			valContext.setIdAttributeNS(
				(Element) signedPropertiesElements.item(0), null, "Id");

			// signature value

			EDOCValidatorResult valueResult =
				signatureResult.createChild(23, listener);

			boolean valid = xmlSignature
				.getSignatureValue().validate(valContext);
			LOG.debug("validate: SignatureValue: valid = " + valid);

			SignedInfo signedInfo = xmlSignature.getSignedInfo();
			String sigMethodURI = signedInfo
				.getSignatureMethod().getAlgorithm();

			// Only for RSA-SHA1 is a failed check retried: when the default SHA1withRSA provider
			// is not BC, the canonicalized SignedInfo bytes are verified directly with BC. The
			// modification error is added only if that retry also fails or was not possible.
			if (!valid) {
				if (SignatureMethod.RSA_SHA1.equals(sigMethodURI)) {

					String algorithm = "SHA1withRSA";
					String additionalProvider = "BC";

					Signature sig = Signature.getInstance(algorithm);
					if (!sig.getProvider().getName().equals(additionalProvider)) {

						LOG.warn("validate: SignatureValue: failed to verify signature using "
							+ sig.getProvider().getName()
							+ " provider, retry with "
							+ additionalProvider);

						sig = Signature.getInstance(algorithm, additionalProvider);

						sig.initVerify(validatingKey);
						Element signedInfoElement = XmlDocument
							.getFirstElement(
								signatureDocument.getDocumentElement(), "SignedInfo");
						sig.update(XadesUtils.canonicalize(signedInfoElement));
						valid = sig.verify(xmlSignature.getSignatureValue().getValue());

						LOG.debug("validate: SignatureValue retry: valid = " + valid);
					}
				}
				if (!valid) {
					valueResult.addError("Signature document has been modified");
				}
			}

			// signed info

			for (Reference reference : signedInfo.getReferences()) {

				String refURI = reference.getURI();
				valid = reference.validate(valContext);
				LOG.debug("validate: Reference: valid = " + valid + " [" + refURI + "]");
				LOG.debug(" > expected digest: " + Base64.encode(reference.getDigestValue()));
				LOG.debug(" > resolved digest: " + Base64.encode(reference.getCalculatedDigestValue()));

				EDOCValidatorResult referenceResult =
					signatureResult.createChild(231, listener);
				referenceResult.description = refURI;

				if (!valid) {
					referenceResult.addError("Signature document part has been modified");
				}

				// signed section reference

				if (refURI.startsWith("#")) {

					String referenceID = refURI.substring(1);
					LOG.debug("validate: referenceID: " + referenceID);

					Element referenceElement =
						XadesUtils.findElementById(xmlSignature, referenceID);

					if (
						referenceElement != null &&
						"section_reference".equals(referenceElement.getLocalName())
					) {
						try {
							SectionReference sectionReference = new SectionReference(signature, referenceElement);
							valid = sectionReference.validate();
							LOG.debug("validate: SectionReference: valid = " + valid + " [" + referenceID + "]");
							if (!valid) {
								referenceResult.addError("Signed document has been modified");
							} else
								if (sectionReference.hasSha1Collision()) {
									referenceResult.addError("SHA-1 collision detected");
								}
						} catch (Exception e) {
							referenceResult.addError(e.getMessage());
						}
					}
				}
			}

			EDOCValidatorResult certPathResult = signatureResult.createChild(
					311, listener);

			// All later path and OCSP checks use this time: the current time, or the time stamp's
			// generation time when a time stamp is present.
			Date time = new Date();

			if (timeStamp != null) {
				time = timeStamp.getGenTime();
			}

			// certificate chain

			CertPath certPath = null;

			TrustStore trustStore = TrustStore.getInstance();

			CertValidator certValidator = new CertValidator(trustStore);
			// The signer path is built from the shared trust store; a build or validation
			// exception, or a result without a trusted certificate, becomes an error on node 311.
			try {
				certPath = trustStore
					.generateCertificatePath(signingCert, false);

				CertValidatorResult res = certValidator
					.validateCertificatePath(certPath, time, false, false);

				if (res.getTrustedCert() == null) {
					certPathResult.addError("Could not get trusted root certificate");
				}
			} catch (Exception e) {
				LOG.error(e.getMessage(), e);
				certPathResult.addError(e.getMessage());
			}

			// The online status check runs only when a path was built and no certificate values
			// are embedded, because embedded evidence is checked under node 33 instead.
			if (certPath != null && (xadesCertList == null || xadesCertList.isEmpty())) {

				// certificate status

				EDOCValidatorResult certStatusResult = signatureResult.
					createChild(312, listener);
				// The status pass repeats the path validation with the fourth argument true. It
				// then requires each OCSP responder's trusted root to be issued by the signer's
				// trusted root, throwing reason 26 otherwise, which leads to a warning and the CRL
				// pass rather than an error.
				try {
					CertValidatorResult certStatusCheckResult = certValidator
						.validateCertificatePath(certPath, time, false, true);
					for (CertValidatorResult.OCSPResult ocsp :	certStatusCheckResult.getOCSPResultList()) {
						if (!TrustStore.isCertIssuedByCA(
							ocsp.getResponderTrustedCert(),
							certStatusCheckResult.getTrustedCert())) {
								String responderRootDescription = X509CertificateInfo
									.describeCert(ocsp.getResponderTrustedCert());
								throw new CertValidatorException(
									"OCSP root certificate is not the same as root of the signer chain: " + responderRootDescription,
									26);
						}
					}
				} catch (CertValidatorException e) {
					LOG.warn(e.getMessage() + ", reason = " + e.getReason());
					// Reasons 11 to 15 count as revocation and are errors. Anything else becomes a
					// warning, and the path is checked again with the third argument set, under
					// result 313.
					if (isRevocationReason(e)) {
						certStatusResult.addError(e.getMessage());
					} else {
						certStatusResult.addWarning(e.getMessage());

						/*** check certificate status by CRL ***/
						EDOCValidatorResult crlResult = signatureResult.createChild(
							313, listener);
						// A failure in this pass is an error on 313, while the earlier 312 warning
						// stays in the tree.
						try {
							certValidator
								.validateCertificatePath(certPath, time, true, false);
						} catch (CertValidatorException ee) {
							LOG.warn(ee.getMessage() + ", reason = " + ee.getReason());
							crlResult.addError(ee.getMessage());
						}
					}
				}
			}

			// signature timestamp

			X509Certificate tsaCert = null;

			// The time stamp is first checked against the signature, then its own signature is
			// verified with the TSA certificate key when one is present. tsaCert stays null if the
			// certificate is absent or an exception occurs first, and validateTimeStampCertificate
			// then reports it as missing.
			if (timeStamp != null) {

				EDOCValidatorResult tsResult =
					signatureResult.createChild(321, listener);

				try {
					signature.validateTimeStamp(timeStamp);

					// TimeStamp certificate signature

					tsaCert = timeStamp.getSigningCertificate();
					if (tsaCert != null) {
						timeStamp.validateSignature(tsaCert.getPublicKey());
					}
				} catch (Exception e) {
					LOG.error(e.getMessage());
					tsResult.addError(e.getMessage());
				}

				// The verified level passes checkCRL false and every other level passes true; the
				// resulting 322 and 323 nodes are added under the signature node.
				boolean checkCRL = signatureType.getSignatureLevel() != SignatureType.LEVEL_VERIFIED;
				EDOCValidatorResult tsCertResult =
					validateTimeStampCertificate(tsaCert, timeStamp.getGenTime(), checkCRL, listener);
				signatureResult.addChildren(tsCertResult);
			}

			// qualifying properties

			if (!(xadesCertList == null || xadesCertList.isEmpty())) {

				// signing certificate chain

				EDOCValidatorResult xadesResult =
					signatureResult.createChild(33, listener);

				CertPath xadesCertPath = null;
				EDOCValidatorResult xadesCertPathResult =
					xadesResult.createChild(331, listener);
				try {
					// The signer chain is built only from the embedded signing certificate chain
					// used as the key store. Its last certificate is taken as the root and must
					// also be a trusted root of the shared trust store (node 332).
					KeyStore trustAnchorStore = TrustStore
						.loadStore(unsignedProperties.getSigningCertificateChain());
					TrustStore xadesTrustStore = TrustStore.getInstance(trustAnchorStore);
					xadesCertPath = xadesTrustStore
						.generateCertificatePath(signingCert, true, false);
				} catch (Exception e) {
					LOG.error(e.getMessage(), e);
					xadesCertPathResult.addError(e.getMessage());
				}

				// signing certificate root

				X509Certificate xadesCertPathRoot = null;
				EDOCValidatorResult rootResult =
					xadesResult.createChild(332,	listener);
				if (xadesCertPath == null) {
					rootResult.addError("Root certificate not found");
				} else {
					try {
						// For a path [signer, intermediate, root] the size is 3, so i is 2 and the
						// root is read; any exception while reading is recorded as an error on
						// node 332.
						int i = xadesCertPath.getCertificates().size() - 1;
						xadesCertPathRoot = (X509Certificate) xadesCertPath.getCertificates().get(i);
						if (!trustStore.isTrustedRootCertificate(xadesCertPathRoot)) {
							rootResult.addError("Root certificate is not trusted: "
								+ xadesCertPathRoot.getSubjectX500Principal().toString());
						}
					} catch (Exception e) {
						LOG.error(e.getMessage(), e);
						rootResult.addError(e.getMessage());
					}
				}

				// The format version selects rules: 1.01 and 1.02 compare OCSP roots with the
				// signer root, 1.01 alone checks CRLs, and 1.03 reports OCSP failures only for the
				// signer's own certificate. A TSA root must be accredited unless the version is
				// 1.01 or 1.02.
				boolean isEdocFormat_1_01 = "1.01".equals(edoc.getEdocVersion());
				boolean isEdocFormat_1_02 = "1.02".equals(edoc.getEdocVersion());
				boolean isEdocFormat_1_03 = "1.03".equals(edoc.getEdocVersion());

				// OCSP signing certificates

				EDOCValidatorResult ocspResponseResult = xadesResult.createChild(
					333, listener);
				// The response list is reused by the TSA status (338) and timing (339) checks,
				// while ocspCertList gathers only responder certificates whose response signature
				// verified.
				List<BasicOCSPResp> ocspResponseList = null;
				List<X509Certificate> ocspCertList = new ArrayList<>();
				try {
					ocspResponseList =
						unsignedProperties.getOCSPResponses();
					if (ocspResponseList == null || ocspResponseList.isEmpty()) {
						ocspResponseResult.addError("OCSP responses not found");
					} else {
						for (BasicOCSPResp ocspResp : ocspResponseList) {

							// find certificate by response signature

							X509Certificate ocspCert = null;
							try {
								// Each response is handled in its own try, so an unresolved
								// responder, a bad signature (reason 26) or an exception adds an
								// error and the loop continues with the next response.
								ocspCert = OCSPClient.resolveOCSPResponderCert(trustStore, ocspResp);
								if (ocspCert == null) {
									ocspResponseResult.addError("OCSP response doesn't contain OCSP responder's certificate");
									continue;
								}

								String ocspCertInfo = X509CertificateInfo.describeCert(ocspCert);
								LOG.debug("Resolved OCSP responder's certificate: " + ocspCertInfo);

								JcaContentVerifierProviderBuilder verifierProviderBuilder =
									new JcaContentVerifierProviderBuilder().setProvider("BC");

								if (!ocspResp.isSignatureValid(verifierProviderBuilder.build(ocspCert.getPublicKey()))) {
									throw new CertValidatorException(
										"OCSP response signature does not match certificate: " + ocspCertInfo,
										26);
								}
								ocspCertList.add(ocspCert);
							} catch (Exception e) {
								LOG.error(e.getMessage(), e);
								ocspResponseResult.addError("OCSP response signature cannot be verified: " + e.getMessage());
							}
						}

						// certificates in signer chain

						if (xadesCertPath != null) {

							List<? extends Certificate> certList = xadesCertPath.getCertificates();
							for (int j = 0; j < certList.size() - 1; j++) {
								X509Certificate cert = (X509Certificate) certList.get(j);
								try {
									checkOcspResponse(ocspResponseList, cert, time);
								} catch (Exception e) {
									LOG.error(e.getMessage(), e);
									if (!isEdocFormat_1_03 || j == 0) {
										ocspResponseResult.addError(e.getMessage() + ": " + cert.getSubjectX500Principal());
									}
								}
							}
						}
					} // end else
				} catch (Exception e) {
					LOG.error(e.getMessage(), e);
					ocspResponseResult.addError("Invalid OCSP responses: " + e.getMessage());
				}

				// OCSP certificate chain

				EDOCValidatorResult ocspCertPathResult =
					xadesResult.createChild(334, listener);
				try {
					List<CertPath> ocspCertPathList = new ArrayList<>();

					List<X509Certificate> additionalCerts = new ArrayList<>();
					// All embedded OCSP certificate chains are merged into one key store, which
					// serves as the anchor source for every responder path.
					for (List<X509Certificate> encodedCerts : unsignedProperties.getOCSPCertificateChains()) {
						additionalCerts.addAll(encodedCerts);
					}
					KeyStore additionalCertsStore = TrustStore.loadStore(additionalCerts);

					// build certificates path

					for (X509Certificate ocspCert : ocspCertList) {
						try {
							TrustStore ocspTrustStore = TrustStore
								.getInstance(additionalCertsStore);
							CertPath ocspCertPath = ocspTrustStore
								.generateCertificatePath(ocspCert, true, false);

							// Each responder path is validated at the same time as the signer
							// checks, with both flags false.
							CertValidatorResult ocspCertPathCheckResult = certValidator
								.validateCertificatePath(ocspCertPath, time, false, false);

							// For 1.01 and 1.02 the responder's trusted root must be issued by the
							// signer chain root; when that root could not be determined, the
							// mismatch error is added as well.
							if (isEdocFormat_1_01 || isEdocFormat_1_02) {

								X509Certificate ocspCertPathRoot = ocspCertPathCheckResult
									.getTrustedCert();

								// validate OCSP certificate path trusted root

								if ((xadesCertPathRoot == null)
										||	!TrustStore.isCertIssuedByCA(
												ocspCertPathRoot, xadesCertPathRoot)
										) {
									ocspCertPathResult.addError("CertPath[" + ocspCert.getSubjectX500Principal()
										+ "]: Root certificate is not the same as root of the signer chain: " +
											ocspCertPathRoot.getSubjectX500Principal());
								}
							}

							// A root mismatch only adds an error, so that path is still kept; only
							// an exception leaves a responder path out of the list.
							ocspCertPathList.add(ocspCertPath);
						} catch (Exception e) {
							LOG.error(e.getMessage(), e);
							ocspCertPathResult.addError("CertPath[" + ocspCert.getSubjectX500Principal()
								+ "]: " +
									e.getMessage());
						}
					}

					// Format 1.01 also checks each non-root certificate of every kept responder
					// path against the embedded CRLs (node 335).
					if (isEdocFormat_1_01) {

						EDOCValidatorResult ocspCertStatusResult =
							xadesResult.createChild(335, listener);

						// OCSP certificates status

						for (CertPath ocspCertPath : ocspCertPathList) {
							List<? extends Certificate> ocspCertChain = ocspCertPath.getCertificates();
							for (int i = 0; i < ocspCertChain.size() - 1; i++) {
								X509Certificate ocspCert =	(X509Certificate) ocspCertChain.get(i);
								try {
									checkCrlRevocation(unsignedProperties.getCRLs(), ocspCert);
								} catch (Exception e) {
									LOG.error(e.getMessage(), e);
									ocspCertStatusResult.addError(e.getMessage() + ": " + ocspCert.getSubjectX500Principal());
								}
							}
						}
					}

				} catch (Exception e) {
					LOG.error(e.getMessage(), e);
					ocspCertPathResult.addError(e.getMessage());
				}

				// TSP certificate chain

				CertPath tspCertPath = null;
				EDOCValidatorResult tspCertPathResult =
					xadesResult.createChild(336, listener);
				try {
					// The TSA chain is built from the embedded time stamp certificates, starting
					// from the certificate taken from the time stamp above.
					KeyStore timeStampCertsStore = TrustStore
						.loadStore(unsignedProperties.getTimeStampCertificates());
					TrustStore tspTrustStore = TrustStore.getInstance(timeStampCertsStore);

					tspCertPath = tspTrustStore
							.generateCertificatePath(tsaCert, true, false);
				} catch (Exception e) {
					LOG.error(e.getMessage(), e);
					tspCertPathResult.addError(e.getMessage());
				}

				// TSP certificate root

				EDOCValidatorResult tspRootResult =
					xadesResult.createChild(337, listener);
				if (tspCertPath == null) {
					tspRootResult.addError("Root certificate not found");
				} else {

					try {
						int i = tspCertPath.getCertificates().size() - 1;
						X509Certificate tspRootCert = (X509Certificate) tspCertPath.getCertificates().get(i);
						if (!trustStore.isTrustedRootCertificate(tspRootCert)) {
							tspRootResult.addError("Root certificate is not trusted: "
								+ tspRootCert.getSubjectX500Principal().toString());
						}
						// Accreditation is required for any version string other than 1.01 or
						// 1.02, including a missing version.
						if (!(isEdocFormat_1_01 || isEdocFormat_1_02) &&
								!TrustStore.isAccreditedRoot(tspRootCert))
						{
							tspRootResult.addError("Root certificate is not accredited: "
								+	tspRootCert.getSubjectX500Principal().toString());
						}
					} catch (Exception e) {
						LOG.error(e.getMessage(), e);
						tspRootResult.addError(e.getMessage());
					}

					// TSP certificate status

					EDOCValidatorResult tspCertStatusResult =
						xadesResult.createChild(338, listener);
					// Each non-root TSA certificate is checked against the embedded CRLs for 1.01
					// and against the embedded OCSP responses for every other version.
					for (int i = 0; i < tspCertPath.getCertificates().size() - 1; i++) {
						X509Certificate tspCert = (X509Certificate) tspCertPath.getCertificates().get(i);
						try {
							if (isEdocFormat_1_01) {
								checkCrlRevocation(unsignedProperties.getCRLs(), tspCert);
							} else {
								checkOcspResponse(ocspResponseList, tspCert, time);
							}
						} catch (Exception e) {
							LOG.error(e.getMessage(), e);
							tspCertStatusResult.addError(e.getMessage() + ": " + tspCert.getSubjectX500Principal());
						}
					}
				}

				// OCSP response may be produced at most 1 hour before the TimeStamp

				EDOCValidatorResult timeStampTimeResult =
					xadesResult.createChild(339, listener);
				// With no time stamp the check fails outright. If reading the OCSP responses
				// threw, so that the list stayed null, no timing check runs.
				if (timeStamp == null) {

					timeStampTimeResult.addError("TimeStamp is missing");

				} else if (ocspResponseList != null) {

					Date tsTime = timeStamp.getGenTime();
					LOG.debug("validate: TimeStamp time: " + tsTime);

					for (BasicOCSPResp response : ocspResponseList) {

						Date rpTime = response.getProducedAt();
						LOG.debug("validate: OCSP response time: " + rpTime);

						// Example: a time stamp at 12:00:00 and a response produced at 10:59:59
						// give a difference of 3,601,000 ms, which exceeds 3,600,000 and is an
						// error. Exactly one hour, or a response produced after the time stamp
						// (negative difference), passes.
						long diff = tsTime.getTime() - rpTime.getTime();
						if (diff > 60l * 60 * 1000) {
							timeStampTimeResult.addError(
								"OCSP response '" + EDOCConstants.TIMESTAMP.format(rpTime) + "' before TimeStamp '" +
									EDOCConstants.TIMESTAMP.format(tsTime) + "'!");
						}
					}
				}
			}
			return signatureResult;
		} catch (Exception e) {
			throw EDOCException
				.create(e, "Could not validate signature", -1);
		}
	}

	/**
	 * Returns an untyped container whose children (322, and 323 when the CRL pass runs) the caller
	 * adds to its own result. A missing TSA certificate or any non-validator exception is an error
	 * on 322; a non-revocation validator failure is a warning there, followed by a second pass.
	 */
	protected static EDOCValidatorResult validateTimeStampCertificate(
		X509Certificate tsaCert,
		Date time,
		boolean checkCRL,
		EDOCValidatorListener listener
	) {

		EDOCValidatorResult tsResult =
			new EDOCValidatorResult();
		EDOCValidatorResult tsResultOCSP =
			tsResult.createChild(322, listener);

		CertPath tsCertPath = null;

		try {
			if (tsaCert == null) {
				throw new Exception("TimeStampToken doesn't contain TSA certificate!");
			}

			TrustStore trustStore = TrustStore.getInstance();
			tsCertPath = trustStore
					.generateCertificatePath(tsaCert, false);

			CertValidator certValidator = new CertValidator(trustStore);
			certValidator.validateCertificatePath(tsCertPath, time, false, checkCRL);
		} catch (CertValidatorException e) {
			LOG.warn(e.getMessage() + ", reason = " + e.getReason());
			if (isRevocationReason(e)) {
				tsResultOCSP.addError(e.getMessage());
			} else {
				tsResultOCSP.addWarning(e.getMessage());

				/*** check tsResultOCSP by CRL ***/

				EDOCValidatorResult tsResultCRL =
					tsResult.createChild(323, listener);

				try {
					CertValidator certValidator =
						new CertValidator(TrustStore.getInstance());
					// In the second pass checkCRL moves to the third argument and the fourth is
					// false, so with checkCRL false both flags are false. A fresh validator over
					// the shared trust store is used for this pass.
					certValidator.validateCertificatePath(tsCertPath, time, checkCRL, false);
				} catch (CertValidatorException ee) {
					LOG.warn(ee.getMessage() + ", reason = " + ee.getReason());
					tsResultCRL.addError(ee.getMessage());
				} catch (Exception ee) {
					LOG.warn(ee.getMessage());
					tsResultCRL.addError(ee.getMessage());
				}
			}
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			tsResultOCSP.addError(e.getMessage());
		}
		return tsResult;
	}

	/**
	 * Scans every embedded CRL for an entry for the certificate and throws reason 11 with the
	 * revocation date and reason on the first hit. A null or empty list passes without any check.
	 */
	private void checkCrlRevocation(List<CRLData> crlDataList, X509Certificate cert) throws CertValidatorException {
		LOG.debug("checkCRLValues: " + cert.getSubjectX500Principal());
		if (crlDataList != null && !crlDataList.isEmpty()) {

			for (CRLData crlData : crlDataList) {

				X509CRLEntry revokedEntry = crlData.getCRL().getRevokedCertificate(cert);
				if (revokedEntry != null) {
					throw new CertValidatorException(
						"Certificate is revoked: " + revokedEntry.getRevocationDate(),
						11, cert,
							revokedEntry.getRevocationDate(), revokedEntry.getRevocationReason());
				}
			}
		}
	}

	/**
	 * A certificate without a matching embedded response fails with reason 13, which counts as
	 * revocation; otherwise OCSPClient judges that single response against the certificate at the
	 * given time.
	 */
	private void checkOcspResponse(List<BasicOCSPResp> responseList, X509Certificate cert, Date time) throws CertValidatorException {

		LOG.debug("checkOCSPValues: " + cert.getSubjectX500Principal());

		SingleResp ocspResp = findSingleResponse(responseList, cert);

		if (ocspResp == null) {
			throw new CertValidatorException(
				"Could not find matching OCSP response",
				13, cert, null, null);
		}

		OCSPClient.validateSingleResponse(ocspResp, time, cert);
	}

	/**
	 * Returns the first single response, across all responses in list order, whose serial number
	 * equals the certificate's and whose issuer name hash matches. It returns null for a null list
	 * or when nothing matches.
	 */
	private SingleResp findSingleResponse(List<BasicOCSPResp> responseList, X509Certificate cert) {
		if (responseList == null)
			return null;
		for (BasicOCSPResp ocspResp : responseList) {

			SingleResp[] responses = ocspResp.getResponses();

			for (SingleResp resp : responses) {
				CertificateID certID = resp.getCertID();

				BigInteger serial = certID.getSerialNumber();
				if (serial.equals(cert.getSerialNumber()) && matchesIssuerName(certID, cert)) {
					return resp;
				}
			}
		}
		return null;
	}

	private static boolean matchesIssuerName(CertificateID certID, X509Certificate cert) {
		try {
			// The digest algorithm comes from the certificate ID's hash OID through the BC
			// provider. An unsupported algorithm logs a warning and counts as no match, which
			// checkOcspResponse then reports as reason 13.
			MessageDigest md = MessageDigest.getInstance(certID.getHashAlgOID().getId(), "BC");
			byte[] issuerNameHash = md.digest(cert.getIssuerX500Principal().getEncoded());
			return MessageDigest.isEqual(issuerNameHash, certID.getIssuerNameHash());
		} catch (GeneralSecurityException e) {
			LOG.warn("Could not compute issuer name hash: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Validates an eDoc 2.0 container with its own validation and gives the result as a tree of
	 * coded results (see {@link #convert}).
	 */
	static EDOCValidatorResult validate(EDoc2 edoc, EDOCValidatorListener listener) {
		return convert(edoc.validate(), listener);
	}

	/**
	 * Converts a validation result of the eDoc 2.0 code into coded results: the root is 0, a
	 * signature 20, the signature value 23, the data object references 231, the signing
	 * certificate 311, its chain 33, the time stamp 321 and its certificate 322, structure 11 and
	 * signature type, profile and method 21. A node with reasons, or without children, takes its
	 * status (failed 2, not checked 3, passed 1, where reasons become warnings); other nodes pass
	 * and leave the status to their children.
	 */
	static EDOCValidatorResult convert(ValidationResult source, EDOCValidatorListener listener) {
		EDOCValidatorResult result = EDOCValidatorResult.create(resultType(source), listener);
		result.id = source.getId();
		result.description = source.getDescription();
		// The status is set here without a message: FAILED adds an error and NOT_CHECKED a
		// not-checked mark, while any other status adds nothing before the reasons are added as
		// warnings.
		if (source.getResults().isEmpty() || !source.getReasons().isEmpty()) {
			ValidationStatus status = source.getStatus();
			if (status == ValidationStatus.FAILED) {
				result.addError(null);
			} else if (status == ValidationStatus.NOT_CHECKED) {
				result.addNotChecked(null);
			}
			for (String reason : source.getReasons()) {
				result.addWarning(reason);
			}
		}
		for (ValidationResult child : source.getResults()) {
			result.addChild(convert(child, listener));
		}
		return result;
	}

	private static int resultType(ValidationResult source) {
		switch (source.getType()) {
			case ROOT:
				return 0;
			case SIGNATURE:
				return 20;
			case SIGNATURE_TYPE:
			case SIGNATURE_PROFILE:
			case SIGNATURE_METHOD:
				return 21;
			case SIGNATURE_VALUE:
				return 23;
			case SIGNATURE_EDOC_DATA_OBJECT_REFERENCES:
				return 231;
			case SIGNATURE_SIGNING_CERTIFICATE:
				return 311;
			case SIGNATURE_SIGNING_CERTIFICATE_CHAIN:
				return 33;
			case SIGNATURE_TIMESTAMP:
			case SIGNATURE_TIMESTAMP_SIGNATURE:
				return 321;
			case SIGNATURE_TIMESTAMP_CERTIFICATE:
				return 322;
			default:
				return 11;
		}
	}

	/**
	 * This split is shared by the signer status check and the TSA certificate check. Any other
	 * reason, such as 26 for a responder root mismatch, becomes a warning followed by the CRL
	 * pass.
	 */
	private static boolean isRevocationReason(CertValidatorException e) {
		switch (e.getReason()) {
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
				return true;
		}
		return false;
	}
}
