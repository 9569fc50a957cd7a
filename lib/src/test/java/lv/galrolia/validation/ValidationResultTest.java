/*
 * Checks how ValidationResult nodes combine statuses. On one node a later call never weakens an
 * earlier status: FAILED outranks NOT_CHECKED, which outranks PASSED, while reasons from every
 * call collect in order. A container reports the worst status in its subtree, and each child keeps
 * its own status.
 */
package lv.galrolia.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class ValidationResultTest {

    @Test
    void statusOfOneNodeOnlyGetsStronger() {
        ValidationResult failed = new ValidationResult(ValidationType.SIGNATURE_SIGNING_CERTIFICATE_CHAIN);
        // A new node has no status at all, not PASSED.
        assertNull(failed.getStatus());
        failed.checkFailed("Certificate is not trusted");
        failed.checkPassed();
        failed.checkNotChecked("later");
        assertEquals(ValidationStatus.FAILED, failed.getStatus());
        // The reason given to checkNotChecked is kept even though the status stays FAILED.
        assertEquals(Arrays.asList("Certificate is not trusted", "later"), failed.getReasons());

        ValidationResult notChecked = new ValidationResult(ValidationType.SIGNATURE_METHOD);
        // A null reason sets the status but adds nothing to the list.
        notChecked.checkNotChecked(null);
        notChecked.checkPassed();
        assertEquals(ValidationStatus.NOT_CHECKED, notChecked.getStatus());
        assertEquals(Collections.emptyList(), notChecked.getReasons());

        // checkFailed(null) records the status with no reason.
        ValidationResult noReason = new ValidationResult(ValidationType.SIGNATURE);
        noReason.checkFailed(null);
        assertEquals(ValidationStatus.FAILED, noReason.getStatus());
        assertEquals(Collections.emptyList(), noReason.getReasons());
    }

    @Test
    void containerTakesTheWorstStatusOfItsSubtree() {
        ValidationResult root = new ValidationResult(ValidationType.ROOT);
        ValidationResult structure = root.addResult(ValidationType.STRUCTURE);
        structure.addResult(ValidationType.STRUCTURE_EDOC_DATA_OBJECT_COUNT).checkPassed();
        SignatureValidationResult signature = new SignatureValidationResult();
        root.addResult(signature);
        // The signature node has no status and no children yet, and it does not pull the root
        // down, so only statuses that are set count.
        assertEquals(ValidationStatus.PASSED, root.getStatus());

        signature.addResult(ValidationType.SIGNATURE_TIMESTAMP).checkNotChecked("Signature has no timestamp");
        assertEquals(ValidationStatus.NOT_CHECKED, root.getStatus());

        ValidationResult chain = signature.addResult(ValidationType.SIGNATURE_SIGNING_CERTIFICATE_CHAIN);
        chain.checkFailed("Certificate is not trusted");
        chain.checkPassed();
        // The failure outranks the sibling NOT_CHECKED timestamp and rises through signature to
        // root.
        assertEquals(ValidationStatus.FAILED, signature.getStatus());
        assertEquals(ValidationStatus.FAILED, root.getStatus());
        // A passing node beside the failure keeps its own status.
        assertEquals(ValidationStatus.PASSED, structure.getStatus());
    }
}
