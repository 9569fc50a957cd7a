/*
 * Runs one signature through a fixed sequence of checks and collects every outcome in a
 * SignatureValidationResult. Subclasses supply the format-specific parts through the abstract
 * methods: timestamp, embedded certificates, CRL and OCSP values, algorithm support and digests.
 * getResult checks type and profile, loads the timestamp and certificate store, and checks the
 * signature method. It then adds subclass and signature-value results and validates the signing
 * certificate and its chain. Last comes the timestamp, unless the policy asks for basic signatures
 * only. The constructor leaves signingCertificate and claimedSigningTime unset, so a subclass must
 * fill them before calling getResult.
 */
package lv.galrolia.validation;

import java.security.KeyStore;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lv.galrolia.org.bouncycastle.v170.jce.provider.BouncyCastleProvider;
import lv.galrolia.tsl.LotlId;
import lv.pasts.eme.cert.CertValidator;
import lv.pasts.eme.cert.TrustStore;
import lv.pasts.eme.tsp.TimeStamp;
import lv.pasts.eme.util.X509CertificateInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Abstract digital signature validator */

public abstract class AbstractSignatureValidator {

	private static final Logger LOGGER = LogManager.getLogger(AbstractSignatureValidator.class);

	static {
		// Registers the Bouncy Castle provider once per class load. A failure aborts class
		// initialisation.
		try {
			Security.addProvider(new BouncyCastleProvider());
		} catch (final Exception exc) {
			LOGGER.warn(exc.getMessage(), exc);
			// The thrown exception carries only the message, so the original stack trace appears
			// only in the log.
			throw new RuntimeException(exc.getMessage());
		}
	}

	/**
	 * Used both as the result's id and as its description.
	 */
	protected String signatureId;
	protected SignatureProfile signatureProfile;
	protected String signatureMethodAlgorithm;
	protected final boolean useTrustedList;
	/**
	 * May be null; every use in getResult and the chain checks tests for null first.
	 */
	protected final ValidationPolicy validationPolicy;

	/**
	 * Read by the certificate and chain checks in getResult.
	 */
	protected X509Certificate signingCertificate;
	protected Date claimedSigningTime;

	/**
	 * A null return makes getResult treat the signature as having no timestamp.
	 */
	protected abstract TimeStamp getTimeStamp() throws Exception;

	/**
	 * getResult calls this up to three times and parses each returned entry as an X.509
	 * certificate.
	 */
	protected abstract List<byte[]> getCertValues() throws Exception;

	protected abstract List<byte[]> getOcspValues() throws Exception;

	protected abstract List<byte[]> getCrlValues() throws Exception;

	protected abstract boolean isSignatureMethodSupported(String signatureMethodAlgorithm);

	protected abstract boolean isSignatureMethodDeprecated(String signatureMethodAlgorithm);

	/**
	 * Keys are digest algorithm OIDs from the timestamp; values are the names passed to
	 * getTimeStampMessageImprintDigest.
	 */
	protected abstract Map<String, String> getSupportedDigestAlgorithms();

	protected abstract Set<String> getDeprecatedDigestAlgorithms();

	protected abstract byte[] getSignatureValueDigest(String digestAlgorithm, String canonicalizationMethod);

	/**
	 * Its result is compared byte for byte with the timestamp's message imprint.
	 */
	protected abstract byte[] getTimeStampMessageImprintDigest(String digestAlgorithm, String canonicalizationMethod);

	protected abstract ValidationResult getSignatureValueResult();

	/**
	 * Entries are added in list order. A null list throws in the loop, and the outer catch then
	 * fails the whole signature.
	 */
	protected abstract List<ValidationResult> getSignatureSpecificResults();

	protected abstract SignatureType getSignatureType();

	protected AbstractSignatureValidator(String signatureId, SignatureProfile signatureProfile, String signatureMethodAlgorithm, boolean useTrustedList, ValidationPolicy validationPolicy) {
		this.signatureId = signatureId;
		this.signatureProfile = signatureProfile;
		this.signatureMethodAlgorithm = signatureMethodAlgorithm;
		this.useTrustedList = useTrustedList;
		this.validationPolicy = validationPolicy;
	}
	
