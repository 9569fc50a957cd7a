package lv.galrolia.validation;

/**
 * Signature level as the library sees it, whatever the format. For XAdES, B and T count as
 * basic, LT as qualified and LTA as archived.
 */
public enum SignatureProfile {
    /** Signature without long-term validation data */
    BASIC_SIGNATURE,
    /** Time-stamped signature with long-term validation data */
    QUALIFIED_SIGNATURE,
    /** Qualified signature with an archive time-stamp */
    ARCHIVED_SIGNATURE,
    /** Signature of a proprietary (non-ETSI) format, such as adbe.pkcs7.detached */
    PROPRIETARY_SIGNATURE,
    /** Profile could not be resolved */
    UNKNOWN_SIGNATURE
}
