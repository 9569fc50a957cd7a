package lv.eme.pkcs11;

/**
 * Cryptographic token error. The code tells which operation failed (e.g. 42 login, 62 signing);
 * the message keeps the text of the cause, such as a PKCS#11 CKR_* name.
 */
public class CryptoTokenException extends Exception {

    private static final long serialVersionUID = 1L;

    /** Error code */
    private final int code;

    /** Label of the token, may be null */
    private final String tokenLabel;

    /**
     * Creates new CryptoTokenException
     * @param message Message
     * @param code Error code
     * @param tokenLabel Token label, may be null
     */
    public CryptoTokenException(String message, int code, String tokenLabel) {
        this(message, code, tokenLabel, null);
    }

    /**
     * Creates new CryptoTokenException
     * @param message Message
     * @param code Error code
     */
    public CryptoTokenException(String message, int code) {
        this(message, code, null, null);
    }

    private CryptoTokenException(String message, int code, String tokenLabel, Throwable cause) {
        super(message, cause);
        this.code = code;
        this.tokenLabel = tokenLabel;
    }

    /**
     * Wraps an exception, also a CryptoTokenException, keeping its message
     * @param exc Cause
     * @param code Error code
     * @param tokenLabel Token label, may be null
     * @return New exception with exc as cause
     */
    public static CryptoTokenException fromException(Throwable exc, int code, String tokenLabel) {
        final String message = exc.getMessage() != null ? exc.getMessage() : exc.toString();
        return new CryptoTokenException(message, code, tokenLabel, exc);
    }

    /**
     * @see java.lang.Throwable#toString()
     */
    @Override
    public String toString() {
        return super.toString() + " (code " + code + (tokenLabel != null ? ", token " + tokenLabel : "") + ")";
    }
}
