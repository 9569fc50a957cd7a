package lv.galrolia.pdf;

/**
 * The checked exception of the PDF API. Reason codes: -1 general, 11 I/O or write failure,
 * 12 the output file cannot be opened, 21 the PDF cannot be loaded, 23 encrypted PDF.
 */
public class PdfException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int reason;

    public PdfException(String message, int reason) {
        super(message);
        this.reason = reason;
    }

    public PdfException(String message, Throwable cause, int reason) {
        super(message, cause);
        this.reason = reason;
    }

    /**
     * Turns a throwable into a PdfException. A PdfException is returned unchanged, so the reason
     * set where it was thrown is kept; anything else becomes the cause of a new one with its
     * message and the given reason.
     */
    public static PdfException wrap(Throwable e, int reason) {
        if (e instanceof PdfException) {
            return (PdfException) e;
        }
        return new PdfException(e.getMessage(), e, reason);
    }

    /**
     * The same as {@link #wrap(Throwable, int)} with reason -1.
     */
    public static PdfException wrap(Throwable e) {
        return wrap(e, -1);
    }
}
