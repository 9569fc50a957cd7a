package lv.galrolia.pdf.revision;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * Low-level parsing of the PDF file structure (startxref and indirect object headers),
 * done by hand independently of the PDF parser.
 */
final class PdfTrailerParser {

    /** Upper size limit (64 MiB) of what may follow the signed revision. */
    static final long MAX_APPENDED_SIZE = 67108864L;
    /** The startxref/%%EOF must be in the end of the file. */
    static final int TAIL_SIZE = 4096;
    /** More than 18 digits do not form a realistic offset (and could overflow a long). */
    static final int MAX_DIGITS = 18;

    static final byte[] STARTXREF = asciiBytes("startxref");
    static final byte[] EOF_MARKER = asciiBytes("%%EOF");
    static final byte[] XREF_KEYWORD = asciiBytes("xref");
    static final byte[] OBJ_KEYWORD = asciiBytes("obj");

    private PdfTrailerParser() {
    }

    static byte[] asciiBytes(String value) {
        return value.getBytes(StandardCharsets.US_ASCII);
    }

    static boolean isWhitespace(byte b) {
        // PDF whitespace: NUL, tab, LF, FF, CR and space.
        return b == 0 || b == 9 || b == 10 || b == 12 || b == 13 || b == 32;
    }

    static boolean isDelimiter(byte b) {
        return b == '(' || b == ')' || b == '<' || b == '>' || b == '[' || b == ']'
                || b == '{' || b == '}' || b == '/' || b == '%';
    }

    static boolean isDigit(byte b) {
        return b >= '0' && b <= '9';
    }

    static boolean matchesAt(byte[] source, int offset, byte[] pattern) {
        // An out-of-range offset returns false instead of throwing, so callers may probe near the
        // end of the buffer.
        if (offset < 0 || offset + pattern.length > source.length) {
            return false;
        }
        for (int i = 0; i < pattern.length; i++) {
            if (source[offset + i] != pattern[i]) {
                return false;
            }
        }
        return true;
    }

    static int lastIndexOf(byte[] source, byte[] pattern) {
        for (int i = source.length - pattern.length; i >= 0; i--) {
            if (matchesAt(source, i, pattern)) {
                return i;
            }
        }
        return -1;
    }

    static int skipWhitespace(byte[] source, int position) {
        int p = position;
        while (p < source.length && isWhitespace(source[p])) {
            p++;
        }
        return p;
    }

    static byte[] readRange(RandomAccessFile file, long fileOffset, int maxLength) throws IOException {
        // Clamped to the bytes left in the file. An offset at or past the end gives an empty
        // array.
        int byteCount = (int) Math.max(0, Math.min(maxLength, file.length() - fileOffset));
        byte[] result = new byte[byteCount];
        file.seek(fileOffset);
        file.readFully(result);
        return result;
    }

    /** Header of an indirect object definition "num gen obj" (null if it is not a header).
     *  @return [0] is the object's number, [1] is the generation number. */
    static long[] parseObjectHeader(byte[] source, int startOffset) {
        long[] result = new long[2];
        int p = startOffset;
        for (int i = 0; i < 2; i++) {
            int numberStart = p;
            long value = 0;
            // Reading stops after 18 digits. A 19th digit then fails the whitespace check, so the
            // header is rejected. E.g. "12 0 obj" gives [12, 0].
            while (p < source.length && isDigit(source[p]) && p - numberStart < MAX_DIGITS) {
                value = value * 10 + (source[p] - '0');
                p++;
            }
            // Each number must be followed by whitespace inside the buffer; reaching the end of
            // the buffer means it is not a header.
            if (p == numberStart || p >= source.length || !isWhitespace(source[p])) {
                return null;
            }
            result[i] = value;
            p = skipWhitespace(source, p);
        }
        return matchesAt(source, p, OBJ_KEYWORD) ? result : null;
    }

    /**
     * Reads the latest startxref value from the end of the file.
     *
     * @throws IOException if startxref is not in the end of the file or is invalid
     */
    static long readStartXref(RandomAccessFile file) throws IOException {
        long length = file.length();
        // Reads the last min(4096, length) bytes, e.g. a 1000-byte file is read from offset 0.
        byte[] tail = readRange(file, length - Math.min(TAIL_SIZE, length), TAIL_SIZE);
        // The last occurrence is taken, so the final incremental update's startxref wins.
        int tokenOffset = lastIndexOf(tail, STARTXREF);
        if (tokenOffset < 0) {
            throw new IOException("startxref not found at the end of the file");
        }
        int position = skipWhitespace(tail, tokenOffset + STARTXREF.length);
        int numberStart = position;
        long offset = 0;
        while (position < tail.length && isDigit(tail[position]) && position - numberStart < MAX_DIGITS) {
            offset = offset * 10 + (tail[position] - '0');
            position++;
        }
        // A digit left over here means more than 18 digits were given.
        if (position == numberStart || (position < tail.length && isDigit(tail[position]))) {
            throw new IOException("Invalid startxref");
        }
        position = skipWhitespace(tail, position);
        if (!matchesAt(tail, position, EOF_MARKER)) {
            throw new IOException("startxref is not followed by %%EOF");
        }
        position += EOF_MARKER.length;
        // Anything other than whitespace after %%EOF is rejected, so the startxref found must
        // belong to the last revision.
        while (position < tail.length) {
            // only whitespace may follow the last %%EOF
            if (!isWhitespace(tail[position])) {
                throw new IOException("Unexpected data after the last %%EOF");
            }
            position++;
        }
        return offset;
    }

}
