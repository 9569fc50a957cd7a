package lv.galrolia.pdf;

/**
 * PAdES baseline levels (ETSI EN 319 142-1) a PDF signature reaches.
 */
enum EtsiProfile {
    NOT_CONFORMANT, BASELINE_B, BASELINE_T, BASELINE_LT, BASELINE_LTA
}
