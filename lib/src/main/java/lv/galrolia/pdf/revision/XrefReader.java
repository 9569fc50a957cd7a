/*
 * Reads the bytes a PDF file gained after a signed span and walks its cross-reference chain to
 * find which object numbers the appended revisions mark free. loadRevisions reads the file tail
 * and hands it to collectXrefs, which follows startxref and then Prev and XRefStm offsets through
 * classic xref tables or xref streams, skipping any offset inside the signed span. Xref streams go
 * through stream filters and PNG or TIFF predictors before their binary entries are read. A small
 * recursive parser turns trailer and stream dictionaries into maps, lists, names, numbers and a
 * reference marker. All parsing shares one pos cursor, and the per-object results build up across
 * every section of the walk, so each instance serves a single loadRevisions call.
 */
package lv.galrolia.pdf.revision;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

final class XrefReader {
    /**
     * Caps the appended tail and every decoded stream at 64 MiB.
     */
    private static final int MAX_BUFFER_BYTES = 64 * 1024 * 1024;
    /**
     * Counts entries over all sections in one walk, not per section.
     */
    private static final int MAX_XREF_ENTRIES = 1_000_000;
    private static final int MAX_NESTING_DEPTH = 32;
    /**
     * Caps only the initial capacity of decode buffers; they still grow up to MAX_BUFFER_BYTES.
     */
    private static final int MAX_BUFFER_ESTIMATE = 1024 * 1024;
    /**
     * Sentinel stored in place of a generation for free entries; real generations are never
     * negative.
     */
    private static final int FREED_GENERATION = -1;
    private static final long MAX_GENERATION = 0xFFFFL;

    private static final byte[] TRAILER_KEYWORD;
    private static final byte[] STREAM_KEYWORD;
    private static final byte[] TRUE_KEYWORD;
    private static final byte[] FALSE_KEYWORD;
    private static final byte[] NULL_KEYWORD;
    /**
     * Sentinel returned by parseValue for an indirect reference such as "12 0 R"; it is neither a
     * Long nor a Map, so callers that need a number or dictionary reject it.
     */
    private static final Object REFERENCE_MARKER = new Object();

    static {
        TRAILER_KEYWORD = PdfTrailerParser.asciiBytes("trailer");
        STREAM_KEYWORD = PdfTrailerParser.asciiBytes("stream");
        TRUE_KEYWORD = PdfTrailerParser.asciiBytes("true");
        FALSE_KEYWORD = PdfTrailerParser.asciiBytes("false");
        NULL_KEYWORD = PdfTrailerParser.asciiBytes("null");
    }

    /**
     * Result of a walk: the set of freed object numbers plus, for each of them, the first
     * generation recorded, which may be FREED_GENERATION.
     */
    static final class FreedObjects {
        static final FreedObjects EMPTY =
                new FreedObjects(Collections.<Long>emptySet(), Collections.<Long, Integer>emptyMap());
        private final Set<Long> freed;
        private final Map<Long, Integer> newest;

        private FreedObjects(Set<Long> freed, Map<Long, Integer> newest) {
            this.freed = freed;
            this.newest = newest;
        }

        boolean isEmpty() {
            return freed.isEmpty();
        }

        boolean isFreed(long number) {
            return freed.contains(number);
        }

        /**
         * A number that was never freed is never stale. For a freed number, a generation that
         * differs from the recorded one is stale. Example: if object 7 was first seen free (stored
         * as -1), any real generation such as 0 is stale.
         */
        boolean isStale(long number, int generation) {
            if (!freed.contains(number)) {
                return false;
            }
            Integer g = newest.get(number);
            return g == null || g != generation;
        }

        @Override
        public String toString() {
            return "freed=" + freed;
        }
    }

    /**
     * Holds only the file bytes from the signed end onward; index i holds file offset baseOffset +
     * i.
     */
    private final byte[] data;
    private final long baseOffset;
    /**
     * Keeps the first generation seen per object number. The walk starts at the newest section, so
     * a later, older section cannot overwrite it.
     */
    private final Map<Long, Integer> generations = new HashMap<>();
    private final Set<Long> freedNumbers = new HashSet<>();
    /**
     * Shared read cursor into data, moved by every parsing helper; each xref section resets it to
     * its own start.
     */
    private int pos;
    private int entryCount;

    private XrefReader(byte[] buf, long base) {
        data = buf;
        baseOffset = base;
    }

