/*
 * Holds the outcome of classifying revision changes: a status, an optional reason and an immutable
 * set of change types. fromChanges derives status and reason from the set through statusFor and
 * significantChanges, while critical and warning let callers set both directly and none builds the
 * empty result. A change type counts against the document only when it is neither in
 * ALLOWED_CHANGES nor excused by a signature or document timestamp in the same set.
 */
package lv.galrolia.pdf.revision;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Classification of incremental updates using the known-change allow-list.
 */
public final class RevisionResult {

    /**
     * CRITICAL is never produced by statusFor; only critical() yields it.
     */
    public enum RevisionStatus {
        NONE,       // no changes at all
        ALLOWED,    // only recognized changes
        WARNING,    // unrecognized changes
        CRITICAL
    }

    public enum ChangeType {
        DSS, EXTENSIONS, SIGNATURE, DOCUMENT_TIMESTAMP, COMMENT, METADATA, DOCUMENT_INFO, CATALOG,
        OUTPUT_INTENTS, SIG_FLAGS, FORM_RESOURCES, FORM_DEFAULTS, FORM_APPEARANCE, PAGE, STRUCTURE_TREE
    }

    /** Changes that are always considered known-good. */
    static final Set<ChangeType> ALLOWED_CHANGES = Collections.unmodifiableSet(EnumSet.of(ChangeType.DSS,
            ChangeType.EXTENSIONS, ChangeType.DOCUMENT_TIMESTAMP, ChangeType.SIGNATURE, ChangeType.COMMENT,
            ChangeType.METADATA, ChangeType.DOCUMENT_INFO, ChangeType.CATALOG, ChangeType.OUTPUT_INTENTS,
            ChangeType.STRUCTURE_TREE, ChangeType.SIG_FLAGS));

    private final RevisionStatus status;
    private final String reason;
    private final Set<ChangeType> changes;

    private RevisionResult(RevisionStatus status, String reason, Set<ChangeType> changes) {
        this.status = status;
        this.reason = reason;
        // The empty case is handled separately because EnumSet.copyOf throws
        // IllegalArgumentException on an empty collection that is not an EnumSet; copying also
        // keeps later edits to the caller's set from reaching this result.
        this.changes = Collections.unmodifiableSet(changes.isEmpty()
                ? EnumSet.noneOf(ChangeType.class) : EnumSet.copyOf(changes));
    }

    public static RevisionResult none() {
        return new RevisionResult(RevisionStatus.NONE, null, EnumSet.noneOf(ChangeType.class));
    }

    static RevisionResult fromChanges(Set<ChangeType> changes) {
        RevisionStatus status = statusFor(changes);
        // Only WARNING gets a reason here, so NONE and ALLOWED results carry null.
        String reason = status == RevisionStatus.WARNING
                ? "Changes after signing: " + significantChanges(changes) : null;
        return new RevisionResult(status, reason, changes);
    }

    static RevisionResult critical(String reason, Set<ChangeType> changes) {
        return new RevisionResult(RevisionStatus.CRITICAL, reason, changes);
    }

    static RevisionResult warning(String reason, Set<ChangeType> changes) {
        return new RevisionResult(RevisionStatus.WARNING, reason, changes);
    }

    /**
     * For example, {} gives NONE, {SIGNATURE, FORM_RESOURCES} gives ALLOWED, and {COMMENT, PAGE}
     * gives WARNING because PAGE is left over.
     */
    static RevisionStatus statusFor(Set<ChangeType> changes) {
        if (changes.isEmpty()) {
            return RevisionStatus.NONE;
        }
        return significantChanges(changes).isEmpty() ? RevisionStatus.ALLOWED : RevisionStatus.WARNING;
    }

    /**
     * Changes that are not explained by known-good changes.
     * Form resource changes are ignored when a signature or document timestamp change is present,
     * form default changes are ignored when a signature change is present.
     */
    static Set<ChangeType> significantChanges(Set<ChangeType> changes) {
        Set<ChangeType> rest = changes.isEmpty() ? EnumSet.noneOf(ChangeType.class) : EnumSet.copyOf(changes);
        // A document timestamp excuses form resources but not form defaults, so
        // {DOCUMENT_TIMESTAMP, FORM_DEFAULTS} still leaves FORM_DEFAULTS.
        if (rest.contains(ChangeType.SIGNATURE) || rest.contains(ChangeType.DOCUMENT_TIMESTAMP)) {
            rest.remove(ChangeType.FORM_RESOURCES);
        }
        if (rest.contains(ChangeType.SIGNATURE)) {
            rest.remove(ChangeType.FORM_DEFAULTS);
        }
        // drop known-good changes, only the unrecognized ones remain
        rest.removeAll(ALLOWED_CHANGES);
        // PAGE and FORM_APPEARANCE are never excused, so they always remain when present.
        return rest;
    }

    public RevisionStatus getStatus() {
        return status;
    }

    public String getReason() {
        return reason;
    }

    public Set<ChangeType> getChanges() {
        return changes;
    }

    @Override
    public String toString() {
        // For {SIGNATURE, PAGE} built by fromChanges this gives "WARNING: Changes after signing:
        // [PAGE] [SIGNATURE, PAGE]", since EnumSet iterates in declaration order.
        return status + (reason != null ? ": " + reason : "") + " " + changes;
    }

}
