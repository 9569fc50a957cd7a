package lv.galrolia.validation;

/**
 * Qualification of the authority that issued a signature time-stamp.
 */
public enum TimestampQualification {
    /** Qualified time-stamping authority (QTST service on a trusted list) */
    QTSA,
    /** Time-stamping authority without a qualified service */
    TSA,
    /** Not resolved: no time-stamp, not a TSA certificate, or a check failed */
    UNKNOWN
}
