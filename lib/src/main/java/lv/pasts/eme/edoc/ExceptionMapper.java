package lv.pasts.eme.edoc;

import lv.galrolia.edoc.EDoc2Exception;
import lv.pasts.eme.tsp.TSPException;

/**
 * Turns the exceptions of the libraries under the EDOC API into EDOCExceptions, keeping the cause.
 */
final class ExceptionMapper {

    private ExceptionMapper() {
    }

    /**
     * An EDOCException is returned as it is. EDoc2Exception reasons: 11 and 12 (write or I/O)
     * give 2, 21 (unsupported format) 13, 22 (invalid structure) 10; a time-stamp request the
     * authority rejected (TSPException 33) gives 20; anything else -1.
     */
    static EDOCException toEDOCException(Exception exc) {
        if (exc instanceof EDOCException) {
            return (EDOCException) exc;
        }
        int reason = -1;
        if (exc instanceof EDoc2Exception) {
            switch (((EDoc2Exception) exc).getReason()) {
                case 11:
                case 12:
                    reason = 2;
                    break;
                case 21:
                    reason = 13;
                    break;
                case 22:
                    reason = 10;
                    break;
                default:
                    reason = -1;
            }
        } else if (exc instanceof TSPException && ((TSPException) exc).getReason() == 33) {
            reason = 20;
        }
        return new EDOCException(exc.getMessage(), exc, reason);
    }
}
