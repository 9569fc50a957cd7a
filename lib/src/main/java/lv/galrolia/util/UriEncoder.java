package lv.galrolia.util;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;

/**
 * Encodes paths as RFC 3986 URI references.
 */
public final class UriEncoder {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private UriEncoder() {
    }

    /**
     * Percent-encodes the UTF-8 bytes of a path, except the RFC 3986 unreserved characters
     * (ALPHA, DIGIT, '-', '.', '_', '~') and '/'.
     *
     * @param path path to encode, e.g. "dir/a b.txt"
     * @return the relative URI, e.g. "dir/a%20b.txt"
     * @throws URISyntaxException if the result is not a valid URI
     */
    public static URI encodeRfc3986(String path) throws URISyntaxException {
        return new URI(percentEncode(path, "-._~/"));
    }

    /**
     * Percent-encodes the UTF-8 bytes of a text except ASCII letters, digits and the given
     * characters. Hex digits are upper case.
     */
    static String percentEncode(String text, String keep) {
        StringBuilder sb = new StringBuilder();
        for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xff);
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || keep.indexOf(c) >= 0) {
                sb.append(c);
            } else {
                sb.append('%').append(HEX[(b >> 4) & 0xf]).append(HEX[b & 0xf]);
            }
        }
        return sb.toString();
    }
}
