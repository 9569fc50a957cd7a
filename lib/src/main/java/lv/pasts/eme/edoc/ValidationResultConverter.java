/*
 * Recursively converts an `EDOCValidatorResult` tree into a `ValidationResult` tree. The numeric
 * source type picks both the result class and, through `toValidationType`, its `ValidationType`.
 * The check outcome comes from the source's critical result, and reasons are added one by one.
 * Children are converted depth-first and appended in source order.
 */
package lv.pasts.eme.edoc;

import java.util.Date;

import lv.galrolia.validation.CertificateValidationResult;
import lv.galrolia.validation.SignatureValidationResult;
import lv.galrolia.validation.ValidationResult;
import lv.galrolia.validation.ValidationType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class ValidationResultConverter {

	private static final Logger logger = LogManager.getLogger(ValidationResultConverter.class);
	
	static ValidationResult convert(EDOCValidatorResult source) {
		ValidationType type = toValidationType(source.type);
		// Type 20 produces a `SignatureValidationResult`, type 311 a
		// `CertificateValidationResult`, and any other type a plain result of the mapped type.
		// Each result is stamped with the time of conversion.
		ValidationResult result = source.type == 20 ? new SignatureValidationResult(source.id, source.description, new Date())
				: source.type == 311 ? new CertificateValidationResult(source.id, source.description, new Date())
				: new ValidationResult(type, source.id, source.description, new Date());
		// Every type 20 result gets an extra child of type `SIGNATURE_TYPE`, already marked
		// passed, whose description is the `EDOC_V1` value.
		if (source.type == 20) {
			ValidationResult signatureTypeResult = result.addResult(ValidationType.SIGNATURE_TYPE);
			signatureTypeResult.setDescription(String.valueOf(lv.galrolia.validation.SignatureType.EDOC_V1));
			signatureTypeResult.checkPassed();
		}
		// The status is read from the critical result, but the reasons are read from the source
		// itself. The first call with null records the outcome even when there are no reasons.
		EDOCValidatorResult criticalResult = source.getCriticalResult();
		int status = criticalResult.getCheckStatus();
		String[] reasons;
		if (status == EDOCValidatorResult.STATUS_NOT_CHECKED) {
			result.checkNotChecked(null);
			reasons = source.getReasons();
			if (reasons != null) {
				for (String reason : reasons) {
					result.checkNotChecked(reason);
				}
			}
		} else if (status == EDOCValidatorResult.STATUS_FAILED) {
			result.checkFailed(null);
			reasons = source.getReasons();
			if (reasons != null) {
				for (String reason : reasons) {
					result.checkFailed(reason);
				}
			}
		} else
			result.checkPassed();
		// Children are added after this node's own outcome has been set.
		EDOCValidatorResult[] children = source.getResults();
		if (children != null)
			for (EDOCValidatorResult child : children)
				result.addResult(convert(child));
		return result;
	}

	/**
	 * Any code not listed, for example 99, falls back to `STRUCTURE`, the same as 11.
	 */
	private static ValidationType toValidationType(int type) {
		switch (type) {
			case 0:
				return ValidationType.ROOT;
			case 11:
			case 12:
			case 111:
			case 112:
			case 121:
			case 122:
			case 123:
				return ValidationType.STRUCTURE;
			case 20:
			case 21:
			case 22:
			case 312:
			case 313:
				return ValidationType.SIGNATURE;
			case 23:
				return ValidationType.SIGNATURE_VALUE;
			case 33:
			case 331:
			case 332:
			case 333:
			case 334:
			case 335:
			case 336:
			case 337:
			case 338:
			case 339:
			case 3310:
			case 3311:
				return ValidationType.SIGNATURE_SIGNING_CERTIFICATE_CHAIN;
			case 231:
				return ValidationType.SIGNATURE_EDOC_DATA_OBJECT_REFERENCES;
			case 311:
				return ValidationType.SIGNATURE_SIGNING_CERTIFICATE;
			case 321:
			case 322:
			case 323:
				return ValidationType.SIGNATURE_TIMESTAMP;
			default:
				return ValidationType.STRUCTURE;
		}
	}
	
}
