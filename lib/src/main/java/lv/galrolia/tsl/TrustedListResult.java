package lv.galrolia.tsl;

/**
 * The outcome of loading one territory's trusted list, as kept by {@link TrustedListManager}.
 */
public class TrustedListResult {

    private final TrustedList trustedList;

    TrustedListResult(TrustedList trustedList) {
        this.trustedList = trustedList;
    }

    /**
     * @return the territory's trusted list, reached through its LOTL
     */
    public TrustedList getTrustedList() {
        return trustedList;
    }
}
