package lv.galrolia.validation;

/**
 * What a node of a validation result tree reports on.
 */
public enum ValidationType {
    /** Whole document or container */
    ROOT,
    /** Structure of the document or container */
    STRUCTURE,
    /** Number of data objects in an eDoc container */
    STRUCTURE_EDOC_DATA_OBJECT_COUNT,
    /** Number of signatures */
    STRUCTURE_SIGNATURE_COUNT,
    /** Number of pages in a PDF document */
    STRUCTURE_PDF_PAGE_COUNT,
    /** One signature */
    SIGNATURE,
    /** Signature type (format) */
    SIGNATURE_TYPE,
    /** Signature profile (level) */
    SIGNATURE_PROFILE,
    /** Signature method algorithm */
    SIGNATURE_METHOD,
    /** Signature value */
    SIGNATURE_VALUE,
    /** References of an eDoc signature to its data objects */
    SIGNATURE_EDOC_DATA_OBJECT_REFERENCES,
    /** Signing certificate */
    SIGNATURE_SIGNING_CERTIFICATE,
    /** Certificate chain and revocation status of the signing certificate */
    SIGNATURE_SIGNING_CERTIFICATE_CHAIN,
    /** Signature time-stamp */
    SIGNATURE_TIMESTAMP,
    /** Certificate of the signature time-stamp */
    SIGNATURE_TIMESTAMP_CERTIFICATE,
    /** Signature and message imprint of the signature time-stamp */
    SIGNATURE_TIMESTAMP_SIGNATURE
}
