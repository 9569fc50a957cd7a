package lv.pasts.eme.util;

import java.math.BigInteger;

/**
 * Hexadecimal text helpers.
 * <p>
 * {@link #hex(byte[])} gives lowercase digits with no separators. Configuration keys
 * ({@code ocsp.responder.url.<hex>}, {@code tsp.responder.url.<hex>}) and thumbprint values
 * ({@code cert.accredited.root*}) are written in that form, so it must not change.
 * </p>
 */
public final class StringUtilities {

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private StringUtilities() {
    }

    /**
     * Lowercase hex of the bytes, two digits per byte, no separators.
     *
     * @param data the bytes; may be null (for example a certificate without a key identifier)
     * @return the hex text, or null for null
     */
    public static String hex(byte[] data) {
        if (data == null) {
            return null;
        }
        char[] chars = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            chars[2 * i] = HEX_DIGITS[(data[i] >> 4) & 0x0f];
            chars[2 * i + 1] = HEX_DIGITS[data[i] & 0x0f];
        }
        return new String(chars);
    }

    /**
     * Lowercase hex of a number, such as a certificate serial number, without leading zeros.
     *
     * @param number the number; may be null
     * @return the hex text, or null for null
     */
    public static String hex(BigInteger number) {
        if (number == null) {
            return null;
        }
        return number.toString(16);
    }

    /**
     * Lowercase hex of the bytes for display, the byte pairs separated by one blank
     * ({@code "0a 1b 2c"}).
     *
     * @param data the bytes; may be null
     * @return the hex text, or null for null
     */
    public static String hexSplitted(byte[] data) {
        if (data == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(data.length * 3);
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(HEX_DIGITS[(data[i] >> 4) & 0x0f]);
            sb.append(HEX_DIGITS[data[i] & 0x0f]);
        }
        return sb.toString();
    }

    /**
     * Parses hex text into bytes. Upper and lower case digits are accepted, and white space
     * between the digits is skipped, so the output of {@link #hex(byte[])} and of
     * {@link #hexSplitted(byte[])} both parse back.
     *
     * @param text the hex text; may be null
     * @return the bytes, or null for null
     * @throws IllegalArgumentException if the text holds a non-hex character or an odd number of
     *             digits
     */
    public static byte[] hexToBytes(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder digits = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (!Character.isWhitespace(c)) {
                digits.append(c);
            }
        }
        if (digits.length() % 2 != 0) {
            throw new IllegalArgumentException("Odd number of hex digits: " + text);
        }
        byte[] result = new byte[digits.length() / 2];
        for (int i = 0; i < result.length; i++) {
            int high = Character.digit(digits.charAt(2 * i), 16);
            int low = Character.digit(digits.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("Invalid hex text: " + text);
            }
            result[i] = (byte) ((high << 4) | low);
        }
        return result;
    }
}
