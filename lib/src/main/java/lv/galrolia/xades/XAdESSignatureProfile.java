package lv.galrolia.xades;

/**
 * XAdES baseline levels (ETSI EN 319 132-1), as read from the unsigned signature properties.
 */
public enum XAdESSignatureProfile {
    /** Signed properties only */
    BASELINE_B,
    /** B with a signature time-stamp */
    BASELINE_T,
    /** T with certificate values and revocation values */
    BASELINE_LT,
    /** LT with an archive time-stamp */
    BASELINE_LTA
}
