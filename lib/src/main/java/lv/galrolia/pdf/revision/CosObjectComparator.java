/*
 * Decides whether two COS object trees are structurally equal by recursing through arrays,
 * dictionaries and streams, while indirect references are compared only by object and generation
 * number. One instance carries two budgets that are decremented and never reset, an object-visit
 * count and a byte count, so they cover every objectsEqual call made on that instance. A stream
 * pair is equal only if its dictionaries match apart from /Length, both raw lengths agree with
 * each other and with a direct integer /Length, and the bytes read through getFilteredStream are
 * identical.
 */
package lv.galrolia.pdf.revision;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import lv.galrolia.org.apache.pdfbox.cos.COSArray;
import lv.galrolia.org.apache.pdfbox.cos.COSBase;
import lv.galrolia.org.apache.pdfbox.cos.COSBoolean;
import lv.galrolia.org.apache.pdfbox.cos.COSDictionary;
import lv.galrolia.org.apache.pdfbox.cos.COSFloat;
import lv.galrolia.org.apache.pdfbox.cos.COSInteger;
import lv.galrolia.org.apache.pdfbox.cos.COSName;
import lv.galrolia.org.apache.pdfbox.cos.COSNull;
import lv.galrolia.org.apache.pdfbox.cos.COSObject;
import lv.galrolia.org.apache.pdfbox.cos.COSStream;
import lv.galrolia.org.apache.pdfbox.cos.COSString;

/**
 * No-op comparison of two COS objects.
 *
 * <p>Object count and byte budgets limit the work; exceeding them throws an IOException.</p>
 */
final class CosObjectComparator {

    /**
     * Depth is 0 at the top call and grows by one per nested array element or dictionary value;
     * going past 256 throws instead of returning false.
     */
    private static final int MAX_DEPTH = 256;

    /**
     * Charged once per compareObjects call, including calls on null pairs and leaf values.
     */
    private int comparisonBudget = 1_000_000;
    /**
     * 64 MiB, charged for string and stream lengths only after those lengths are known to be
     * equal, so each pair is counted once.
     */
    private long byteBudget = 67108864L;

    boolean objectsEqual(COSBase oldValue, COSBase newValue) throws IOException {
        return compareObjects(oldValue, newValue, 0);
    }

    private boolean compareObjects(COSBase first, COSBase second, int depth) throws IOException {
        // The pre-decrement charges this call before any work, so the millionth and first call
        // past the budget throws even on a trivially equal pair.
        if (depth > MAX_DEPTH || --comparisonBudget < 0) {
            throw new IOException("No-op object comparison is too complex");
        }
        if (first == null || second == null) {
            return first == second;
        }
        // References are not resolved, so a reference and a direct object never match, even when
        // the reference would resolve to an equal value.
        if (first instanceof COSObject || second instanceof COSObject) {
            if (!(first instanceof COSObject) || !(second instanceof COSObject)) {
                return false;
            }
            COSObject firstRef = (COSObject) first;
            COSObject secondRef = (COSObject) second;
            return firstRef.getObjectNumber() == secondRef.getObjectNumber()
                    && firstRef.getGenerationNumber() == secondRef.getGenerationNumber();
        }
        // Tested before the dictionary case because COSStream is a COSDictionary; without this
        // order two streams would match on their dictionaries alone and their content would be
        // ignored.
        if (first instanceof COSStream || second instanceof COSStream) {
            return first instanceof COSStream && second instanceof COSStream
                    && compareStreams((COSStream) first, (COSStream) second, depth);
        }
        if (first instanceof COSDictionary && second instanceof COSDictionary) {
            return compareDictionaries((COSDictionary) first, (COSDictionary) second, depth, false);
        }
        if (first instanceof COSArray && second instanceof COSArray) {
            COSArray firstArray = (COSArray) first;
            COSArray secondArray = (COSArray) second;
            if (firstArray.size() != secondArray.size()) {
                return false;
            }
            for (int i = 0; i < firstArray.size(); i++) {
                if (!compareObjects(firstArray.get(i), secondArray.get(i), depth + 1)) {
                    return false;
                }
            }
            return true;
        }
        if (first instanceof COSString && second instanceof COSString) {
            byte[] firstBytes = ((COSString) first).getBytes();
            byte[] secondBytes = ((COSString) second).getBytes();
            // Checking the lengths first keeps mismatched strings from drawing on the byte budget.
            if (firstBytes.length != secondBytes.length) {
                return false;
            }
            consumeBytes(firstBytes.length);
            return Arrays.equals(firstBytes, secondBytes);
        }
        if (first instanceof COSInteger && second instanceof COSInteger) {
            return ((COSInteger) first).longValue() == ((COSInteger) second).longValue();
        }
        if (first instanceof COSFloat && second instanceof COSFloat) {
            // Floats are compared by their text form rather than numerically, so equality depends
            // on how COSFloat renders each value.
            return first.toString().equals(second.toString());
        }
        if (first instanceof COSName && second instanceof COSName) {
            return first.equals(second);
        }
        if (first instanceof COSBoolean && second instanceof COSBoolean) {
            return ((COSBoolean) first).getValue() == ((COSBoolean) second).getValue();
        }
        // Every pairing not handled above, such as an integer against a float, is unequal; only
        // two COSNull values fall through as equal.
        return first instanceof COSNull && second instanceof COSNull;
    }

