/*
 * Holds the outcome of checking a document signing certificate. It is the base validation result
 * tagged as a signing-certificate check, plus the trusted list and CA/QC service found for the
 * issuing CA and the resolved qualification level. The setters are package-private, so only code
 * in this package fills these fields in.
 */
package lv.galrolia.validation;

import java.util.Date;

import lv.galrolia.tsl.LotlId;
import lv.galrolia.tsl.TrustedList;
import lv.galrolia.tsl.TrustedListService;

public class CertificateValidationResult extends ValidationResult {

	private TrustedList trustedList;
	private TrustedListService caQcTrustedListService;
	/**
	 * Starts as a non-qualified certificate of unknown type and keeps that value unless a check
	 * assigns another level.
	 */
	private CertificateQualification certificateQualification = CertificateQualification.UNKNOWN;

	/**
	 * Uses a null id and description, and the current time as the validation date.
	 */
	public CertificateValidationResult() {
			this(null, null, new Date());
	}

	public CertificateValidationResult(String id, String description, Date validationDate) {
		super(ValidationType.SIGNATURE_SIGNING_CERTIFICATE, id, description, validationDate);
	}

	public TrustedList getTrustedList() {
		return trustedList;
	}

	void setTrustedList(TrustedList trustedList) {
		this.trustedList = trustedList;
	}
	
	public String getTrustedListTerritory() {
		return (trustedList != null ? trustedList.getTerritory() : null);
	}

	public LotlId getLotlId() {
		return (trustedList != null ? trustedList.getLotl().getLotlId() : null);
	}

	public TrustedListService getCaQcTrustedListService() {
		return caQcTrustedListService;
	}

	void setCaQcTrustedListService(TrustedListService caQcTrustedListService) {
		this.caQcTrustedListService = caQcTrustedListService;
	}

	public CertificateQualification getCertificateQualification() {
		return certificateQualification;
	}

	void setCertificateQualification(CertificateQualification certificateQualification) {
		this.certificateQualification = certificateQualification;
	}
}
