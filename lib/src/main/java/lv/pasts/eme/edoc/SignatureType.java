package lv.pasts.eme.edoc;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A kind of signature a document's template offers: its name ("" for the simple type), the
 * levels it allows and its properties, and the level chosen for one signature. Levels:
 * 1 basic (XAdES-BES), 2 time-stamped (XAdES-T), 3 verified (time stamp plus the certificate and
 * revocation values). The level is written into the signature as "basic", "timestamped" or
 * "verified".
 */
public class SignatureType {

    static final int LEVEL_BASIC = 1;
    static final int LEVEL_TIMESTAMPED = 2;
    static final int LEVEL_VERIFIED = 3;

    private static final String[] LEVEL_NAMES = {"basic", "timestamped", "verified"};

    private final String name;

    private int signatureLevel;

    /** Read from a signature: its level is taken as written, allowed or not */
    private boolean parsed;

    private boolean basicSigAllowed = true;
    private boolean timestampedSigAllowed = true;
    private boolean verifiedSigAllowed = true;

    /** The template of the document this type belongs to, may be null */
    EDOCTemplate template;

    /** Property values by name, in order; empty when the type has none */
    final Map<String, String> properties = new LinkedHashMap<String, String>();

    public SignatureType(String name) {
        this.name = name == null ? "" : name;
    }

    public String getName() {
        return name;
    }

    /**
     * @return true for the simple (unnamed) type
     */
    public boolean isSimpleSignatureType() {
        return name.isEmpty();
    }

    void markParsed(boolean parsed) {
        this.parsed = parsed;
    }

    /**
     * @return 1, 2 or 3, or 0 while no level is chosen
     */
    public int getSignatureLevel() {
        return signatureLevel;
    }

    /**
     * @throws EDOCException reason 4 if the level is not 1-3 or the type does not allow it
     */
    public void setSignatureLevel(int signatureLevel) throws EDOCException {
        if (signatureLevel < LEVEL_BASIC || signatureLevel > LEVEL_VERIFIED) {
            throw new EDOCException("Invalid signature level: " + signatureLevel, 4);
        }
        if (!parsed && !isLevelAllowed(signatureLevel)) {
            throw new EDOCException("Signature level " + signatureLevel + " is not allowed for signature type '"
                    + name + "'", 4);
        }
        this.signatureLevel = signatureLevel;
    }

    /**
     * @return the level as written in a signature, or null while no level is chosen
     */
    public String getLevel() {
        return signatureLevel == 0 ? null : LEVEL_NAMES[signatureLevel - 1];
    }

    /**
     * @throws EDOCException reason 10 for an unknown level name
     */
    static int parseLevel(String level) throws EDOCException {
        for (int i = 0; i < LEVEL_NAMES.length; i++) {
            if (LEVEL_NAMES[i].equals(level)) {
                return i + 1;
            }
        }
        throw new EDOCException("Invalid signature level: '" + level + "'", 10);
    }

    public boolean isBasicSigAllowed() {
        return basicSigAllowed;
    }

    public void setBasicSigAllowed(boolean basicSigAllowed) {
        this.basicSigAllowed = basicSigAllowed;
    }

    public boolean isTimestampedSigAllowed() {
        return timestampedSigAllowed;
    }

    public void setTimestampedSigAllowed(boolean timestampedSigAllowed) {
        this.timestampedSigAllowed = timestampedSigAllowed;
    }

    public boolean isVerifiedSigAllowed() {
        return verifiedSigAllowed;
    }

    public void setVerifiedSigAllowed(boolean verifiedSigAllowed) {
        this.verifiedSigAllowed = verifiedSigAllowed;
    }

    private boolean isLevelAllowed(int level) {
        switch (level) {
            case LEVEL_BASIC:
                return basicSigAllowed;
            case LEVEL_TIMESTAMPED:
                return timestampedSigAllowed;
            case LEVEL_VERIFIED:
                return verifiedSigAllowed;
            default:
                return false;
        }
    }

    void setTemplate(EDOCTemplate template) {
        this.template = template;
    }

    /**
     * @return the properties, or null when the type has none
     */
    public EDOCProperties getProperties() {
        if (properties.isEmpty()) {
            return null;
        }
        PropertySet set = new PropertySet(0);
        set.properties.putAll(properties);
        return set;
    }

    /**
     * Checks a type read from a signature (after its allowed levels were copied from the
     * template).
     *
     * @throws EDOCException reason 10 if the template does not allow the signature's level
     */
    void initialize() throws EDOCException {
        if (!isLevelAllowed(signatureLevel)) {
            throw new EDOCException("Signature level '" + getLevel() + "' is not allowed for signature type '"
                    + name + "'", 10);
        }
    }

    /**
     * Checks the type before a signature of it is made.
     *
     * @throws EDOCException reason 4 if no level is chosen or the level is not allowed
     */
    void prepareForSignature() throws EDOCException {
        if (!isLevelAllowed(signatureLevel)) {
            throw new EDOCException(signatureLevel == 0 ? "Signature level is not set"
                    : "Signature level " + signatureLevel + " is not allowed for signature type '" + name + "'", 4);
        }
    }
}
