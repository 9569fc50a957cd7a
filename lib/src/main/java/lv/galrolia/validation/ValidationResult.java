package lv.galrolia.validation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * One node of a validation result tree. A node's own status starts as null and only gets
 * stronger: FAILED beats NOT_CHECKED, which beats PASSED, so a later {@link #checkPassed()} never
 * clears an earlier failure. The status a caller sees is the strongest of the node's own status
 * and its children's, so a container node (ROOT, STRUCTURE, a signature) fails when any check
 * below it fails.
 */
public class ValidationResult {

    private final ValidationType type;
    private final String id;
    private String description;
    private final Date validationDate;
    private ValidationStatus status;
    private final List<String> reasons = new ArrayList<>();
    private final List<ValidationResult> results = new ArrayList<>();

    /**
     * @param type what the node reports on; the validation date is now
     */
    public ValidationResult(ValidationType type) {
        this(type, null, null, new Date());
    }

    /**
     * @param type           what the node reports on
     * @param id             identifier of the validated object, may be null
     * @param description    description of the validated object, may be null
     * @param validationDate time of validation
     */
    public ValidationResult(ValidationType type, String id, String description, Date validationDate) {
        this.type = type;
        this.id = id;
        this.description = description;
        this.validationDate = validationDate;
    }

    /**
     * Creates a child of the given type, with this node's validation date, and attaches it.
     *
     * @return the new child
     */
    public ValidationResult addResult(ValidationType type) {
        return addResult(new ValidationResult(type, null, null, validationDate));
    }

    /**
     * Attaches a child.
     *
     * @return the child
     */
    public ValidationResult addResult(ValidationResult result) {
        results.add(result);
        return result;
    }

    /**
     * Records a passed check, unless a failed or not-checked status is already recorded.
     */
    public void checkPassed() {
        if (status == null) {
            status = ValidationStatus.PASSED;
        }
    }

    /**
     * Records an inconclusive check, unless a failure is already recorded.
     *
     * @param reason why; null records the status only
     */
    public void checkNotChecked(String reason) {
        if (status != ValidationStatus.FAILED) {
            status = ValidationStatus.NOT_CHECKED;
        }
        addReason(reason);
    }

    /**
     * Records a failed check.
     *
     * @param reason why; null records the status only
     */
    public void checkFailed(String reason) {
        status = ValidationStatus.FAILED;
        addReason(reason);
    }

    private void addReason(String reason) {
        if (reason != null) {
            reasons.add(reason);
        }
    }

    /**
     * @return the strongest status of this node and its whole subtree, or null if no check
     *         recorded one
     */
    public ValidationStatus getStatus() {
        ValidationStatus worst = status;
        for (ValidationResult result : results) {
            worst = worst(worst, result.getStatus());
        }
        return worst;
    }

    private static ValidationStatus worst(ValidationStatus a, ValidationStatus b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        return (rank(b) > rank(a)) ? b : a;
    }

    private static int rank(ValidationStatus status) {
        switch (status) {
            case FAILED:
                return 2;
            case NOT_CHECKED:
                return 1;
            default:
                return 0;
        }
    }

    public ValidationType getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @return the reasons recorded on this node (not its children), in order
     */
    public List<String> getReasons() {
        return Collections.unmodifiableList(reasons);
    }

    /**
     * @return the children, in the order they were attached
     */
    public List<ValidationResult> getResults() {
        return Collections.unmodifiableList(results);
    }
}
