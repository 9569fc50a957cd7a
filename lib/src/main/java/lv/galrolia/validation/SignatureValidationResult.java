package lv.galrolia.validation;

import java.util.Date;

/**
 * Result of validating one signature (type SIGNATURE). Its status is the strongest status of its
 * checks.
 */
public class SignatureValidationResult extends ValidationResult {

    private String signatureId;
    /** Stays UNKNOWN when the signature has no time-stamp or its TSA certificate is not resolved. */
    private TimestampQualification timestampQualification = TimestampQualification.UNKNOWN;

    public SignatureValidationResult() {
        // The validation date is the moment of construction.
        this(null, null, new Date());
    }

    /**
     * @param id             signature identifier, also kept as the signature ID
     * @param description    description, may be null
     * @param validationDate time of validation
     */
    public SignatureValidationResult(String id, String description, Date validationDate) {
        super(ValidationType.SIGNATURE, id, description, validationDate);
        this.signatureId = id;
    }

    public void setSignatureId(String signatureId) {
        this.signatureId = signatureId;
    }

    public void setTimestampQualification(TimestampQualification timestampQualification) {
        this.timestampQualification = timestampQualification;
    }
}
