package lv.galrolia.validation;

/**
 * A document or container whose signatures can be validated. Validation never throws: every
 * failure is recorded in the returned result tree.
 */
public interface Validatable {

    /**
     * Same as {@code validate(null)}.
     *
     * @return the ROOT result
     */
    ValidationResult validate();

    /**
     * @param policy validation policy; null validates fully
     * @return the ROOT result, holding the structure checks and one result per signature
     */
    ValidationResult validate(ValidationPolicy policy);
}
