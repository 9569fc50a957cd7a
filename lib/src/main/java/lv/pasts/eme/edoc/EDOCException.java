package lv.pasts.eme.edoc;

/**
 * The checked exception of the eDoc 1.x (EDOC) API. It carries a reason code that callers turn
 * into an error name (the KAVIS batch signer writes it to its status XML):
 * <ul>
 * <li>-1 unknown</li>
 * <li>1 file read, 2 file write, 3 file delete</li>
 * <li>4 illegal argument</li>
 * <li>10 invalid structure, 11 signatures exist, 12 bad template, 13 bad format</li>
 * <li>20 time-stamp request rejected</li>
 * <li>32 signature value does not verify, 33 time-stamp certificate not trusted for the document</li>
 * </ul>
 */
public class EDOCException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int reason;

    public EDOCException(String message, int reason) {
        super(message);
        this.reason = reason;
    }

    public EDOCException(String message, Throwable cause, int reason) {
        super(message, cause);
        this.reason = reason;
    }

    /**
     * @return the reason code (see the class description)
     */
    public int getReason() {
        return reason;
    }

    /**
     * Turns an exception into an EDOCException. An EDOCException is returned unchanged, so a
     * specific reason set deeper down is kept; any other exception becomes the cause of a new one
     * with its message and the given reason.
     */
    public static EDOCException wrap(Exception e, int reason) {
        if (e instanceof EDOCException) {
            return (EDOCException) e;
        }
        return new EDOCException(e.getMessage(), e, reason);
    }

    /**
     * Turns an exception into an EDOCException. An EDOCException is returned unchanged, so a
     * specific reason set deeper down is kept; any other exception becomes the cause of a new one
     * with the given message and reason.
     */
    public static EDOCException wrap(Exception e, String message, int reason) {
        if (e instanceof EDOCException) {
            return (EDOCException) e;
        }
        return new EDOCException(message, e, reason);
    }

    /**
     * The same as {@link #wrap(Exception, String, int)}.
     */
    public static EDOCException create(Exception e, String message, int reason) {
        return wrap(e, message, reason);
    }
}
