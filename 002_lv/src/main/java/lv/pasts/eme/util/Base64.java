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
     * Decodes Base64 text. White space anywhere in the text (line breaks of a wrapped text, blanks)
     * is skipped; any other character outside the alphabet is an error.
     *
     * @param text the Base64 text
     * @return the decoded bytes
     * @throws IllegalArgumentException if the text is not valid Base64
     */
    public static byte[] decode(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (!Character.isWhitespace(c)) {
                sb.append(c);
            }
        }
        return java.util.Base64.getDecoder().decode(sb.toString());
    }
}
