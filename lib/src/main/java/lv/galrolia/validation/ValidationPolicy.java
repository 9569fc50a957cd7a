package lv.galrolia.validation;

/**
 * How far a signature is validated. With {@link SignatureProfile#BASIC_SIGNATURE} the validation
 * stops after the signing certificate and its chain, and the signing certificate's CRL is checked
 * too; any other profile also validates the signature time-stamp.
 */
public class ValidationPolicy {

    private final SignatureProfile signatureProfile;

    /**
     * @param signatureProfile profile to validate up to
     */
    public ValidationPolicy(SignatureProfile signatureProfile) {
        this.signatureProfile = signatureProfile;
    }

    public SignatureProfile getSignatureProfile() {
        return signatureProfile;
    }
}
