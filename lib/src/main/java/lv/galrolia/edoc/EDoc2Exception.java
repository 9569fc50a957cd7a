package lv.galrolia.edoc;

/**
 * The checked exception of the eDoc 2.0 API. Reason codes:
 * <ul>
 * <li>-1 illegal argument or state</li>
 * <li>11 I/O, create or write failure</li>
 * <li>12 the output file cannot be opened</li>
 * <li>21 unsupported format version</li>
 * <li>22 invalid structure or parse error</li>
 * </ul>
 */
public class EDoc2Exception extends Exception {

    private static final long serialVersionUID = 1L;

    private final int reason;

    public EDoc2Exception(String message, int reason) {
        super(message);
        this.reason = reason;
    }

    public EDoc2Exception(String message, Throwable cause, int reason) {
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
     * Turns an exception into an EDoc2Exception. An EDoc2Exception is returned unchanged, so the
     * reason set where it was thrown is kept; any other exception becomes the cause of a new one
     * with its message and the given reason.
     */
    public static EDoc2Exception wrap(Exception e, int reason) {
        if (e instanceof EDoc2Exception) {
            return (EDoc2Exception) e;
        }
        return new EDoc2Exception(e.getMessage(), e, reason);
    }
}
