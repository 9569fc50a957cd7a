package lv.galrolia.tsl;

/**
 * A trust service provider (TSP) of a trusted list: the operator of one or more
 * {@link TrustedListService}s.
 */
public class TrustServiceProvider {

    private final TrustedList trustedList;

    TrustServiceProvider(TrustedList trustedList) {
        this.trustedList = trustedList;
    }

    /**
     * @return the trusted list that lists this provider
     */
    public TrustedList getTrustedList() {
        return trustedList;
    }
}