    /**
     * The first loop requires each key of first to exist in second with an equal value, and the
     * second loop rejects keys only second has; with treatLengthAsEquivalent, /Length is skipped
     * on both sides.
     */
    private boolean compareDictionaries(COSDictionary first, COSDictionary second, int depth,
            boolean treatLengthAsEquivalent) throws IOException {
        for (COSName name : first.keySet()) {
            if (treatLengthAsEquivalent && COSName.LENGTH.equals(name)) {
                continue;
            }
            if (!second.containsKey(name)
                    || !compareObjects(first.getItem(name), second.getItem(name), depth + 1)) {
                return false;
            }
        }
        for (COSName name : second.keySet()) {
            if (!(treatLengthAsEquivalent && COSName.LENGTH.equals(name)) && !first.containsKey(name)) {
                return false;
            }
        }
        return true;
    }

    private boolean compareStreams(COSStream first, COSStream second, int depth) throws IOException {
        if (!compareDictionaries(first, second, depth, true)) {
            return false;
        }
        // The raw length is measured by reading each stream to its end, so the declared /Length
        // cannot stand in for the stored byte count.
        long length = rawLength(first);
        if (length < 0 || length != rawLength(second)
                || !hasLengthEntry(first, length) || !hasLengthEntry(second, length)) {
            return false;
        }
        consumeBytes(length);
        try (DataInputStream firstIn = new DataInputStream(first.getFilteredStream());
             DataInputStream secondIn = new DataInputStream(second.getFilteredStream())) {
            byte[] left = new byte[8192];
            byte[] right = new byte[8192];
            long remaining = length;
            while (remaining > 0) {
                // For a length of 20000 the chunks are 8192, 8192 and 3616 bytes.
                int count = (int) Math.min(remaining, left.length);
                // readFully throws EOFException if either stream yields fewer bytes than the raw
                // length predicts.
                firstIn.readFully(left, 0, count);
                secondIn.readFully(right, 0, count);
                for (int i = 0; i < count; i++) {
                    if (left[i] != right[i]) {
                        return false;
                    }
                }
                remaining -= count;
            }
            // Both streams must end exactly at the raw length; any extra byte in either makes the
            // pair unequal.
            return firstIn.read() == -1 && secondIn.read() == -1;
        }
    }

    /**
     * The number of bytes stored in the stream, which may differ from its /Length entry.
     */
    private static long rawLength(COSStream stream) throws IOException {
        long length = 0;
        try (InputStream in = stream.createRawInputStream()) {
            byte[] buffer = new byte[8192];
            for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
                length += count;
            }
        }
        return length;
    }

    private static boolean hasLengthEntry(COSStream stream, long length) {
        COSBase value = stream.getDictionaryObject(COSName.LENGTH);
        return value instanceof COSInteger && ((COSInteger) value).longValue() == length;
    }

    /**
     * A count equal to the remaining budget is allowed and leaves it at zero; a larger count
     * throws before anything is deducted.
     */
    private void consumeBytes(long count) throws IOException {
        if (count > byteBudget) {
            throw new IOException("No-op object comparison exceeds the byte limit");
        }
        byteBudget -= count;
    }
}
