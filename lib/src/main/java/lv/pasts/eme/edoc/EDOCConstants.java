package lv.pasts.eme.edoc;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * Formats shared by the eDoc 1.x classes.
 */
final class EDOCConstants {

    /** Date and time in validation messages */
    static final DateFormat TIMESTAMP = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");

    private EDOCConstants() {
    }
}
