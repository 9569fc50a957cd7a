package lv.galrolia.validation;

/**
 * Format of a signature.
 */
public enum SignatureType {
    /** eDoc 1.x signature */
    EDOC_V1,
    /** eDoc 2.0 (ASiC-E / XAdES) signature */
    EDOC_V2,
    /** PDF signature with sub-filter adbe.pkcs7.detached */
    PDF_ADBE_PKCS7_DETACHED,
    /** PDF signature with sub-filter ETSI.CAdES.detached */
    PDF_ETSI_CADES_DETACHED,
    /** Format not recognised */
    UNKNOWN_TYPE
}
