/*
 * Runs the certificate-level checks of signature validation, and each one writes pass or fail
 * verdicts into a ValidationResult supplied by the caller rather than throwing. The signing and
 * timestamp certificate checks share a key-size and validity-period test and a trusted-list lookup
 * through the TrustStore. The signing certificate is then classified into a
 * CertificateQualification from its QC statements and its CA's trusted-list service, and the
 * timestamp certificate into qualified TSA, TSA or unknown. The chain check validates a path with
 * revocation data and tests OCSP response timing against the timestamp, and the imprint check ties
 * a timestamp to the signature value it covers.
 */
package lv.galrolia.validation;

import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import lv.galrolia.org.bouncycastle.v170.asn1.x509.qualified.ETSIQCObjectIdentifiers;
import lv.galrolia.org.bouncycastle.v170.asn1.x509.qualified.QCStatement;
import lv.galrolia.tsl.LotlId;
import lv.pasts.eme.cert.CertValidator;
import lv.pasts.eme.cert.CertValidatorResult;
import lv.pasts.eme.cert.TrustStore;
import lv.pasts.eme.cert.TrustedCertificate;
import lv.pasts.eme.tsp.TimeStamp;
import lv.pasts.eme.util.StringUtilities;
import lv.pasts.eme.util.X509CertificateInfo;
import lv.pasts.eme.util.X509ExtensionInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class SigningCertificateChecks {

	private static final Logger LOGGER = LogManager.getLogger(SigningCertificateChecks.class);

	/**
	 * Allowed distance in milliseconds between an OCSP response and the timestamp: 600000 for
	 * timestamps after the hard-coded cutoff, and 1800000 before it.
	 */
	private static final long POST_2022_FRESHNESS_MILLIS = 10 * 60 * 1000; // 10 minutes
	private static final long PRE_2022_FRESHNESS_MILLIS = 30 * 60 * 1000; // 30 minutes

	/** Checks the document signing certificate and resolves its qualification */
	public static void validateDocumentSigningCertificate(CertificateValidationResult result, X509Certificate signingCertificate, Date claimedSigningTime, Date timestampTime, Date bestSigningTime, TrustStore trustStore) {
		try {
			result.setDescription(signingCertificate.getSubjectDN().getName());
			if (X509CertificateInfo.isDocumentSigningCertificate(signingCertificate)) {
				checkKeyLengthAndValidity(result, signingCertificate, claimedSigningTime, bestSigningTime);
				boolean qcCompliance = false;
				boolean qcSSCD = false;
				// An empty set, kept when no QcType statement is present, is later treated as an
				// eSig certificate.
				Set<?> qcTypes = new HashSet<>();
				for (QCStatement qcStatement : X509ExtensionInfo.getQcStatements(signingCertificate)) {
					if (ETSIQCObjectIdentifiers.id_etsi_qcs_QcCompliance.equals(qcStatement.getStatementId())) {
						qcCompliance = true;
					} else if (ETSIQCObjectIdentifiers.id_etsi_qcs_QcSSCD.equals(qcStatement.getStatementId())) {
						qcSSCD = true;
					} else if (ETSIQCObjectIdentifiers.id_etsi_qcs_QcType.equals(qcStatement.getStatementId())) {
						qcTypes = X509ExtensionInfo.getQcTypes(qcStatement);
					}
				}
				// The issuing CA's trust store entry, not the signer's own, decides whether a
				// qualified CA service exists at the best signing time.
				X509Certificate caCert = trustStore.findCertificateCA(signingCertificate);
				TrustedCertificate trustedCaCert = trustStore.getTrustedCertificate(caCert);
				if (trustedCaCert != null && trustedCaCert.hasTrustedListServices()) {
					result.setCaQcTrustedListService(trustedCaCert.getTrustedListService("http://uri.etsi.org/TrstSvc/Svctype/CA/QC", bestSigningTime));
					// The trusted list is taken from the provider of the first service, and its
					// LOTL id feeds the EU test below.
					result.setTrustedList(trustedCaCert.getServices().get(0).getServiceProvider().getTrustedList());
				}
				if (qcCompliance) {
					boolean qes = false;
					boolean trustedCaQc = result.getCaQcTrustedListService() != null;
					// QSCD level needs all three conditions. Example: QcCompliance and QcSSCD with
					// a CA/QC service on a list under a non-EU LOTL still yields QC_ESIG, not
					// QC_QSCD_ESIG.
					if (LotlId.EU.equals(result.getLotlId()) && trustedCaQc && qcSSCD) {
						qes = true;
					}
					if (qcTypes.isEmpty()) {
						result.setCertificateQualification(qes ? CertificateQualification.QC_QSCD_ESIG : CertificateQualification.QC_ESIG);
					} else if (qcTypes.contains(ETSIQCObjectIdentifiers.id_etsi_qct_esign)) {
						result.setCertificateQualification(qes ? CertificateQualification.QC_QSCD_ESIG : CertificateQualification.QC_ESIG);
					} else if (qcTypes.contains(ETSIQCObjectIdentifiers.id_etsi_qct_eseal)) {
						result.setCertificateQualification(qes ? CertificateQualification.QC_QSCD_ESEAL : CertificateQualification.QC_ESEAL);
					} else {
						result.setCertificateQualification(qes ? CertificateQualification.QC_QSCD_UNKNOWN : CertificateQualification.QC_UNKNOWN);
					}
				} else {
					boolean eseal = X509CertificateInfo.isDigitalSealCertificate(signingCertificate);
					result.setCertificateQualification(eseal ? CertificateQualification.ESEAL : CertificateQualification.ESIG);
					// Lower-casing the RFC 2253 issuer name makes the marker match below
					// case-insensitive.
					String issuerPrincipal = signingCertificate.getIssuerX500Principal().getName(X500Principal.RFC2253).toLowerCase();
					if (issuerPrincipal.contains("galrolia nqc")) {
						LOGGER.warn("Certificate is not QSCD compliant: " + issuerPrincipal);
						result.checkFailed("Certificate is not qualified or private key does not reside in a QSCD");
					}
				}
			} else {
				result.checkFailed("Certificate cannot be used for document signing");
			}
		} catch (Exception exc) {
			LOGGER.warn(exc.getMessage(), exc);
			result.checkFailed(exc.getMessage());
		}
	}

	/** Checks the timestamp certificate and resolves its qualification */
	public static TimestampQualification getTimestampQualification(ValidationResult result, X509Certificate tsaCertificate, Date claimedSigningTime, Date timestampTime, Date bestSigningTime, TrustStore trustStore) {
		try {
			result.setDescription(tsaCertificate.getSubjectDN().getName());
			if (X509CertificateInfo.isTSACertificate(tsaCertificate)) {
				checkKeyLengthAndValidity(result, tsaCertificate, claimedSigningTime, bestSigningTime);
				TrustedCertificate trustedCertificate = findQualifiedTsaCertificate(trustStore, tsaCertificate, bestSigningTime);
				// A timestamp certificate whose key or validity check failed above still returns
				// TSA or QTSA, and the failure stays recorded only in the result.
				if (trustedCertificate != null) {
					return TimestampQualification.QTSA;
				} else {
					return TimestampQualification.TSA;
				}
			} else {
				result.checkFailed("Certificate cannot be used for TSA signing");
			}
		} catch (Exception exc) {
			LOGGER.warn(exc.getMessage(), exc);
			result.checkFailed(exc.getMessage());
		}
		return TimestampQualification.UNKNOWN;
	}

	/**
	 * Looks for a qualified timestamp service at the best signing time, first on the TSA
	 * certificate itself and then on its issuing CA; returns null when neither has one. Exceptions
	 * from the first lookup propagate to the caller, while those from the CA lookup are only
	 * logged.
	 */
	private static TrustedCertificate findQualifiedTsaCertificate(TrustStore trustStore, X509Certificate tsaCertificate, Date bestSigningTime) throws Exception {
		TrustedCertificate trustedCertificate = trustStore.getTrustedCertificate(tsaCertificate);
		if ((trustedCertificate != null && trustedCertificate.getTrustedListService("http://uri.etsi.org/TrstSvc/Svctype/TSA/QTST", bestSigningTime) != null)) {
			return trustedCertificate;
		} else {
			try {
				X509Certificate caCert = trustStore.findCertificateCA(tsaCertificate);
				TrustedCertificate trustedCaCert = trustStore.getTrustedCertificate(caCert);
				if ((trustedCaCert != null && trustedCaCert.getTrustedListService("http://uri.etsi.org/TrstSvc/Svctype/TSA/QTST", bestSigningTime) != null)) {
					return trustedCaCert;
				}
			} catch (Exception exc) {
				LOGGER.warn(exc.getMessage(), exc);
			}
			return null;
		}
	}

	private static void checkKeyLengthAndValidity(ValidationResult result, X509Certificate certificate, Date claimedSigningTime, Date bestSigningTime) {
		try {
			PublicKey publicKey = certificate.getPublicKey();
			if (publicKey instanceof ECPublicKey) {
				ECPublicKey ecPublicKey = (ECPublicKey) publicKey;
				// The EC size is the bit size of the curve's field, for example 256 for a P-256
				// key, which passes the 224 minimum.
				int keySize = ecPublicKey.getParams().getCurve().getField().getFieldSize();
				if (keySize < 224) {
					result.checkFailed("Invalid EC key length: " + keySize);
				}
			} else {
				// Any key that is not EC is cast to RSA; another key type throws
				// ClassCastException, which the outer catch records as a failure.
				RSAPublicKey rsaPublicKey = (RSAPublicKey) publicKey;
				int keyLength = rsaPublicKey.getModulus().bitLength();
				if (keyLength < 1024) {
					result.checkFailed("Invalid RSA key length: " + keyLength);
				}
			}
			// The validity dates are examined only while the result carries no status, so a
			// key-length failure that set one skips them.
			if (result.getStatus() == null) {
				try {
					certificate.checkValidity(claimedSigningTime);
					// The second date is checked only when it is present and differs, so identical
					// times give a single check and a single pass.
					if (bestSigningTime != null && !bestSigningTime.equals(claimedSigningTime)) {
						try {
							certificate.checkValidity(bestSigningTime);
							result.checkPassed();
						} catch (CertificateException exc) {
							LOGGER.debug(exc.getMessage());
							result.checkFailed("Certificate was expired or not yet valid at best signing time: " + bestSigningTime);
						}
					} else {
						result.checkPassed();
					}
				} catch (CertificateException exc) {
					LOGGER.debug(exc.getMessage());
					result.checkFailed("Certificate was expired or not yet valid at claimed signing time: " + claimedSigningTime);
				}
			}
		} catch (Exception exc) {
			LOGGER.warn(exc.getMessage(), exc);
			result.checkFailed(exc.getMessage());
		}
	}

	/** Validates the certificate chain and the freshness of its OCSP responses */
	public static void validateCertificateChain(ValidationResult result, X509Certificate certificate, Date claimedSigningTime, Date timestampTime, Date bestSigningTime, TrustStore trustStore, boolean timestampCertificate, List<byte[]> crlList, List<byte[]> ocspList, boolean useTrustedList, ValidationPolicy validationPolicy) {
		try {
			TrustedCertificate trustedCertificate = trustStore.getTrustedCertificate(certificate);
			// An end-entity certificate listed directly in a trusted list gets only validity-date
			// checks; no path is built and no OCSP timing is examined.
			if (trustedCertificate != null && trustedCertificate.hasTrustedListServices() && X509CertificateInfo.isEndEntityCertificate(certificate)) {
				LOGGER.debug("TrustedList certificate: " + certificate.getSubjectX500Principal());
				trustedCertificate.checkValidity(claimedSigningTime);
				if (bestSigningTime != null && !bestSigningTime.equals(claimedSigningTime)) {
					trustedCertificate.checkValidity(bestSigningTime);
				}
			} else {
				boolean addTrustAnchor = false;
				// The path is built without appending the trust anchor, and the validator reports
				// the anchor it reached.
				CertPath certPath = trustStore.generateCertificatePath(certificate, addTrustAnchor, false);
				CertValidator certValidator = new CertValidator(trustStore);
							certValidator.setTrustedListAsPrimarySource(false);
				CertValidatorResult certValidatorResult = null;
				// Revocation checking by CRL for the target certificate is switched on only under
				// the basic signature profile.
				if (validationPolicy != null && SignatureProfile.BASIC_SIGNATURE.equals(validationPolicy.getSignatureProfile())) {
					certValidator.setTargetCertCrlEnabled(true);
				}
				certValidatorResult = certValidator.validateCertificatePath(certPath, claimedSigningTime, crlList, ocspList, true);
				if (bestSigningTime != null && !bestSigningTime.equals(claimedSigningTime)) {
					// When the best signing time differs, this second run replaces the first
					// result, so the trust anchor and OCSP list below come from the best-time
					// validation.
					certValidatorResult = certValidator.validateCertificatePath(certPath, bestSigningTime, crlList, ocspList, true);
				}
				X509Certificate trustAnchor = certValidatorResult.getTrustedCert();
				// The anchor must also be present in the shared trust store selected by
				// useTrustedList, not just in the store passed in.
				TrustStore systemTrustStore = TrustStore.getInstance(useTrustedList);
				if (systemTrustStore.getTrustedCertificate(trustAnchor) == null) {
						result.checkFailed("Certificate is not trusted: " + X509CertificateInfo.describeCert(trustAnchor));
				}
				List<CertValidatorResult.OCSPResult> ocspResultList = certValidatorResult.getOCSPResultList();
				if (ocspResultList != null) {
					final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");	
					for (CertValidatorResult.OCSPResult ocspResult : ocspResultList) {
						// Only responses that cover this certificate's serial number are timed,
						// and nothing is timed without a timestamp.
						if (ocspResult.getCertificateMap().containsKey(certificate.getSerialNumber()) && timestampTime != null) {
							// Positive when the OCSP response is later than the timestamp.
							// Example: timestamp 12:00:00 and response 12:04:00 give 240000.
							long revocationFreshness = ocspResult.getResponseDate().getTime() - timestampTime.getTime();
							boolean isTimestampAfterOcsp = revocationFreshness < 0;
							boolean revocationFreshnessCheckFailed = false;
							// The cutoff is parsed in the JVM's default time zone. After it, the
							// response must not precede the timestamp and must follow within 10
							// minutes: a response at 11:59 gives -60000 and fails, and one at
							// 12:15 gives 900000 and fails.
							if (timestampTime.after(dateFormat.parse("2022-01-15 00:00:00"))) {
								revocationFreshnessCheckFailed = (isTimestampAfterOcsp || revocationFreshness > POST_2022_FRESHNESS_MILLIS);
							} else {
								// Before the cutoff either order is accepted within 30 minutes. A
								// response at 11:50 gives an absolute value of 600000, below
								// 1800000, and passes.
								revocationFreshnessCheckFailed = Math.abs(revocationFreshness) > PRE_2022_FRESHNESS_MILLIS;
							}
							if (revocationFreshnessCheckFailed) {
								// The word after is chosen only for a negative freshness; a
								// response that came too late is reported as the timestamp being
								// before it.
								String message = "TimeStamp [" + timestampTime + "] is " + (isTimestampAfterOcsp ? "after" : "before") + " OCSP response [" + ocspResult.getResponseDate() + "]";
								LOGGER.warn(message + ", revocationFreshness: " + revocationFreshness);
								result.checkFailed(message);
							}
						}
					}
				}
			}
			if (timestampCertificate) {
				// Any trust store entry for the certificate itself skips the qualified TSA lookup;
				// otherwise a qualified TSA service on the certificate or its CA is required to
				// avoid the root test.
				TrustedCertificate timestampTrustedCertificate = (trustedCertificate != null ? trustedCertificate : SigningCertificateChecks.findQualifiedTsaCertificate(trustStore, certificate, bestSigningTime));
				if (timestampTrustedCertificate == null) {
					// Without a qualified entry, the timestamp chain is accepted only if its root
					// CA is an accredited root.
					X509Certificate root = trustStore.findCertificateRootCA(certificate);
					if (!TrustStore.isAccreditedRoot(root)) {
						LOGGER.debug(root.getSubjectDN().getName() + " is not accredited root certificate");
						result.checkFailed(root.getSubjectDN().getName() + " is not accredited root certificate");
					}
				}
			}
			result.checkPassed();
		} catch (Exception exc) {
			LOGGER.warn(exc.getMessage(), exc);
			result.checkFailed(exc.getMessage());
		}
	}

	/** Validates the timestamp signature and its message imprint */
	public static void validateTimeStampImprint(ValidationResult result, AbstractSignatureValidator signatureValidator, TimeStamp timeStamp, X509Certificate timeStampSignerCertificate) {
		try {
			if (timeStampSignerCertificate != null) {
				try {
					// The signature is verified against the signer certificate's key before the
					// imprint is compared, and a failure here is caught by the inner handler.
					timeStamp.validateSignature(timeStampSignerCertificate.getPublicKey());
					String mdAlgOID = timeStamp.getMessageImprintAlgOID();
					// The imprint's digest OID must map to a name in the validator's supported
					// algorithms, or the check fails with the OID in the message.
					String digestAlgName = signatureValidator.getSupportedDigestAlgorithms().get(mdAlgOID);
					if (digestAlgName != null) {
						byte[] messageImprintDigest = timeStamp.getMessageImprintDigest();
						String canonicalizationMethodURI = timeStamp.getCanonicalizationMethod();
						// The validator recomputes the digest over what the timestamp covers,
						// using the timestamp's own algorithm and canonicalization method, so both
						// byte arrays are directly comparable.
						byte[] signatureValueDigest = signatureValidator.getTimeStampMessageImprintDigest(digestAlgName, canonicalizationMethodURI);
						if (Arrays.equals(messageImprintDigest, signatureValueDigest)) {
							result.checkPassed();
						} else {
							String provided = StringUtilities.hex(messageImprintDigest);
							String computed = StringUtilities.hex(signatureValueDigest);
							LOGGER.warn("Invalid timestamp digest: " + provided + ", computed: " + computed);
							result.checkFailed("Invalid timestamp value");
						}
					} else {
						LOGGER.debug("Message digest algorithm OID " + mdAlgOID + " is not supported");
						result.checkFailed("Message digest algorithm OID " + mdAlgOID + " is not supported");
					}
				} catch (Exception exc) {
					LOGGER.warn(exc.getMessage(), exc);
					result.checkFailed(exc.getMessage());
					// Two failures are recorded: the underlying exception message and a generic
					// invalid-signature message.
					result.checkFailed("Invalid timestamp signature");
				}
			} else {
				LOGGER.debug("No timestamp certificate found");
				result.checkFailed("No timestamp certificate found");
			}
		} catch (Exception exc) {
			LOGGER.warn(exc.getMessage(), exc);
			result.checkFailed(exc.getMessage());
		}
	}

}
