package lv.pasts.eme.cert;

import java.security.InvalidAlgorithmParameterException;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * PKIX parameters that also collect the messages of failed-over revocation checks. The
 * validator works on clones; the message list is shared with them (shallow clone), so the
 * checkers' messages reach the original object.
 */
class ValidationParams extends PKIXParameters {

    private final List<String> failoverMessages = new ArrayList<>();

    ValidationParams(Set<TrustAnchor> trustAnchors) throws InvalidAlgorithmParameterException {
        super(trustAnchors);
    }

    void addFailoverMessage(String message) {
        failoverMessages.add(message);
    }

    /**
     * @return the failover messages joined by " : ", or <code>null</code> when there are none
     */
    String getFailoverMessages() {
        return failoverMessages.isEmpty() ? null : String.join(" : ", failoverMessages);
    }
}