	// Single signature validation method shared by all the classes
	public SignatureValidationResult getResult() {
		SignatureValidationResult signatureResult = new SignatureValidationResult();
		signatureResult.setSignatureId(signatureId);
		signatureResult.setDescription(signatureId);
		try {
			// Check signature type
			SignatureType signatureType = getSignatureType();
			ValidationResult signatureTypeResult = signatureResult.addResult(ValidationType.SIGNATURE_TYPE);
			signatureTypeResult.setDescription(String.valueOf(signatureType));
			// A failed type or profile check is only recorded, and the later checks still run.
			if (signatureType != null  &&  signatureType != SignatureType.UNKNOWN_TYPE) {
				signatureTypeResult.checkPassed();
			} else {
				signatureTypeResult.checkFailed("Signature type is not supported");
			}
			// Check signature profile
			ValidationResult signatureProfileResult = signatureResult.addResult(ValidationType.SIGNATURE_PROFILE);
			signatureProfileResult.setDescription(String.valueOf(signatureProfile));
			if (signatureProfile != null  &&  signatureProfile != SignatureProfile.UNKNOWN_SIGNATURE) {
				signatureProfileResult.checkPassed();
			} else {
				signatureProfileResult.checkFailed("Signature profile could not be resolved");
			}
			// Load time stamp and certificate store
			TimeStamp timestamp = null;
			Date timestampTime = null;
			// Stays null when there are no embedded certificates or loading fails, and
			// TrustStore.getInstance then receives null.
			KeyStore certStore = null;
			// Outside the inner try, so an error reading CRL or OCSP values fails the whole
			// signature through the outer catch.
			List<byte[]> crlValues = getCrlValues();
			List<byte[]> ocspValues = getOcspValues();
			try {
				// A failure after the timestamp is read, such as a bad certificate, keeps the
				// timestamp but leaves certStore null.
				timestamp = getTimeStamp();
				if (timestamp != null) {
					timestampTime = timestamp.getGenTime();
				}
				List<byte[]> certValues = getCertValues();
				if (certValues != null  &&  certValues.size() > 0) {
					List<X509Certificate> certList = new ArrayList<X509Certificate>();
					for (byte[] certValue : certValues) {
						certList.add(CertValidator.parse(certValue));
					}
					certStore = TrustStore.loadStore(certList);
				}
			} catch (Exception exc) {
				// Errors here are only logged. Validation continues with whatever was loaded,
				// possibly as an untimestamped signature.
				LOGGER.warn(exc.getMessage(), exc);
			}
			// Check signature method
			ValidationResult signatureMethodResult = signatureResult.addResult(ValidationType.SIGNATURE_METHOD);
			signatureMethodResult.setDescription(signatureMethodAlgorithm);
			// Supported is checked before deprecated, so an unsupported algorithm always fails,
			// even if it is also listed as deprecated.
			if (isSignatureMethodSupported(signatureMethodAlgorithm)) {
				if (isSignatureMethodDeprecated(signatureMethodAlgorithm)) {
					// A deprecated algorithm is marked not checked rather than failed.
					signatureMethodResult.checkNotChecked("Deprecated SignatureMethod algorithm: " + signatureMethodAlgorithm);
				} else {
					signatureMethodResult.checkPassed();
				}
			} else {
				signatureMethodResult.checkFailed("Unsupported SignatureMethod algorithm: " + signatureMethodAlgorithm);
			}
			// Additional signature specific checks
			List<ValidationResult> specificResults = getSignatureSpecificResults();
			for (ValidationResult result : specificResults) {
				signatureResult.addResult(result);
			}
			// Check signature digest
			signatureResult.addResult(getSignatureValueResult());
			// Check signing certificate
			TrustStore trustStore = TrustStore.getInstance(certStore, useTrustedList);
			// Without a timestamp the current time is used, so the signing certificate must still
			// be valid now.
			Date bestSigningTime = (timestampTime != null ? timestampTime : new Date());
			CertificateValidationResult signingCertificateValidationResult = new CertificateValidationResult();
			signatureResult.addResult(signingCertificateValidationResult);
			// Records the document signing certificate's qualification and trusted-list source,
			// which the timestamp branch later reads through getLotlId.
			SigningCertificateChecks.validateDocumentSigningCertificate(signingCertificateValidationResult, signingCertificate, claimedSigningTime, timestampTime, bestSigningTime, trustStore);
			ValidationResult result = signatureResult.addResult(ValidationType.SIGNATURE_SIGNING_CERTIFICATE_CHAIN);
			// The false flag skips the accredited-root check that applies only to timestamp
			// certificates.
			SigningCertificateChecks.validateCertificateChain(result, signingCertificate, claimedSigningTime, timestampTime, bestSigningTime, trustStore, false, crlValues, ocspValues, useTrustedList, validationPolicy);
			// If only Basic Signature type validation required - return now
			if (validationPolicy != null && SignatureProfile.BASIC_SIGNATURE.equals(validationPolicy.getSignatureProfile())) {
				// The SIGNATURE_TIMESTAMP entry is never added for basic-profile policies.
				return signatureResult;
			}
			// Check timestamp token signature
			ValidationResult timestampResult = signatureResult.addResult(ValidationType.SIGNATURE_TIMESTAMP);
			if (timestamp != null) {
				timestampResult.setDescription(String.valueOf(timestampTime));
				ValidationResult timestampCertResult = timestampResult.addResult(ValidationType.SIGNATURE_TIMESTAMP_CERTIFICATE);
				X509Certificate tsaCertificate = null;
				try {
					tsaCertificate = timestamp.getSigningCertificate();
				} catch (Exception exc) {
					LOGGER.warn(exc.getMessage(), exc);
				}
				// Fetched again because the earlier list exists only inside the inner try block.
				List<byte[]> certValues = getCertValues();
				// Falls back to the first TSA certificate among the signature's own certificate
				// values.
				if (tsaCertificate == null  &&  certValues != null) {
					// A parse failure here is not caught locally, so it fails the whole signature
					// through the outer catch.
					for (byte[] certValue : getCertValues()) {
						X509Certificate cert = CertValidator.parse(certValue);
						if (X509CertificateInfo.isTSACertificate(cert)) {
							tsaCertificate = cert;
							break;
						}
					}
				}
				if (tsaCertificate == null) {
					timestampCertResult.checkFailed("Timestamp signing certificate not found");
				} else {
					// The timestamp's generation time serves as claimed, timestamp and best time,
					// so the TSA certificate is checked only at that moment.
					TimestampQualification timestampQualification = SigningCertificateChecks.getTimestampQualification(timestampCertResult, tsaCertificate, timestampTime, timestampTime, timestampTime, trustStore);
					// Set even when the result is UNKNOWN, which happens when the certificate is
					// not a TSA certificate or a check threw.
					signatureResult.setTimestampQualification(timestampQualification);
					SigningCertificateChecks.validateCertificateChain(timestampCertResult, tsaCertificate, timestampTime, timestampTime, timestampTime, trustStore, true, crlValues, ocspValues, useTrustedList, validationPolicy);
					ValidationResult timestampSignatureResult = timestampResult.addResult(ValidationType.SIGNATURE_TIMESTAMP_SIGNATURE);
					// Passes this validator so the imprint check can call back
					// getSupportedDigestAlgorithms and getTimeStampMessageImprintDigest.
					SigningCertificateChecks.validateTimeStampImprint(timestampSignatureResult, this, timestamp, tsaCertificate);
				}
			} else {
				// Signatures whose certificate comes from the EU_TC list pass without a timestamp.
				// All others are marked not checked.
				if (LotlId.EU_TC.equals(signingCertificateValidationResult.getLotlId())) {
					timestampResult.checkPassed();
				} else {
					timestampResult.checkNotChecked("Signature has no timestamp");	
				}
			}
		} catch (Exception exc) {
			LOGGER.warn(exc.getMessage(), exc);
			// Results added before the exception stay in signatureResult, and the overall result
			// is marked failed with the exception's message.
			signatureResult.checkFailed(exc.getMessage());
		}
		return signatureResult;
	}

}
