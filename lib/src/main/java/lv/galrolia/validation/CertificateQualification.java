package lv.galrolia.validation;

/**
 * Nine values: QSCD-qualified, qualified and non-qualified, each for eSig, eSeal or unknown type.
 */
public enum CertificateQualification {
	/** Qualified certificate for electronic signature with QSCD */
	QC_QSCD_ESIG("QC for eSig with QSCD"),
	/** Qualified certificate for electronic seal with QSCD */
	QC_QSCD_ESEAL("QC for eSeal with QSCD"),
	/** Qualified certificate with QSCD */
	QC_QSCD_UNKNOWN("QC for unknown type with QSCD"),
	/** Qualified certificate for electronic signature */
	QC_ESIG("QC for eSig"),
	/** Qualified certificate for electronic seal */
	QC_ESEAL("QC for eSeal"),
	/** Unknown qualified certificate */
	QC_UNKNOWN("QC for unknown type"),
	/** Non-qualified certificate for electronic signature */
	ESIG("Cert for eSig"),
	/** Non-qualified certificate for electronic seal */
	ESEAL("Cert for eSeal"),
	/** Non-qualified certificate for unknown type */
	UNKNOWN("Cert for unknown type");
	
	private final String description;
	
	private CertificateQualification(String description) {
		this.description = description;
	}
}
