package lv.pasts.eme.tsp;

/**
 * Time-stamp failure with a reason code: 21 unparsable response, 22 response does not match the
 * request, 31 general, 32 HTTP 403 from the responder, 33 request rejected (PKIStatus 2).
 */
public class TSPException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int reason;

    public TSPException(String message, int reason) {
        super(message);
        this.reason = reason;
    }

    public TSPException(String message, Throwable cause, int reason) {
        super(message, cause);
        this.reason = reason;
    }

    public int getReason() {
        return reason;
    }
}
