package lv.pasts.eme.util;

/**
 * Base64 (RFC 4648, standard alphabet with padding) for the library's texts: signature values,
 * debug dumps and the embedded licence key. The work is handed on to {@link java.util.Base64}.
 */
public final class Base64 {

    private Base64() {
    }

    /**
     * Encodes bytes as one line of Base64 text, without line breaks.
     *
     * @param data the bytes; may be null
     * @return the Base64 text, or null for null
     */
    public static String encode(byte[] data) {
        if (data == null) {
            return null;
        }
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    /**
     * Decodes Base64 text. Line breaks, blanks and any other characters outside the alphabet are
     * skipped.
     *
     * @param text the Base64 text
     * @return the decoded bytes
     * @throws IllegalArgumentException if the text is not valid Base64
     */
    public static byte[] decode(String text) {
        return java.util.Base64.getMimeDecoder().decode(text);
    }
}