    /**
     * Returns EMPTY when nothing follows signedEnd. Otherwise the whole tail is loaded into
     * memory, so the size check must come before the allocation.
     */
    static FreedObjects loadRevisions(File file, long signedEnd, long startxref) throws IOException {
        byte[] tail;
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            long length = raf.length();
            if (signedEnd >= length) {
                return FreedObjects.EMPTY;
            }
            long tailLen = length - signedEnd;
            if (tailLen > MAX_BUFFER_BYTES) {
                throw new IOException("Appended revisions are too large: " + tailLen);
            }
            tail = new byte[(int) tailLen];
            raf.seek(signedEnd);
            raf.readFully(tail);
        }
        // Passing signedEnd as the base lets absolute file offsets from startxref and /Prev be
        // mapped onto tail indices.
        return new XrefReader(tail, signedEnd).collectXrefs(startxref);
    }

    /**
     * Works through a LIFO stack, so an offset pushed last is read next. The visited set stops a
     * chain whose /Prev loops back from being read twice.
     */
    private FreedObjects collectXrefs(long startxref) throws IOException {
        Deque<Long> todo = new ArrayDeque<>();
        Set<Long> visited = new HashSet<>();
        todo.push(startxref);
        while (!todo.isEmpty()) {
            long offset = todo.pop();
            if (offset < baseOffset || !visited.add(offset)) {
                // Offsets inside the signed span are skipped; only appended revisions are read.
                continue;
            }
            // An offset at or past the end of the tail cannot hold a section, so it fails instead
            // of letting the parsers run off the buffer.
            if (offset - baseOffset >= data.length) {
                throw new IOException("Invalid xref offset " + offset);
            }
            pos = (int) (offset - baseOffset);
            skipWhitespace();
            // A section that does not start with the xref keyword is taken to be an xref stream
            // object, and readXrefStream checks for that.
            if (matchesAt(PdfTrailerParser.XREF_KEYWORD)) {
                readXrefTable(todo);
            } else {
                readXrefStream(todo);
            }
        }
        if (freedNumbers.isEmpty()) {
            return FreedObjects.EMPTY;
        }
        // Only freed numbers get a recorded generation in the result; generations seen for objects
        // that were never freed are dropped.
        Map<Long, Integer> relevant = new HashMap<>();
        for (Long n : freedNumbers) {
            relevant.put(n, generations.get(n));
        }
        return new FreedObjects(Collections.unmodifiableSet(freedNumbers), relevant);
    }

    /**
     * Checks the entry limit before anything else, so even skipped object-0 entries count toward
     * it.
     */
    private void recordEntry(long number, int generation) throws IOException {
        if (++entryCount > MAX_XREF_ENTRIES) {
            throw new IOException("Too many cross-reference entries in the appended revisions");
        }
        // Object 0 heads the free list in PDF, so its always-free entry is not recorded as a freed
        // object.
        if (number == 0L) {
            return;
        }
        if (generation == FREED_GENERATION) {
            freedNumbers.add(number);
        }
        // Only the first sighting sets the generation; a number listed in several sections keeps
        // the value from the section read first.
        if (!generations.containsKey(number)) {
            generations.put(number, generation);
        }
    }

    /**
     * Reads subsections of the form "first count" followed by count entries of "offset generation
     * f|n", until the trailer keyword. Then it parses the trailer dictionary and queues its /Prev
     * and /XRefStm offsets.
     */
    private void readXrefTable(Deque<Long> todo) throws IOException {
        pos += PdfTrailerParser.XREF_KEYWORD.length;
        while (true) {
            skipWhitespace();
            if (matchesAt(TRAILER_KEYWORD)) {
                pos += TRAILER_KEYWORD.length;
                break;
            }
            long first = readInteger();
            long count = readInteger();
            if (first < 0 || count < 0) {
                throw new IOException("Invalid xref subsection " + first + " " + count);
            }
            for (long i = 0; i < count; i++) {
                // The byte offset field is read only to step past it.
                readInteger();
                long generation = readInteger();
                skipWhitespace();
                if (pos >= data.length) {
                    throw new IOException("Truncated xref table");
                }
                int type = data[pos++];
                // Free entries are recorded whatever their generation field holds; only in-use
                // entries have their generation range-checked.
                if (type == 'f') {
                    recordEntry(first + i, FREED_GENERATION);
                } else if (type == 'n') {
                    if (generation < 0 || generation > MAX_GENERATION) {
                        throw new IOException("Invalid generation in xref table entry for object "
                                + (first + i));
                    }
                    recordEntry(first + i, (int) generation);
                } else {
                    throw new IOException("Corrupt xref table entry for object " + (first + i));
                }
            }
        }
        // /XRefStm is pushed after /Prev, so the stack pops it first and a hybrid file's stream
        // entries are recorded before older sections.
        Map<?, ?> dict = requireDictionary(parseValue(0), "Invalid trailer");
        pushOffset(dict.get("Prev"), todo);
        pushOffset(dict.get("XRefStm"), todo);
    }

    /**
     * Expects "num gen obj <<dict>> stream", checks that /Type is /XRef, extracts /Length bytes,
     * decodes them through the filters, then reads fixed-width binary entries described by /W and
     * /Index.
     */
    private void readXrefStream(Deque<Long> todo) throws IOException {
        readInteger(); // object number
        readInteger(); // generation
        skipWhitespace();
        if (!matchesAt(PdfTrailerParser.OBJ_KEYWORD)) {
            throw new IOException(
                    "Expected xref table or xref stream at offset " + (baseOffset + pos));
        }
        pos += PdfTrailerParser.OBJ_KEYWORD.length;
        Map<?, ?> dict = requireDictionary(parseValue(0), "Invalid xref stream dictionary");
        // Names keep their leading slash while dictionary keys lose it, so the key is "Type" but
        // the value compared is "/XRef".
        if (!"/XRef".equals(dict.get("Type"))) {
            throw new IOException("Object at xref offset is not an xref stream");
        }
        skipWhitespace();
        if (!matchesAt(STREAM_KEYWORD)) {
            throw new IOException("Missing xref stream data");
        }
        pos += STREAM_KEYWORD.length;
        // Skips the end of line after the stream keyword, which may be CR, LF or CRLF.
        if (pos < data.length && data[pos] == '\r') {
            pos++;
        }
        if (pos < data.length && data[pos] == '\n') {
            pos++;
        }
        Object len = dict.get("Length");
        // /Length must be a direct nonnegative integer that fits in the tail; an indirect
        // reference comes back as REFERENCE_MARKER and fails here.
        if (!(len instanceof Long) || (Long) len < 0 || pos + (Long) len > data.length) {
            throw new IOException("Invalid xref stream /Length");
        }
        byte[] content = Arrays.copyOfRange(data, pos, pos + ((Long) len).intValue());
        content = applyFilters(content, dict);

        List<?> w = asListOrNull(dict.get("W"));
        if (w == null || w.size() < 3) {
            throw new IOException("Invalid xref stream /W");
        }
        int[] widths = new int[3];
        for (int i = 0; i < 3; i++) {
            widths[i] = toIntValue(w.get(i));
            // A field wider than 8 bytes would overflow the long that readField builds.
            if (widths[i] > 8) {
                throw new IOException("Invalid xref stream /W");
            }
        }
        List<?> index = asListOrNull(dict.get("Index"));
        if (index == null) {
            // Without /Index the stream covers objects 0 to Size-1. A missing /Size leaves null
            // here, and toIntValue then throws.
            index = Arrays.asList(0L, dict.get("Size"));
        }
        if (index.size() % 2 != 0) {
            throw new IOException("Invalid xref stream /Index");
        }
        // Example: /W [1 2 1] gives 4-byte entries: a type byte, a 2-byte offset and a 1-byte
        // generation.
        int entryLength = widths[0] + widths[1] + widths[2];
        if (entryLength == 0) {
            throw new IOException("Invalid xref stream /W");
        }
        int p = 0;
        for (int s = 0; s < index.size(); s += 2) {
            long first = toIntValue(index.get(s));
            long count = toIntValue(index.get(s + 1));
            for (long i = 0; i < count; i++) {
                if (p + entryLength > content.length) {
                    throw new IOException("Truncated xref stream");
                }
                // A zero-width type field means every entry is type 1 (in use). Types 0 and any
                // unknown type are both recorded as free.
                long type = widths[0] == 0 ? 1 : readField(content, p, widths[0]);
                if (type == 1) {
                    long generation = readField(content, p + widths[0] + widths[1], widths[2]);
                    if (generation < 0 || generation > MAX_GENERATION) {
                        throw new IOException("Invalid generation in xref stream entry for object "
                                + (first + i));
                    }
                    recordEntry(first + i, (int) generation);
                } else if (type == 2) {
                    // Compressed object: the generation is implicitly zero.
                    recordEntry(first + i, 0);
                } else {
                    recordEntry(first + i, FREED_GENERATION);
                }
                // Stepping by entryLength keeps the entries aligned; the middle field, an offset
                // or object stream number, is never read.
                p += entryLength;
            }
        }
        // Xref streams have no /XRefStm link, so only /Prev continues the chain.
        pushOffset(dict.get("Prev"), todo);
    }

    /**
     * Reads an unsigned big-endian value. Example: width 2 over bytes 0x01 0x2C gives 300, and
     * width 0 gives 0.
     */
    private static long readField(byte[] buf, int off, int width) {
        long v = 0;
        for (int i = 0; i < width; i++) {
            v = (v << 8) | (buf[off + i] & 0xFF);
        }
        return v;
    }

    /**
     * A missing link ends that branch of the walk; anything other than a direct integer, including
     * an indirect reference, is an error.
     */
    private static void pushOffset(Object v, Deque<Long> todo) throws IOException {
        if (v == null) {
            return;
        }
        if (!(v instanceof Long)) {
            throw new IOException("Invalid xref offset");
        }
        todo.push((Long) v);
    }

    // -- stream filters ---------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    private static byte[] applyFilters(byte[] content, Map<?, ?> dict) throws IOException {
        // /Filter may be one name or an array of names; /DecodeParms lines up with it by position.
        Object filter = dict.get("Filter");
        Object parms = dict.get("DecodeParms");
        List<?> filters = asListOrNull(filter);
        List<?> parmList = asListOrNull(parms);
        if (filters == null) {
            // With a single filter name, a single /DecodeParms dictionary becomes a one-element
            // list so the same index lookup works for both forms.
            filters = filter == null ? Collections.emptyList() : Collections.singletonList(filter);
            parmList = parms == null ? null : Collections.singletonList(parms);
        }
        for (int i = 0; i < filters.size(); i++) {
            Object name = filters.get(i);
            if (!(name instanceof String)) {
                throw new IOException("Invalid xref stream filter");
            }
            Object parm = parmList != null && i < parmList.size() ? parmList.get(i) : null;
            // A missing or non-dictionary parameter entry means every parameter takes its default.
            Map<Object, Object> decodeParms = parm instanceof Map
                    ? (Map<Object, Object>) parm
                    : Collections.<Object, Object>emptyMap();
            content = applyFilter(content, (String) name, decodeParms);
            // Checked after every filter, so a chain cannot build an oversized buffer from small
            // steps.
            if (content.length > MAX_BUFFER_BYTES) {
                throw new IOException("Xref stream is too large");
            }
        }
        return content;
    }

    /**
     * Accepts both full and abbreviated filter names. Predictors are undone only after Flate and
     * LZW; the ASCII and run-length filters return their output unchanged.
     */
    private static byte[] applyFilter(byte[] content, String name, Map<?, ?> decodeParms) throws IOException {
        boolean predict;
        byte[] out;
        if ("/FlateDecode".equals(name) || "/Fl".equals(name)) {
            out = inflate(content);
            predict = true;
        } else if ("/LZWDecode".equals(name) || "/LZW".equals(name)) {
            // /EarlyChange defaults to 1; decodeLzw rejects any value other than 0 or 1.
            out = decodeLzw(content, decodeParms.containsKey("EarlyChange")
                    ? toIntValue(decodeParms.get("EarlyChange")) : 1);
            predict = true;
        } else if ("/ASCIIHexDecode".equals(name) || "/AHx".equals(name)) {
            out = decodeAsciiHex(content);
            predict = false;
        } else if ("/ASCII85Decode".equals(name) || "/A85".equals(name)) {
            out = decodeAscii85(content);
            predict = false;
        } else if ("/RunLengthDecode".equals(name) || "/RL".equals(name)) {
            out = decodeRunLength(content);
            predict = false;
        } else if ("/Crypt".equals(name)) {
            // Only the Identity crypt filter (or none named) is accepted.
            Object n = decodeParms.get("Name");
            if (n != null && !"/Identity".equals(n)) {
                throw new IOException("Unsupported xref stream crypt filter " + n);
            }
            return content;
        } else {
            throw new IOException("Unsupported xref stream filter " + name);
        }
        if (!predict) {
            return out;
        }
        // /Predictor 1 or an absent predictor means no prediction. 2 selects TIFF, and 10 to 15
        // all select PNG, where each row's own tag byte picks the actual filter.
        int predictor = decodeParms.containsKey("Predictor") ? toIntValue(decodeParms.get("Predictor")) : 1;
        if (predictor <= 1) {
            return out;
        }
        int colors = decodeParms.containsKey("Colors") ? toIntValue(decodeParms.get("Colors")) : 1;
        int bpc = decodeParms.containsKey("BitsPerComponent") ? toIntValue(decodeParms.get("BitsPerComponent")) : 8;
        int columns = decodeParms.containsKey("Columns") ? toIntValue(decodeParms.get("Columns")) : 1;
        int rowLen = predictorRowBytes(colors, bpc, columns);
        if (predictor == 2) {
            return undoTiffPredictor(out, colors, bpc, columns, rowLen);
        }
        // Values 3 to 9 and above 15 are rejected.
        if (predictor < 10 || predictor > 15) {
            throw new IOException("Unsupported xref stream predictor " + predictor);
        }
        return undoPngPredictor(out, colors, bpc, rowLen);
    }

    /**
     * Returns bytes per row, rounded up. Example: Columns 5, Colors 1, BitsPerComponent 8 gives 40
     * bits, so 5 bytes. The bit limit keeps a row within 64 MiB and within int range.
     */
    private static int predictorRowBytes(int colors, int bpc, int columns) throws IOException {
        if (colors < 1 || colors > 32 || columns < 1
                || (bpc != 1 && bpc != 2 && bpc != 4 && bpc != 8 && bpc != 16)) {
            throw new IOException("Invalid xref stream predictor parameters");
        }
        long rowBits = (long) columns * colors * bpc;
        if (rowBits > 536870912L) {
            throw new IOException("Invalid xref stream predictor parameters");
        }
        return (int) ((rowBits + 7) / 8);
    }

    /**
     * Each sample becomes itself plus the sample one pixel to its left, with wraparound. Example
     * with 8-bit, 1 color: row 5,1,2 becomes 5,6,8. A trailing partial row is dropped.
     */
    private static byte[] undoTiffPredictor(byte[] in, int colors, int bpc, int columns,
            int rowLen) {
        int rows = in.length / rowLen;
        byte[] out = Arrays.copyOf(in, rows * rowLen);
        int samples = columns * colors;
        int mask = (1 << bpc) - 1;
        for (int r = 0; r < rows; r++) {
            int off = r * rowLen;
            if (bpc == 8) {
                // Starts at index colors because the first pixel of a row has no left neighbour;
                // the byte addition wraps modulo 256.
                for (int i = colors; i < samples; i++) {
                    out[off + i] += out[off + i - colors];
                }
            } else if (bpc == 16) {
                for (int i = colors; i < samples; i++) {
                    int cur = ((out[off + 2 * i] & 0xFF) << 8) | (out[off + 2 * i + 1] & 0xFF);
                    int prev = ((out[off + 2 * (i - colors)] & 0xFF) << 8)
                            | (out[off + 2 * (i - colors) + 1] & 0xFF);
                    // The sum can exceed 16 bits; the two byte casts keep only its low 16 bits.
                    int s = cur + prev;
                    out[off + 2 * i] = (byte) (s >> 8);
                    out[off + 2 * i + 1] = (byte) s;
                }
            } else {
                // Covers 1, 2 and 4 bits per component; the mask wraps each sum to bpc bits.
                for (int i = colors; i < samples; i++) {
                    int s = readSample(out, off, i, bpc) + readSample(out, off, i - colors, bpc);
                    writeSample(out, off, i, bpc, s & mask);
                }
            }
        }
        return out;
    }

    /**
     * Samples are packed from the high bits down. Example with bpc 4: index 0 gives shift 4 (high
     * nibble), index 1 gives shift 0 (low nibble) of the same byte.
     */
    private static int readSample(byte[] buf, int off, int index, int bpc) {
        int bit = index * bpc;
        int shift = 8 - bpc - (bit & 7);
        return ((buf[off + (bit >> 3)] & 0xFF) >> shift) & ((1 << bpc) - 1);
    }

    private static void writeSample(byte[] buf, int off, int index, int bpc, int v) {
        int bit = index * bpc;
        int shift = 8 - bpc - (bit & 7);
        int mask = ((1 << bpc) - 1) << shift;
        int i = off + (bit >> 3);
        // Clears only this sample's bits, then writes it, leaving the neighbouring samples in the
        // same byte untouched.
        buf[i] = (byte) ((buf[i] & ~mask) | ((v << shift) & mask));
    }

    /**
     * Example: an estimate of 10 gives 32, and an estimate of 5,000,000 gives 1,048,576.
     */
    private static int bufferCapacity(long estimate) {
        return (int) Math.max(32, Math.min(estimate, MAX_BUFFER_ESTIMATE));
    }

    /**
     * Reads digit pairs until '>' or the end, skipping whitespace. An odd final digit is padded
     * with zero: "4A5>" gives bytes 0x4A and 0x50.
     */
    private static byte[] decodeAsciiHex(byte[] in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(bufferCapacity(in.length / 2 + 1));
        int hi = -1;
        for (byte b : in) {
            if (b == '>') {
                break;
            }
            if (PdfTrailerParser.isWhitespace(b)) {
                continue;
            }
            int d = Character.digit(b & 0xFF, 16);
            if (d < 0) {
                throw new IOException("Invalid ASCIIHexDecode data");
            }
            if (hi < 0) {
                hi = d;
            } else {
                out.write((hi << 4) | d);
                hi = -1;
            }
        }
        if (hi >= 0) {
            out.write(hi << 4);
        }
        return out.toByteArray();
    }

    private static byte[] decodeAscii85(byte[] in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(bufferCapacity(in.length));
        long[] g = new long[5];
        int n = 0;
        int i = 0;
        // An optional leading "<~" is skipped; decoding stops at the first '~' of the closing
        // "~>".
        if (in.length >= 2 && in[0] == '<' && in[1] == '~') {
            i = 2;
        }
        for (; i < in.length; i++) {
            int c = in[i] & 0xFF;
            if (c == '~') {
                break;
            }
            if (PdfTrailerParser.isWhitespace(in[i])) {
                continue;
            }
            // 'z' stands for four zero bytes but is honoured only between groups; inside a group
            // it fails the range check below.
            if (c == 'z' && n == 0) {
                out.write(0);
                out.write(0);
                out.write(0);
                out.write(0);
                if (out.size() > MAX_BUFFER_BYTES) {
                    throw new IOException("Xref stream is too large");
                }
                continue;
            }
            if (c < '!' || c > 'u') {
                throw new IOException("Invalid ASCII85Decode data");
            }
            g[n++] = c - '!';
            if (n == 5) {
                writeAscii85Group(out, g, 5);
                n = 0;
            }
        }
        // A single leftover character cannot encode any byte, so it is an error.
        if (n == 1) {
            throw new IOException("Invalid ASCII85Decode data");
        }
        if (n > 1) {
            // A partial group of n characters is padded with 'u' (value 84), and only n-1 bytes
            // are kept. Example: 3 characters give 2 bytes.
            for (int k = n; k < 5; k++) {
                g[k] = 84;
            }
            writeAscii85Group(out, g, n);
        }
        return out.toByteArray();
    }

    /**
     * Builds the base-85 value of five digits and writes its bytes from the most significant end.
     * A full group writes 4 bytes.
     */
    private static void writeAscii85Group(ByteArrayOutputStream out, long[] g, int n) {
        long v = 0;
        for (int k = 0; k < 5; k++) {
            v = v * 85 + g[k];
        }
        for (int k = 0; k < n - 1; k++) {
            out.write((int) (v >> (24 - 8 * k)) & 0xFF);
        }
    }

    /**
     * A length byte L below 128 copies the next L+1 bytes. Above 128 it repeats the next byte
     * 257-L times, so L=254 gives 3 copies. 128 ends the data.
     */
    private static byte[] decodeRunLength(byte[] in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(bufferCapacity(in.length * 2L));
        int i = 0;
        while (i < in.length) {
            int len = in[i++] & 0xFF;
            if (len == 128) {
                break;
            }
            if (len < 128) {
                int cnt = len + 1;
                if (i + cnt > in.length) {
                    throw new IOException("Truncated RunLengthDecode data");
                }
                out.write(in, i, cnt);
                i += cnt;
            } else {
                if (i >= in.length) {
                    throw new IOException("Truncated RunLengthDecode data");
                }
                int cnt = 257 - len;
                for (int k = 0; k < cnt; k++) {
                    out.write(in[i]);
                }
                i++;
            }
            if (out.size() > MAX_BUFFER_BYTES) {
                throw new IOException("Xref stream is too large");
            }
        }
        return out.toByteArray();
    }

    /**
     * Codes start at 9 bits; 256 resets the table and width, and 257 ends the data. New entries
     * start at 258 and the table stops growing at 4096.
     */
    private static byte[] decodeLzw(byte[] in, int early) throws IOException {
        if (early != 0 && early != 1) {
            throw new IOException("Invalid LZW /EarlyChange");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(bufferCapacity(in.length * 4L));
        byte[][] table = new byte[4096][];
        for (int i = 0; i < 256; i++) {
            table[i] = new byte[]{(byte) i};
        }
        int next = 258;
        int bits = 9;
        byte[] prev = null;
        long acc = 0;
        int have = 0;
        int ip = 0;
        while (true) {
            // Pulls whole bytes into the accumulator until it holds a full code. Trailing bits too
            // few for a code end decoding without error.
            while (have < bits && ip < in.length) {
                acc = (acc << 8) | (in[ip++] & 0xFF);
                have += 8;
            }
            if (have < bits) {
                break;
            }
            int code = (int) ((acc >> (have - bits)) & ((1 << bits) - 1));
            have -= bits;
            // Keeps only the bits not yet consumed, so the accumulator stays small.
            acc &= (1L << have) - 1;
            if (code == 256) {
                next = 258;
                bits = 9;
                prev = null;
                continue;
            }
            if (code == 257) {
                break;
            }
            byte[] entry;
            // The first code after a reset must be a literal byte, since no previous string exists
            // to extend.
            if (prev == null) {
                if (code > 255) {
                    throw new IOException("Invalid LZWDecode data");
                }
                entry = table[code];
            } else if (code < next && table[code] != null) {
                entry = table[code];
            } else if (code == next) {
                entry = Arrays.copyOf(prev, prev.length + 1);
                entry[prev.length] = prev[0];
            } else {
                throw new IOException("Invalid LZWDecode data");
            }
            // Each code after the first adds previous string plus first byte of the current
            // string, as LZW requires.
            if (prev != null && next < 4096) {
                byte[] newEntry = Arrays.copyOf(prev, prev.length + 1);
                newEntry[prev.length] = entry[0];
                table[next++] = newEntry;
            }
            out.write(entry, 0, entry.length);
            if (out.size() > MAX_BUFFER_BYTES) {
                throw new IOException("Xref stream is too large");
            }
            prev = entry;
            // With EarlyChange 1, the width grows one code early. Example: next reaching 511 gives
            // n = 512, so the next code is read with 10 bits.
            int n = next + early;
            bits = n >= 2048 ? 12 : n >= 1024 ? 11 : n >= 512 ? 10 : 9;
        }
        return out.toByteArray();
    }

    /**
     * Uses the zlib format of java.util.zip.Inflater. Output produced before input runs out is
     * kept, and the inflater is released in every case.
     */
    private static byte[] inflate(byte[] data) throws IOException {
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(data);
            ByteArrayOutputStream bos = new ByteArrayOutputStream(bufferCapacity(data.length * 4L));
            byte[] chunk = new byte[8192];
            while (!inflater.finished()) {
                int n = inflater.inflate(chunk);
                // Zero output with no need for input or a dictionary, and no finished stream,
                // means the inflater cannot progress, so this fails instead of looping forever.
                if (n == 0) {
                    if (inflater.needsInput() || inflater.needsDictionary()) {
                        // lenient: accept what was produced (e.g. truncated data)
                        break;
                    }
                    if (!inflater.finished()) {
                        throw new IOException("Invalid xref stream data");
                    }
                }
                bos.write(chunk, 0, n);
                if (bos.size() > MAX_BUFFER_BYTES) {
                    throw new IOException("Xref stream is too large");
                }
            }
            return bos.toByteArray();
        } catch (DataFormatException e) {
            throw new IOException("Invalid xref stream data", e);
        } finally {
            inflater.end();
        }
    }

    /**
     * Each row carries a leading filter tag byte, so input rows are rowLen+1 bytes. Left, up and
     * up-left come from already decoded output, and each sum is kept as a byte. Example: columns 5
     * gives 6-byte input rows, and tag 2 adds the byte above.
     */
    private static byte[] undoPngPredictor(byte[] in, int colors, int bpc, int rowLen)
            throws IOException {
        // Bytes per pixel, at least 1, so sub-byte samples use the previous byte as their left
        // neighbour.
        int bpp = Math.max(1, (colors * bpc) / 8);
        int rows = in.length / (rowLen + 1);
        byte[] out = new byte[rows * rowLen];
        for (int r = 0; r < rows; r++) {
            int src = r * (rowLen + 1);
            int type = in[src] & 0xFF;
            int off = r * rowLen;
            int prevOff = off - rowLen;
            for (int i = 0; i < rowLen; i++) {
                int left = i >= bpp ? out[off + i - bpp] & 0xFF : 0;
                // The first row has no row above, so up and up-left count as zero.
                int up = r > 0 ? out[prevOff + i] & 0xFF : 0;
                int upLeft = r > 0 && i >= bpp ? out[prevOff + i - bpp] & 0xFF : 0;
                int x = in[src + 1 + i] & 0xFF;
                switch (type) {
                    case 0: break;
                    case 1: x += left; break;
                    case 2: x += up; break;
                    case 3: x += (left + up) / 2; break;
                    case 4: x += paethPredictor(left, up, upLeft); break;
                    default: throw new IOException("Invalid PNG predictor " + type);
                }
                out[off + i] = (byte) x;
            }
        }
        return out;
    }

    /**
     * Picks whichever of left, up and up-left lies closest to left+up-upLeft. Ties favour left,
     * then up.
     */
    private static int paethPredictor(int a, int b, int c) {
        int p = a + b - c;
        int pa = Math.abs(p - a);
        int pb = Math.abs(p - b);
        int pc = Math.abs(p - c);
        if (pa <= pb && pa <= pc) {
            return a;
        }
        return pb <= pc ? b : c;
    }

    // -- minimal object parser --------------------------------------------------------------

    private Object parseValue(int depth) throws IOException {
        // Bounds recursion so deeply nested arrays or dictionaries fail with an IOException
        // instead of overflowing the stack.
        if (depth > MAX_NESTING_DEPTH) {
            throw new IOException("Objects are too deeply nested at offset " + (baseOffset + pos));
        }
        skipWhitespace();
        if (pos >= data.length) {
            throw new IOException("Unexpected end of data");
        }
        int c = data[pos] & 0xFF;
        if (c == '<' && peekByte(1) == '<') {
            pos += 2;
            Map<Object, Object> map = new HashMap<>();
            while (true) {
                skipWhitespace();
                if (pos >= data.length) {
                    throw new IOException("Unterminated dictionary");
                }
                if (data[pos] == '>' && peekByte(1) == '>') {
                    pos += 2;
                    break;
                }
                Object k = parseValue(depth + 1);
                // Keys must be names; the leading slash is stripped, so "/Prev" is stored under
                // "Prev". A repeated key keeps the last value.
                if (!(k instanceof String) || !((String) k).startsWith("/")) {
                    throw new IOException("Invalid dictionary key");
                }
                map.put(((String) k).substring(1), parseValue(depth + 1));
            }
            return map;
        }
        if (c == '[') {
            pos++;
            List<Object> list = new ArrayList<>();
            while (true) {
                skipWhitespace();
                if (pos >= data.length) {
                    throw new IOException("Unterminated array");
                }
                if (data[pos] == ']') {
                    pos++;
                    break;
                }
                list.add(parseValue(depth + 1));
            }
            return list;
        }
        // A single '<' is a hex string; the parser jumps past the next '>' and returns an empty
        // array, since string content is never needed.
        if (c == '<') {
            // Hex string - irrelevant here
            int end = indexOfByte((byte) '>', pos + 1);
            pos = end + 1;
            return new byte[0];
        }
        if (c == '(') {
            skipLiteralString();
            return new byte[0];
        }
        // Names run until whitespace or a delimiter and keep their leading slash.
        if (c == '/') {
            int start = pos++;
            while (pos < data.length
                    && !PdfTrailerParser.isWhitespace(data[pos])
                    && !PdfTrailerParser.isDelimiter(data[pos])) {
                pos++;
            }
            return new String(data, start, pos - start, StandardCharsets.ISO_8859_1);
        }
        if (c == '+' || c == '-' || c == '.' || (c >= '0' && c <= '9')) {
            Object n = parseNumber();
            // An integer may start "num gen R". The parser looks ahead, and if no R follows, pos
            // returns to just after the first number. Example: in /W [1 2 1], each 1 and 2 is
            // returned as a separate Long.
            if (n instanceof Long) {
                int save = pos;
                skipWhitespace();
                if (pos < data.length && PdfTrailerParser.isDigit(data[pos])) {
                    Object g = parseNumber();
                    skipWhitespace();
                    if (g instanceof Long
                            && pos < data.length
                            && data[pos] == 'R'
                            && (pos + 1 >= data.length
                                    || PdfTrailerParser.isWhitespace(data[pos + 1])
                                    || PdfTrailerParser.isDelimiter(data[pos + 1]))) {
                        pos++;
                        return REFERENCE_MARKER;
                    }
                }
                pos = save;
            }
            return n;
        }
        if (matchesAt(TRUE_KEYWORD)) {
            pos += TRUE_KEYWORD.length;
            return Boolean.TRUE;
        }
        if (matchesAt(FALSE_KEYWORD)) {
            pos += FALSE_KEYWORD.length;
            return Boolean.FALSE;
        }
        if (matchesAt(NULL_KEYWORD)) {
            pos += NULL_KEYWORD.length;
            return null;
        }
        throw new IOException("Unexpected token at offset " + (baseOffset + pos));
    }

    /**
     * Any '.' makes the token a Double. Malformed text such as "+" alone or "1.2.3" fails to parse
     * and becomes an IOException.
     */
    private Object parseNumber() throws IOException {
        int start = pos;
        if (pos < data.length && (data[pos] == '+' || data[pos] == '-')) {
            pos++;
        }
        boolean real = false;
        while (pos < data.length && (PdfTrailerParser.isDigit(data[pos]) || data[pos] == '.')) {
            real |= data[pos] == '.';
            pos++;
        }
        String s = new String(data, start, pos - start, StandardCharsets.ISO_8859_1);
        try {
            return real ? (Object) Double.valueOf(s) : Long.valueOf(s);
        } catch (NumberFormatException e) {
            throw new IOException("Invalid number '" + s + "' at offset " + (baseOffset + start));
        }
    }

    private long readInteger() throws IOException {
        skipWhitespace();
        Object n = parseNumber();
        if (!(n instanceof Long)) {
            throw new IOException("Expected integer at offset " + (baseOffset + pos));
        }
        return (Long) n;
    }

    /**
     * The opening '(' raises the depth to 1. A backslash skips the next byte, and only the closing
     * ')' that balances the opening one ends the string.
     */
    private void skipLiteralString() throws IOException {
        int depth = 0;
        while (pos < data.length) {
            byte b = data[pos++];
            if (b == '\\') {
                pos++;
            } else if (b == '(') {
                depth++;
            } else if (b == ')' && --depth == 0) {
                return;
            }
        }
        throw new IOException("Unterminated string");
    }

    /**
     * Treats a '%' comment up to the end of its line as whitespace, so comments between tokens are
     * ignored.
     */
    private void skipWhitespace() {
        while (pos < data.length) {
            byte b = data[pos];
            if (b == '%') {
                while (pos < data.length && data[pos] != '\r' && data[pos] != '\n') {
                    pos++;
                }
            } else if (PdfTrailerParser.isWhitespace(b)) {
                pos++;
            } else {
                return;
            }
        }
    }

    /**
     * Throws when the byte never appears; it never returns a sentinel.
     */
    private int indexOfByte(byte b, int from) throws IOException {
        for (int i = from; i < data.length; i++) {
            if (data[i] == b) {
                return i;
            }
        }
        throw new IOException("Unexpected end of data");
    }

    /**
     * Returns -1 past the end, which matches no byte value because bytes are read as 0 to 255.
     */
    private int peekByte(int ahead) {
        return pos + ahead < data.length ? data[pos + ahead] & 0xFF : -1;
    }

    private boolean matchesAt(byte[] key) {
        return PdfTrailerParser.matchesAt(data, pos, key);
    }

    private static Map<?, ?> requireDictionary(Object o, String error) throws IOException {
        if (!(o instanceof Map)) {
            throw new IOException(error);
        }
        return (Map<?, ?>) o;
    }

    private static List<?> asListOrNull(Object o) {
        return o instanceof List ? (List<?>) o : null;
    }

    /**
     * Accepts only a Long from 0 to Integer.MAX_VALUE. Doubles, nulls, references and negative or
     * oversized values all throw.
     */
    private static int toIntValue(Object o) throws IOException {
        if (!(o instanceof Long)) {
            throw new IOException("Expected integer value");
        }
        long v = (Long) o;
        if (v < 0 || v > Integer.MAX_VALUE) {
            throw new IOException("Integer value out of range");
        }
        return (int) v;
    }
}
