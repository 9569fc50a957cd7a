package lv.pasts.eme.util;

import java.math.BigInteger;
import java.util.HexFormat;

/**
 * Hexadecimal text helpers.
 * <p>
 * {@link #hex(byte[])} gives lowercase digits with no separators. Configuration keys
 * ({@code ocsp.responder.url.<hex>}, {@code tsp.responder.url.<hex>}) and thumbprint values
 * ({@code cert.accredited.root*}) are written in that form, so it must not change.
 * </p>
 */
public final class StringUtilities {

    private StringUtilities() {
    }

    /**
     * Lowercase hex of the bytes, two digits per byte, no separators.
     *
     * @param data the bytes; may be null (for example a certificate without a key identifier)
     * @return the hex text, or null for null
     */
    public static String hex(byte[] data) {
        return (data != null) ? HexFormat.of().formatHex(data) : null;
    }

    /**
     * Lowercase hex of a number, such as a certificate serial number, without leading zeros.
     *
     * @param number the number
     * @return the hex text
     */
    public static String hex(BigInteger number) {
        return number.toString(16);
    }

    /**
     * Lowercase hex of the bytes for display, the byte pairs separated by one blank
     * ({@code "0a 1b 2c"}).
     *
     * @param data the bytes
     * @return the hex text
     */
    public static String hexSplitted(byte[] data) {
        return HexFormat.ofDelimiter(" ").formatHex(data);
    }

    /**
     * Parses hex text (upper or lower case digits, no separators) into bytes.
     *
     * @param text the hex text; may be null
     * @return the bytes, or null for null
     * @throws IllegalArgumentException if the text holds a non-hex character or an odd number of
     *             digits
     */
    public static byte[] hexToBytes(String text) {
        return (text != null) ? HexFormat.of().parseHex(text) : null;
    }
}
