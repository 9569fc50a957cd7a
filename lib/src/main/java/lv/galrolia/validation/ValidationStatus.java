package lv.galrolia.validation;

/**
 * Outcome of a single check. A result that no check has touched yet has no status (null).
 * Precedence, strongest first: FAILED, NOT_CHECKED, PASSED.
 */
public enum ValidationStatus {
    /** The check passed */
    PASSED,
    /** The check could not be made or was inconclusive */
    NOT_CHECKED,
    /** The check failed */
    FAILED
}
