package lv.pasts.eme.edoc;

import java.util.ArrayList;
import java.util.List;

/**
 * One node of the validation result tree of an {@link EDOC}. Its type code says what was checked:
 * 0 the document, 20 a signature, 21 its level and structure, 22 the template, 23 the signature
 * value, 231 a reference, 311-313 the signing certificate (path, OCSP, CRL), 321-323 the time
 * stamp and its certificate, 33 and 331-339 the embedded certificate and revocation values.
 * The check status is 1 passed (the start), 2 failed or 3 not checked; a warning keeps the
 * status and only records its text.
 */
public class EDOCValidatorResult {

    static final int STATUS_PASSED = 1;
    static final int STATUS_FAILED = 2;
    static final int STATUS_NOT_CHECKED = 3;

    /** What was checked (see the class description) */
    public int type;

    /** Identifier of the checked object (e.g. the signature ID), may be null */
    public String id;

    /** Description of the checked object (e.g. the signer, a reference URI), may be null */
    public String description;

    private int checkStatus = STATUS_PASSED;

    private final List<String> reasons = new ArrayList<String>();

    private List<EDOCValidatorResult> results;

    /**
     * An unattached result of type 0 that only collects children.
     */
    public EDOCValidatorResult() {
    }

    static EDOCValidatorResult create(int type, EDOCValidatorListener listener) {
        EDOCValidatorResult result = new EDOCValidatorResult();
        result.type = type;
        return result;
    }

    /**
     * Creates a child of the given type and attaches it.
     */
    EDOCValidatorResult createChild(int type, EDOCValidatorListener listener) {
        EDOCValidatorResult child = create(type, listener);
        addChild(child);
        return child;
    }

    void addChild(EDOCValidatorResult child) {
        if (results == null) {
            results = new ArrayList<EDOCValidatorResult>();
        }
        results.add(child);
    }

    /**
     * Attaches the children of the other result (not the other result itself).
     */
    void addChildren(EDOCValidatorResult other) {
        if (other.results != null) {
            for (EDOCValidatorResult child : other.results) {
                addChild(child);
            }
        }
    }

    /**
     * Records a failed check; a null reason records the status only.
     */
    void addError(String reason) {
        checkStatus = STATUS_FAILED;
        addReason(reason);
    }

    /**
     * Records the text of a warning; the status stays as it is.
     */
    void addWarning(String reason) {
        addReason(reason);
    }

    /**
     * Records a check that could not be made, unless a failure is recorded already.
     */
    void addNotChecked(String reason) {
        if (checkStatus != STATUS_FAILED) {
            checkStatus = STATUS_NOT_CHECKED;
        }
        addReason(reason);
    }

    private void addReason(String reason) {
        if (reason != null) {
            reasons.add(reason);
        }
    }

    /**
     * @return the status of this node alone: 1 passed, 2 failed, 3 not checked
     */
    public int getCheckStatus() {
        return checkStatus;
    }

    /**
     * @return the errors and warnings recorded on this node, never null
     */
    public String[] getReasons() {
        return reasons.toArray(new String[0]);
    }

    /**
     * @return the children, or null when there are none
     */
    public EDOCValidatorResult[] getResults() {
        return results == null ? null : results.toArray(new EDOCValidatorResult[0]);
    }

    /**
     * @return the first node, depth first with this node first, that has the worst status of the
     *         subtree (failed before not checked before passed); this node when all passed
     */
    public EDOCValidatorResult getCriticalResult() {
        EDOCValidatorResult critical = this;
        if (results != null) {
            for (EDOCValidatorResult child : results) {
                EDOCValidatorResult childCritical = child.getCriticalResult();
                if (rank(childCritical.checkStatus) > rank(critical.checkStatus)) {
                    critical = childCritical;
                }
            }
        }
        return critical;
    }

    private static int rank(int status) {
        switch (status) {
            case STATUS_FAILED:
                return 2;
            case STATUS_NOT_CHECKED:
                return 1;
            default:
                return 0;
        }
    }
}
