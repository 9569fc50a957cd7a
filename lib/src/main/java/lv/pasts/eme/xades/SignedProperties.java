package lv.pasts.eme.xades;

import java.util.Date;

/**
 * The XAdES SignedProperties of an eDoc 1.x signature: their Id and the signing time.
 */
public class SignedProperties {

    private final String id;

    private final Date signingTime;

    SignedProperties(String id, Date signingTime) {
        this.id = id;
        this.signingTime = signingTime;
    }

    public String getId() {
        return id;
    }

    /**
     * @return the signing time the signer claims, or null when it is missing
     */
    public Date getSigningTime() {
        return signingTime == null ? null : new Date(signingTime.getTime());
    }
}
