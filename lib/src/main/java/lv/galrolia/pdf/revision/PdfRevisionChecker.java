package lv.galrolia.pdf.revision;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import lv.galrolia.org.apache.pdfbox.cos.COSArray;
import lv.galrolia.org.apache.pdfbox.cos.COSBase;
import lv.galrolia.org.apache.pdfbox.cos.COSDictionary;
import lv.galrolia.org.apache.pdfbox.cos.COSDocument;
import lv.galrolia.org.apache.pdfbox.cos.COSName;
import lv.galrolia.org.apache.pdfbox.cos.COSNull;
import lv.galrolia.org.apache.pdfbox.cos.COSNumber;
import lv.galrolia.org.apache.pdfbox.cos.COSObject;
import lv.galrolia.org.apache.pdfbox.cos.COSObjectKey;
import lv.galrolia.org.apache.pdfbox.cos.COSStream;
import lv.galrolia.org.apache.pdfbox.cos.COSString;
import lv.galrolia.pdf.pdfbox.ExtendedPDDocument;
import lv.galrolia.pdf.revision.RevisionResult.ChangeType;
import lv.galrolia.pdf.revision.XrefReader.FreedObjects;
import lv.galrolia.util.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class PdfRevisionChecker {

    private static final Logger LOG = LogManager.getLogger(PdfRevisionChecker.class);

    private static final COSName DSS = COSName.getPDFName("DSS");
    private static final COSName EXTENSIONS = COSName.getPDFName("Extensions");
    private static final COSName PIECE_INFO = COSName.getPDFName("PieceInfo");
    private static final COSName TABS = COSName.getPDFName("Tabs");
    private static final COSName DOC_MDP = COSName.getPDFName("DocMDP");
    private static final COSName REFERENCE = COSName.getPDFName("Reference");
    private static final COSName TRANSFORM_METHOD = COSName.getPDFName("TransformMethod");
    private static final COSName TRANSFORM_PARAMS = COSName.getPDFName("TransformParams");
    private static final COSName WIDGET = COSName.getPDFName("Widget");
    private static final COSName OBJR = COSName.getPDFName("OBJR");
    private static final COSName STRUCT_ELEM = COSName.getPDFName("StructElem");
    private static final COSName ETSI_RFC3161 = COSName.getPDFName("ETSI.RFC3161");
    private static final COSName NEED_APPEARANCES = COSName.getPDFName("NeedAppearances");
    private static final COSName DA = COSName.getPDFName("DA");
    private static final COSName QUADDING = COSName.getPDFName("Q");
    private static final COSName MK = COSName.getPDFName("MK");
    private static final COSName FF = COSName.getPDFName("Ff");
    // annotation flags Hidden, NoZoom and NoView
    private static final int HIDING_FLAGS = 0x2a;

    /**
     * Keys a newly added signature field or widget may carry; checkNewFieldKeys rejects any other
     * key whatever its value, unlike the output intent check, which tolerates unknown keys holding
     * null.
     */
    private static final Set<COSName> WIDGET_KEYS = cosNames("Type", "Subtype", "Rect", "F", "P", "Parent", "AP", "AS",
            "MK", "DA", "Q", "BS", "Border", "C", "CA", "NM", "M", "Contents", "StructParent", "FT", "V", "T", "TU",
            "TM", "Ff", "Kids", "DR", "Lock", "SV", "DV");

    private static final COSName OUTPUT_INTENTS = COSName.getPDFName("OutputIntents");
    private static final COSName OUTPUT_INTENT = COSName.getPDFName("OutputIntent");
    private static final COSName GTS_PDFA1 = COSName.getPDFName("GTS_PDFA1");
    private static final COSName DEST_OUTPUT_PROFILE = COSName.getPDFName("DestOutputProfile");

    /**
     * Keys allowed in a newly added output intent dictionary; any other key passes only when its
     * value is null or absent.
     */
    private static final Set<COSName> INTENT_KEYS = cosNames("Type", "S", "OutputCondition",
            "OutputConditionIdentifier", "RegistryName", "Info", "DestOutputProfile");

    private static final COSName TEXT = COSName.getPDFName("Text");
    private static final COSName POPUP = COSName.getPDFName("Popup");
    private static final COSName IRT = COSName.getPDFName("IRT");

    /**
     * Keys allowed in a newly added text comment and in its popup; checkNewCommentKeys applies
     * this set to both and rejects any other key regardless of its value.
     */
    private static final Set<COSName> COMMENT_KEYS = cosNames("Type", "Subtype", "Rect", "Contents", "P", "NM", "M",
            "F", "AP", "AS", "C", "CA", "Border", "BS", "T", "Popup", "Parent", "CreationDate", "Subj", "Name", "Open",
            "State", "StateModel", "IRT", "RT", "RC", "IT", "StructParent");

    /**
     * Upper bound on the summed share of one page covered by new visible annotations; for a 612 x
     * 792 page (484704 square units) the new rectangles may total 363528 before RC-057 fails.
     */
    private static final float MAX_PAGE_COVERAGE = 0.75f;
    /**
     * Bit tested in the annotation /F value by checkWidgetCoverage; among visible new annotations
     * only /Text ones may carry it.
     */
    private static final int NO_ZOOM_BIT = 8;
    /**
     * Bounds the walks up /Parent chains and the recursion into number tree /Kids, so that a cycle
     * or a very deep tree ends with null or false instead of looping.
     */
    private static final int MAX_TREE_DEPTH = 64;
    /**
     * Bounds the nesting of direct objects: structuralHash returns 0 past it, while sameValueAt
     * throws, which checkRevision reports as a critical result.
     */
    private static final int MAX_DIRECT_DEPTH = 256;
    private static final int MAX_PARENT_DEPTH = 64;

    /**
     * Catalog keys that checkCatalog leaves out of the RC-023 comparison; differences in them are
     * recorded as change types instead, and /OutputIntents is validated separately before that
     * comparison.
     */
    private static final COSName[] IGNORED_KEYS = { DSS, EXTENSIONS, COSName.VERSION, COSName.METADATA, PIECE_INFO,
            COSName.LANG, OUTPUT_INTENTS };
    /**
     * The same list plus /AcroForm, chosen once checkCatalog has validated the AcroForm itself, so
     * a differing /AcroForm entry does not also fail RC-023.
     */
    private static final COSName[] IGNORED_KEYS_WITH_FORM = { DSS, EXTENSIONS, COSName.VERSION, COSName.METADATA,
            PIECE_INFO, COSName.LANG, OUTPUT_INTENTS, COSName.ACRO_FORM };

    /**
     * The signed revision, parsed from the temporary prefix copy, and the full document passed in
     * by the caller; verifyRevisions closes the former, the caller owns the latter.
     */
    private final COSDocument oldDocument;
    private final COSDocument newDocument;
    private final File sourceFile;
    /**
     * Length of the signed revision in bytes; validateStartXref guarantees 0 < signedEnd < file
     * length, and the signature byte range found in the old catalog must end exactly here.
     */
    private final long signedEnd;

    // DocMDP permissions level.
    // 1 = no changes of the document are permitted,
    // 2 = filling in forms and signing are permitted.
    private int docMdpLevel;

    /**
     * Set by checkTrailer; every step of compare() after it runs only when checkTrailer returned
     * null, so these are non-null dictionaries by then.
     */
    private COSDictionary oldCatalog;
    private COSDictionary newCatalog;
    /**
     * Key of /Root, the same object in both trailers once checkTrailer succeeds.
     */
    private COSObjectKey catalogKey;
    /**
     * Keys of the /Info dictionaries; null when /Info is absent or direct.
     */
    private COSObjectKey newInfoKey;
    private COSObjectKey oldInfoKey;
    /**
     * Key of the signed catalog's /Metadata stream, and whether that stream is also reachable from
     * other catalog entries or /Info, in which case it may not be modified.
     */
    private COSObjectKey metadataKey;
    private boolean metadataProtected;
    /**
     * Objects reachable from /DSS or /Extensions but not from the rest of the signed catalog,
     * /Info or /Metadata; computed by collectProtectedKeys and used to allow removal, modification
     * and references to freed numbers.
     */
    private Set<COSObjectKey> oldSignatureKeys;
    private Set<COSObjectKey> newSignatureKeys;
    /**
     * Part of newSignatureKeys reached from the new /DSS, used only to choose between the DSS and
     * EXTENSIONS change types.
     */
    private Set<COSObjectKey> newDssKeys;
    /**
     * Cache built by objectPairs(); dropUnchangedPairs removes entries from it in step with
     * modifiedObjects.
     */
    private List<ObjectPair> objectPairs;
    /**
     * Change types gathered while checking; handed to the result even when a later check fails.
     */
    private final Set<ChangeType> changes = EnumSet.noneOf(ChangeType.class);
    private String reasonText;

    /**
     * Keys present only in the new cross-reference table; keys compare number and generation, so a
     * reused number with another generation counts as new.
     */
    private final Set<COSObjectKey> newObjects = new HashSet<>();
    /**
     * Keys present in both tables with different offsets, kept in insertion order, which
     * objectPairs and checkUnclaimedChanges iterate in.
     */
    private final Set<COSObjectKey> modifiedObjects = new LinkedHashSet<>();
    /**
     * Modified keys accepted by a role-specific check; checkUnclaimedChanges fails on any modified
     * key missing here unless it lies only under DSS or Extensions.
     */
    private final Set<COSObjectKey> handledObjects = new HashSet<>();
    /**
     * New annotations accepted as comments or signature widgets; a new structure element is
     * allowed only if all its OBJR targets are in this set, so checkStructTree has to run after
     * the annotation checks.
     */
    private final Set<COSObjectKey> handledAnnotations = new HashSet<>();
    /**
     * Signature value keys already claimed by a widget; Set.add returning false reveals a second
     * widget reusing one value.
     */
    private final Set<COSObjectKey> usedSignatureValues = new HashSet<>();

    /**
     * Summed coverage ratio per page key, accumulated across every visible annotation checked
     * during this run.
     */
    private final Map<COSObjectKey, Float> pageCoverage = new HashMap<>();
    /**
     * Filled by indexPages from the new page tree: page dictionaries by key, the page owning each
     * indirect /Annots array, and the first page found listing each annotation.
     */
    private final Map<COSObjectKey, COSDictionary> pages = new HashMap<>();
    private final Map<COSObjectKey, COSObjectKey> pageByAnnotsArray = new HashMap<>();
    private final Map<COSObjectKey, COSObjectKey> pageByAnnot = new HashMap<>();

    private PdfRevisionChecker(COSDocument oldDocument, COSDocument newDocument, File sourceFile, long signedEnd) {
        this.oldDocument = oldDocument;
        this.newDocument = newDocument;
        this.sourceFile = sourceFile;
        this.signedEnd = signedEnd;
    }

    /**
     * Builds the unmodifiable name sets used as key whitelists.
     */
    private static Set<COSName> cosNames(String... names) {
        Set<COSName> set = new HashSet<>();
        for (String name : names) {
            set.add(COSName.getPDFName(name));
        }
        return Collections.unmodifiableSet(set);
    }

    /**
     * Logs the reason at debug level and returns it unchanged, so checks can write return
     * fail(...) and a non-null String means failure throughout the class.
     */
    private static String fail(String reason) {
        LOG.debug("Revision check failed: {}", reason);
        return reason;
    }

    /**
     * Both result builders attach the change set gathered so far, so a failing result still
     * reports the changes seen before the failure.
     */
    private RevisionResult criticalResult(String reason) {
        return RevisionResult.critical(reason, changes);
    }

    private RevisionResult warningResult(String reason) {
        return RevisionResult.warning(reason, changes);
    }

    private void addChange(ChangeType change) {
        changes.add(change);
    }

    /**
     * Classifies a signature value: a dictionary with /Type /DocTimeStamp or /SubFilter
     * /ETSI.RFC3161 records DOCUMENT_TIMESTAMP, any other dictionary records SIGNATURE, and a
     * non-dictionary records nothing.
     */
    private void recordSignatureType(COSBase v) {
        COSBase resolved = resolve(v);
        if (resolved instanceof COSDictionary) {
            COSDictionary sig = (COSDictionary) resolved;
            boolean timestamp = COSName.DOC_TIME_STAMP.equals(sig.getDictionaryObject(COSName.TYPE))
                    || ETSI_RFC3161.equals(sig.getDictionaryObject(COSName.SUB_FILTER));
            addChange(timestamp ? ChangeType.DOCUMENT_TIMESTAMP : ChangeType.SIGNATURE);
        }
    }

    /**
     * Verifies the result of the signature / timestamp embedding - that the new document differs from the signed one
     * only in what is allowed. Does not modify or close {@code newDoc}; exceptions inside are caught and reported as an
     * error.
     */
    public static RevisionResult checkRevision(File sourceFile, File tempDir, long signedEnd,
            ExtendedPDDocument newDoc) {
        // IOExceptions and RuntimeExceptions, including the IllegalStateException of RC-068,
        // become a critical result with an empty change set; StackOverflowError reaches here
        // already converted by verifyRevisions.
        try {
            RevisionResult result = verifyRevisions(sourceFile, tempDir, signedEnd, newDoc);
            LOG.debug("Revision check: {}", result);
            return result;
        } catch (IOException | RuntimeException exc) {
            LOG.warn("Revision check error!", exc);
            return RevisionResult.critical("Revisions cannot be verified: " + exc.getMessage(),
                    EnumSet.noneOf(ChangeType.class));
        }
    }

    /**
     * Verifies the result of the signature / timestamp embedding - that the new document differs from the signed one
     * only in what is allowed. Does not modify or close {@code newDoc}. Exceptions inside are caught and reported as an
     * error.
     *
     * @return {@code null} when the new document is faithful, otherwise - the error message
     */
    public static String check(File sourceFile, File tempDir, long signedEnd, ExtendedPDDocument newDoc) {
        RevisionResult result = checkRevision(sourceFile, tempDir, signedEnd, newDoc);
        // Only NONE and ALLOWED count as faithful; any other status, warnings included, returns
        // its reason text.
        switch (result.getStatus()) {
        case NONE:
        case ALLOWED:
            return null;
        default:
            return result.getReason();
        }
    }

    /**
     * Verifies a saved file. Exceptions inside are caught and reported as an error.
     *
     * @return {@code null} when the new document is faithful, otherwise - the error message
     */
    public static String check(File sourceFile, File tempDir, long signedEnd) {
        // try-with-resources closes the loaded document; a failure while loading or closing is
        // reported as a message instead of being thrown.
        try (ExtendedPDDocument newDoc = ExtendedPDDocument.load(sourceFile)) {
            return check(sourceFile, tempDir, signedEnd, newDoc);
        } catch (IOException e) {
            LOG.warn("Revision check error!", e);
            return "Revisions cannot be verified: " + e.getMessage();
        }
    }

    private static RevisionResult verifyRevisions(File sourceFile, File tempDir, long signedEnd, ExtendedPDDocument newDoc)
            throws IOException {
        // A StackOverflowError from deep recursion while loading or comparing is turned into an
        // IOException so that checkRevision reports it as critical.
        try {
            // The layout after signedEnd is validated and XrefReader yields the FreedObjects that
            // checkRedeclarations and checkFreedReferences consult later.
            long startxref = validateStartXref(sourceFile, signedEnd);
            FreedObjects freed = XrefReader.loadRevisions(sourceFile, signedEnd, startxref);

            // The signed revision is parsed on its own from a temporary copy of the first
            // signedEnd bytes, so the old document contains exactly the objects of the signed
            // bytes.
            File prefix = File.createTempFile("pdf_rev_", ".pdf", tempDir);
            ExtendedPDDocument oldDoc = null;
            try {
                copySignedRevision(sourceFile, prefix, signedEnd);
                oldDoc = ExtendedPDDocument.load(prefix);

                PdfRevisionChecker checker = new PdfRevisionChecker(oldDoc.getDocument(), newDoc.getDocument(),
                        sourceFile, signedEnd);
                return checker.compare(freed);
            } finally {
                if (oldDoc != null) {
                    oldDoc.close();
                }
                Stream.deleteFile(prefix);
            }
        } catch (StackOverflowError e) {
            throw new IOException("[RC-001] Document structure is too deeply nested", e);
        }
    }

    /**
     * Checks the end of the signed revision and that the last startxref points to a cross-reference section of the
     * appended revision.
     *
     * @return startxref of the latest revision
     */
    private static long validateStartXref(File file, long signedEnd) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            long length = raf.length();
            // Rejects signedEnd of zero or less and signedEnd equal to or past the file length, so
            // at least one appended byte must exist.
            if (signedEnd <= 0 || signedEnd >= length) {
                throw new IOException("[RC-002] Invalid end of the signed revision: " + signedEnd);
            }
            // At most MAX_APPENDED_SIZE (64 MiB) may follow the signed revision.
            if (length - signedEnd > PdfTrailerParser.MAX_APPENDED_SIZE) {
                throw new IOException("[RC-003] Appended revisions are too large: " + (length - signedEnd));
            }

            // The last startxref must point into the appended bytes, so the latest cross-reference
            // section belongs to the new revision rather than the signed one.
            long offset = PdfTrailerParser.readStartXref(raf);
            if (offset < signedEnd || offset >= length) {
                throw new IOException(
                        "[RC-004] startxref " + offset + " does not point to the appended revision");
            }
            // either an xref table or a cross-reference stream object must start there
            byte[] head = PdfTrailerParser.readRange(raf, offset, 64);
            // Leading whitespace is skipped before matching, and either the xref keyword or a
            // parsable object header, as a cross-reference stream starts with, is accepted.
            int q = PdfTrailerParser.skipWhitespace(head, 0);
            if (!PdfTrailerParser.matchesAt(head, q, PdfTrailerParser.XREF_KEYWORD)
                    && PdfTrailerParser.parseObjectHeader(head, q) == null) {
                throw new IOException("[RC-005] No cross-reference section at startxref " + offset);
            }
            return offset;
        }
    }

    /**
     * Rules RC-006..RC-009 - the cross-reference offsets of the new and modified objects must point to these objects
     * in the appended revision, outside of the unsigned signature value.
     */
    private String checkNewObjectOffsets(Map<COSObjectKey, Long> newTable, long[] byteRange) throws IOException {
        // For a /ByteRange [a, b, c, d] the unsigned gap is [a + b, c). For [0, 1000, 9000,
        // 500] the gap is bytes 1000 to 8999 and signedEnd is 9500.
        long gapStart = byteRange[0] + byteRange[1];
        long gapEnd = byteRange[2];
        try (RandomAccessFile raf = new RandomAccessFile(sourceFile, "r")) {
            long length = raf.length();
            // New and modified keys are checked together; keys without a positive offset in the
            // new table are skipped.
            for (COSObjectKey key : concat(newObjects, modifiedObjects)) {
                Long offset = newTable.get(key);
                if (offset == null || offset <= 0) {
                    continue;
                }
                if (offset >= length) {
                    return fail("[RC-006] Cross-reference offset of object " + key + " is outside the file");
                }
                // No object may start inside the unsigned gap; with the gap 1000 to 8999 an offset
                // of 1000 fails RC-007, while 9000 passes that test.
                if (offset >= gapStart && offset < gapEnd) {
                    return fail("[RC-007] Object " + key + " is located in the unsigned signature value");
                }
                // A modified object may still sit before signedEnd, but a new one must start in
                // the appended bytes.
                if (offset < signedEnd && newObjects.contains(key)) {
                    return fail("[RC-008] New object " + key + " is located in the signed revision");
                }
                // The header at the offset must name exactly this number and generation, so the
                // table cannot point a key at another object's bytes.
                byte[] head = PdfTrailerParser.readRange(raf, offset, 64);
                int p = PdfTrailerParser.skipWhitespace(head, 0);
                long[] header = PdfTrailerParser.parseObjectHeader(head, p);
                if (header == null || header[0] != key.getNumber() || header[1] != key.getGeneration()) {
                    return fail("[RC-009] Cross-reference offset of object " + key
                            + " does not point to the object");
                }
            }
            return null;
        }
    }

    /**
     * Copies both collections into one list in order; an element in both appears twice.
     */
    private static <T> Iterable<T> concat(Collection<T> first, Collection<T> second) {
        List<T> list = new ArrayList<>(first.size() + second.size());
        list.addAll(first);
        list.addAll(second);
        return list;
    }

    /**
     * Every positive offset of the signed table must be below signedEnd and outside the gap; with
     * ByteRange [0 1000 9000 500] and signedEnd 9500, offsets 500 and 9100 pass, while 5000 and
     * 9500 fail RC-010.
     */
    private String checkOldObjectOffsets(Map<COSObjectKey, Long> oldTable, long[] byteRange) {
        long gapStart = byteRange[0] + byteRange[1];
        long gapEnd = byteRange[2];
        for (Map.Entry<COSObjectKey, Long> entry : oldTable.entrySet()) {
            long offset = entry.getValue();
            if (offset <= 0) {
                continue;
            }
            // the objects of the signed revision must lie in the signed bytes, outside of the
            // signature value
            if (offset < signedEnd && (offset < gapStart || offset >= gapEnd)) {
                continue;
            }
            return fail("[RC-010] Object " + entry.getKey() + " of the signed revision is outside the signed bytes");
        }
        return null;
    }

    /**
     * Finds the byte range of the signature whose signed range ends at {@code signedEnd}; {@code null} when there is
     * none or when several different ones are found.
     */
    private long[] findSignatureRange(COSDictionary catalog) {
        // Walks the old AcroForm field tree depth-first through /Fields and /Kids, with a visited
        // set on indirect keys so shared or cyclic kids are visited once.
        COSBase acroForm = resolve(catalog.getItem(COSName.ACRO_FORM));
        if (!(acroForm instanceof COSDictionary)) {
            return null;
        }
        long[] found = null;
        Set<COSObjectKey> visited = new HashSet<>();
        Deque<COSBase> stack = new ArrayDeque<>();
        for (COSBase fieldRef : toItemList(resolve(((COSDictionary) acroForm).getItem(COSName.FIELDS)))) {
            stack.push(fieldRef);
        }
        while (!stack.isEmpty()) {
            COSBase raw = stack.pop();
            COSObjectKey key = keyOf(raw);
            if (key != null && !visited.add(key)) {
                continue;
            }
            COSBase resolved = resolve(raw);
            if (!(resolved instanceof COSDictionary)) {
                continue;
            }
            COSDictionary field = (COSDictionary) resolved;
            COSBase value = resolve(field.getItem(COSName.V));
            if (value instanceof COSDictionary) {
                long[] range = readByteRange((COSDictionary) value);
                // Only a byte range ending at signedEnd identifies the signature of the signed
                // revision; two equal such ranges are accepted, while a differing second one
                // returns null, which checkSignatureCoverage turns into RC-018.
                if (range != null && range[2] + range[3] == signedEnd) {
                    if (found != null && !Arrays.equals(found, range)) {
                        return null;
                    }
                    found = range;
                }
            }
            for (COSBase kid : toItemList(resolve(field.getItem(COSName.KIDS)))) {
                stack.push(kid);
            }
        }
        return found;
    }

    /**
     * Returns null unless /ByteRange is a four-element array of non-negative numbers; the array
     * and its entries are resolved one level.
     */
    private static long[] readByteRange(COSDictionary sig) {
        COSBase rangeObject = resolve(sig.getItem(COSName.BYTERANGE));
        if (!(rangeObject instanceof COSArray) || ((COSArray) rangeObject).size() != 4) {
            return null;
        }
        long[] values = new long[4];
        for (int i = 0; i < 4; i++) {
            COSBase entry = resolve(((COSArray) rangeObject).get(i));
            if (!(entry instanceof COSNumber) || ((COSNumber) entry).longValue() < 0) {
                return null;
            }
            values[i] = ((COSNumber) entry).longValue();
        }
        return values;
    }

    /**
     * Copies the first {@code length} bytes (the signed revision) to another file.
     */
    private static void copySignedRevision(File src, File dst, long length) throws IOException {
        // WRITE without CREATE needs the destination to exist, which createTempFile in
        // verifyRevisions ensures; TRUNCATE_EXISTING empties it first.
        try (FileChannel in = FileChannel.open(src.toPath(), StandardOpenOption.READ);
                FileChannel out = FileChannel.open(dst.toPath(), StandardOpenOption.WRITE,
                        StandardOpenOption.TRUNCATE_EXISTING)) {
            long position = 0;
            while (position < length) {
                // transferTo may move fewer bytes than asked, so the loop repeats until length
                // bytes are copied; a count of zero or less means the source ended early.
                long transferred = in.transferTo(position, length - position, out);
                if (transferred <= 0) {
                    throw new EOFException(
                            "File is shorter than the signed revision: " + position + " < " + length);
                }
                position += transferred;
            }
        }
    }

    /**
     * Old and new pool entries for one modified key, with both values resolved once; the two
     * values may differ in type, so callers test them with bothDictionaries or instanceof.
     */
    private static final class ObjectPair {

        final COSObjectKey key;
        final COSObject oldRaw;
        final COSObject newRaw;
        final COSBase oldValue;
        final COSBase newValue;

        ObjectPair(COSObjectKey key, COSObject oldRaw, COSObject newRaw) {
            this.key = key;
            this.oldRaw = oldRaw;
            this.newRaw = newRaw;
            this.oldValue = resolve(oldRaw);
            this.newValue = resolve(newRaw);
        }

        boolean bothDictionaries() {
            return oldValue instanceof COSDictionary && newValue instanceof COSDictionary;
        }

        /**
         * True only for two non-stream dictionaries, the shape required of modified structure
         * elements.
         */
        boolean bothPlainDictionaries() {
            return bothDictionaries() && !(oldValue instanceof COSStream) && !(newValue instanceof COSStream);
        }
    }

    /**
     * The old and new values of the modified objects, built lazily and cached.
     */
    private List<ObjectPair> objectPairs() throws IOException {
        // Built on first use, after collectChangedObjects has filled modifiedObjects; keys added
        // to modifiedObjects later would not appear, and removals go through dropUnchangedPairs to
        // keep both in step.
        if (objectPairs == null) {
            List<ObjectPair> list = new ArrayList<>(modifiedObjects.size());
            for (COSObjectKey key : modifiedObjects) {
                list.add(new ObjectPair(key, oldDocument.getObjectFromPool(key), newDocument.getObjectFromPool(key)));
            }
            objectPairs = list;
        }
        return objectPairs;
    }

    /**
     * Step order matters: the changed-object sets come first, checkTrailer sets the catalogs and
     * keys the rest read, and failures before dropUnchangedPairs concern the file structure while
     * later ones concern what was changed.
     */
    private RevisionResult compare(FreedObjects freed) throws IOException {
        Map<COSObjectKey, Long> oldTable = oldDocument.getXrefTable();
        Map<COSObjectKey, Long> newTable = newDocument.getXrefTable();
        // A missing or empty table leaves nothing to compare and is treated as an error rather
        // than as no changes.
        if (oldTable == null || newTable == null || oldTable.isEmpty() || newTable.isEmpty()) {
            throw new IOException("[RC-011] Cross-reference table is not available");
        }

        // Must run first: newObjects and modifiedObjects feed every later check.
        collectChangedObjects(oldTable, newTable);

        // Each structural rule runs only if the previous ones passed, so the first failure is the
        // one reported.
        String reason = checkRedeclarations(oldTable, freed);
        if (reason == null) {
            reason = checkTrailer();
        }
        if (reason == null) {
            reason = checkSignatureCoverage(oldTable, newTable);
        }
        if (reason == null) {
            // The DSS/Extensions reachability sets are needed by checkRemovedObjects and
            // checkFreedReferences, so they are built right before them.
            collectProtectedKeys();
            reason = checkRemovedObjects(oldTable, newTable);
        }
        if (reason == null) {
            reason = checkFreedReferences(freed);
        }
        if (reason != null) {
            return criticalResult(reason);
        }

        // objects rewritten with equal content are not changes
        dropUnchangedPairs();
        // The page index must exist before checkChangedObjects, whose signature checks look up the
        // page of a widget for the coverage limit.
        indexPages(newCatalog);

        // checkChangedArrays skips arrays the page and AcroForm checks already accepted, and
        // checkStructTree needs handledAnnotations filled by those checks, so this order must be
        // kept.
        reason = checkChangedObjects();
        if (reason == null) {
            reason = checkChangedArrays(newCatalog);
        }
        if (reason == null) {
            reason = checkFormResources();
        }
        if (reason == null) {
            reason = checkStructTree(oldCatalog, newCatalog);
        }
        if (reason == null) {
            // every modified object must have been accepted by one of the checks
            reason = checkUnclaimedChanges();
        }
        if (reason != null) {
            // errors in the content of the changes are reported as warnings
            return warningResult(reason);
        }

        // No failure: the result is derived from the recorded change types alone.
        return RevisionResult.fromChanges(changes);
    }

    /**
     * Uses CosObjectComparator for content equality; an equal pair is removed from both the cached
     * list and modifiedObjects, so later checks and RC-022 ignore it, though its offset was
     * already checked by RC-006..RC-009.
     */
    private void dropUnchangedPairs() throws IOException {
        CosObjectComparator comparator = new CosObjectComparator();
        for (Iterator<ObjectPair> it = objectPairs().iterator(); it.hasNext();) {
            ObjectPair pair = it.next();
            if (comparator.objectsEqual(pair.oldValue, pair.newValue)) {
                modifiedObjects.remove(pair.key);
                it.remove();
            }
        }
    }

    /**
     * Each key of the new table is new when absent from the old table, modified when its offset
     * differs, and otherwise untouched and not recorded; keys only in the old table are handled by
     * checkRemovedObjects.
     */
    private void collectChangedObjects(Map<COSObjectKey, Long> oldTable, Map<COSObjectKey, Long> newTable) {
        for (Map.Entry<COSObjectKey, Long> entry : newTable.entrySet()) {
            Long oldOffset = oldTable.get(entry.getKey());
            if (oldOffset == null) {
                newObjects.add(entry.getKey());
            } else if (!oldOffset.equals(entry.getValue())) {
                modifiedObjects.add(entry.getKey());
            }
        }
    }

    /** Rule RC-012 - an object number can only be redeclared with another generation after it is freed. */
    private String checkRedeclarations(Map<COSObjectKey, Long> oldTable, FreedObjects freed) {
        // Maps each old object number to a generation the old table lists for it.
        Map<Long, Integer> oldGenerations = new HashMap<>();
        for (COSObjectKey key : oldTable.keySet()) {
            oldGenerations.put(key.getNumber(), key.getGeneration());
        }
        for (COSObjectKey key : newObjects) {
            Integer generation = oldGenerations.get(key.getNumber());
            // A new key whose number existed with another generation passes only when freed
            // reports that number as freed; for example old 12 0 and new 12 1 fails RC-012 unless
            // number 12 is freed.
            if (generation != null && !generation.equals(key.getGeneration()) && !freed.isFreed(key.getNumber())) {
                return fail("[RC-012] Object number " + key.getNumber()
                        + " was redeclared with generation " + key.getGeneration());
            }
        }
        return null;
    }

    /** Rules RC-013..RC-017 - reading and validating the trailers and catalogs. */
    private String checkTrailer() throws IOException {
        COSDictionary oldTrailer = oldDocument.getTrailer();
        COSDictionary newTrailer = newDocument.getTrailer();
        if (oldTrailer == null || newTrailer == null) {
            throw new IOException("[RC-013] Trailer is not available");
        }
        // /Root must be an indirect reference to the same object in both trailers; a direct /Root
        // gives a null key and fails RC-014.
        COSObjectKey newRoot = keyOf(newTrailer.getItem(COSName.ROOT));
        if (newRoot == null || !newRoot.equals(keyOf(oldTrailer.getItem(COSName.ROOT)))) {
            return fail("[RC-014] Document catalog was replaced");
        }
        catalogKey = newRoot;
        // the encryption dictionary must stay the same
        if (!sameValue(oldTrailer.getItem(COSName.ENCRYPT), newTrailer.getItem(COSName.ENCRYPT))) {
            return fail("[RC-015] Encryption dictionary was changed");
        }
        oldInfoKey = keyOf(oldTrailer.getItem(COSName.INFO));
        newInfoKey = keyOf(newTrailer.getItem(COSName.INFO));
        // /Info may stay, be removed or point to an object created in this revision; pointing it
        // at another existing object fails RC-016, and any change of the reference records
        // DOCUMENT_INFO.
        if (newInfoKey != null && !newInfoKey.equals(oldInfoKey) && !newObjects.contains(newInfoKey)) {
            // a replaced /Info must be a new object
            return fail("[RC-016] Document information dictionary was replaced by an existing object "
                    + newInfoKey);
        }
        if (!Objects.equals(newInfoKey, oldInfoKey)) {
            addChange(ChangeType.DOCUMENT_INFO);
        }
        COSBase oldCat = resolve(oldTrailer.getItem(COSName.ROOT));
        COSBase newCat = resolve(newTrailer.getItem(COSName.ROOT));
        if (!(oldCat instanceof COSDictionary) || !(newCat instanceof COSDictionary)) {
            throw new IOException("[RC-017] Document catalog is not available");
        }
        oldCatalog = (COSDictionary) oldCat;
        newCatalog = (COSDictionary) newCat;
        // Read from the signed catalog, so the permissions in force before the appended revision
        // decide what it may do.
        docMdpLevel = docMdpLevel(oldCatalog);
        LOG.debug("DocMDP level of the signed revision: {}", docMdpLevel);
        return null;
    }

    /**
     * Rules RC-018 and RC-006..RC-010 - finds the signature of the signed revision; the objects of the signed revision
     * must lie in its signed bytes, and the offsets of the new and modified objects must be fine.
     */
    private String checkSignatureCoverage(Map<COSObjectKey, Long> oldTable, Map<COSObjectKey, Long> newTable) throws IOException {
        // The range found in the signed catalog supplies the gap bounds for both offset checks;
        // the old offsets are checked first.
        long[] range = findSignatureRange(oldCatalog);
        if (range == null) {
            throw new IOException("[RC-018] Signature dictionary of the signed revision not found");
        }
        String reason = checkOldObjectOffsets(oldTable, range);
        if (reason != null) {
            return reason;
        }
        return checkNewObjectOffsets(newTable, range);
    }

    /**
     * Collects the objects reachable from DSS / Extensions that are not also reachable from the rest of the signed
     * catalog, the /Info or the /Metadata: only they may be removed or modified.
     */
    private void collectProtectedKeys() {
        // Old /DSS and /Extensions are gathered together, while the new ones are gathered
        // separately and merged below.
        oldSignatureKeys = reachableFrom(oldCatalog.getItem(DSS), oldCatalog.getItem(EXTENSIONS));
        newDssKeys = reachableFrom(newCatalog.getItem(DSS));
        newSignatureKeys = reachableFrom(newCatalog.getItem(EXTENSIONS));
        // newSignatureKeys covers both DSS and Extensions. newDssKeys stays separate so that
        // checkUnclaimedChanges can pick the change type.
        newSignatureKeys.addAll(newDssKeys);

        metadataKey = keyOf(oldCatalog.getItem(COSName.METADATA));
        Set<COSObjectKey> protectedKeys = new HashSet<>();
        // the /Metadata stream is protected when it is also reachable from elsewhere
        findReachable(protectedKeys, null, rootsOf(oldCatalog, oldDocument.getTrailer().getItem(COSName.INFO),
                COSName.METADATA));
        // The first pass left /Metadata out of its roots, so finding its key here means the
        // catalog or /Info also references the stream elsewhere.
        metadataProtected = metadataKey != null && protectedKeys.contains(metadataKey);
        // Everything under /Metadata is then added, so objects shared between /Metadata and DSS or
        // Extensions are protected as well.
        findReachable(protectedKeys, null, oldCatalog.getItem(COSName.METADATA));

        // Protected keys are removed from all three sets: an object also used by the signed
        // content gets no DSS/Extensions allowance.
        oldSignatureKeys.removeAll(protectedKeys);
        newSignatureKeys.removeAll(protectedKeys);
        newDssKeys.removeAll(protectedKeys);
    }

    /** Rule RC-019 - only objects reachable from DSS / Extensions alone can be removed. */
    private String checkRemovedObjects(Map<COSObjectKey, Long> oldTable, Map<COSObjectKey, Long> newTable) {
        // A key in the old table but not the new one passes only when it was reachable solely from
        // the old DSS or Extensions; it then records DSS even if it came from Extensions.
        for (COSObjectKey key : oldTable.keySet()) {
            if (!newTable.containsKey(key)) {
                if (oldSignatureKeys.contains(key)) {
                    addChange(ChangeType.DSS);
                    continue;
                }
                return fail("[RC-019] Object " + key + " was removed");
            }
        }
        return null;
    }

    /**
     * Rule RC-020 - the new document must not reference a freed object, except objects reachable from DSS /
     * Extensions.
     */
    private String checkFreedReferences(FreedObjects freed) {
        // With nothing freed, no reference can be stale.
        if (freed.isEmpty()) {
            return null;
        }
        // Object numbers, not full keys, of DSS/Extensions objects from either revision are
        // exempt, so a freed number reused there is not reported.
        Set<Long> allowedNumbers = objectNumbers(oldSignatureKeys);
        allowedNumbers.addAll(objectNumbers(newSignatureKeys));
        COSDictionary newTrailer = newDocument.getTrailer();
        // searched from the /Root and /Info of the new trailer
        COSObjectKey stale = findReachable(new HashSet<>(),
                key -> freed.isStale(key.getNumber(), key.getGeneration())
                && !allowedNumbers.contains(key.getNumber()),
                newTrailer.getItem(COSName.ROOT), newTrailer.getItem(COSName.INFO));
        // The traversal stops at the first stale key it reaches, so a single offending object is
        // reported.
        return stale == null ? null : fail("[RC-020] Referenced object " + stale + " was freed");
    }

    /**
     * Examines the modified dictionaries by their role: the catalog, the AcroForm, the /Info, pages, signature fields
     * and their widgets, and the other form fields.
     */
    private String checkChangedObjects() throws IOException {
        // Taken from the new catalog; only an indirect AcroForm kept under the same key can appear
        // among the modified pairs and match it.
        COSObjectKey acroFormKey = keyOf(newCatalog.getItem(COSName.ACRO_FORM));
        for (ObjectPair pair : objectPairs()) {
            // Modified non-dictionaries such as arrays are left to checkChangedArrays,
            // checkStructTree and finally RC-022.
            if (!pair.bothDictionaries()) {
                continue;
            }
            COSObjectKey key = pair.key;
            COSDictionary oldDict = (COSDictionary) pair.oldValue;
            COSDictionary newDict = (COSDictionary) pair.newValue;
            if (oldDict instanceof COSStream || newDict instanceof COSStream) {
                // of the streams, only the unprotected /Metadata may be modified
                if (key.equals(metadataKey) && !metadataProtected && newDict instanceof COSStream
                        && COSName.METADATA.equals(newDict.getDictionaryObject(COSName.TYPE))) {
                    handledObjects.add(key);
                    addChange(ChangeType.METADATA);
                }
                continue;
            }
            String reason;
            // The first matching role wins, so a dictionary that is also the catalog or AcroForm
            // is checked only as that; page and field roles are judged from the old dictionary.
            if (key.equals(catalogKey)) {
                reason = checkCatalog(oldDict, newDict);
            } else if (key.equals(acroFormKey)) {
                reason = checkAcroFormChanged(oldDict, newDict);
            } else if (key.equals(newInfoKey) && key.equals(oldInfoKey)) {
                reason = checkInfoDictionary(key, oldDict, newDict);
            } else if (COSName.PAGE.equals(oldDict.getItem(COSName.TYPE))) {
                reason = checkPage(key, oldDict, newDict);
            } else if (isUnsignedSignatureField(oldDict)) {
                reason = checkSignatureField(key, oldDict, newDict);
            } else if (isWidgetOfUnsignedField(oldDict)) {
                reason = checkSignatureWidget(key, oldDict, newDict);
            } else if (isNonSignatureField(oldDict)) {
                reason = checkFormField(key, oldDict, newDict);
            } else {
                continue; // left to the later checks
            }
            if (reason != null) {
                return reason;
            }
            // Reached only when the role check passed; these keys are then exempt from RC-022.
            handledObjects.add(key);
        }
        return null;
    }

    /** Rule RC-021 - only /ModDate, /Producer and /Creator may change. */
    private String checkInfoDictionary(COSObjectKey key, COSDictionary oldDict, COSDictionary newDict) {
        // The first comparison ignores the three allowed keys to find forbidden changes; the
        // second, without exceptions, tells whether an allowed key changed at all so DOCUMENT_INFO
        // is recorded.
        if (!sameEntries(oldDict, newDict, COSName.MOD_DATE, COSName.PRODUCER, COSName.CREATOR)) {
            return fail("[RC-021] Document information dictionary " + key + " was modified");
        }
        if (!sameEntries(oldDict, newDict)) {
            addChange(ChangeType.DOCUMENT_INFO);
        }
        return null;
    }

    /** Rule RC-028 - the default resources of an AcroForm present in both revisions. */
    private String checkFormResources() {
        // Runs after the per-object checks and compares /DR of both AcroForms, which catches
        // resources rewritten in place when neither the AcroForm nor the catalog dictionary was
        // modified.
        COSBase oldAcroForm = resolve(oldCatalog.getItem(COSName.ACRO_FORM));
        COSBase newAcroForm = resolve(newCatalog.getItem(COSName.ACRO_FORM));
        if (!(oldAcroForm instanceof COSDictionary) || !(newAcroForm instanceof COSDictionary)) {
            return null;
        }
        return checkFormResourcesChanged(((COSDictionary) oldAcroForm).getItem(COSName.DR),
                ((COSDictionary) newAcroForm).getItem(COSName.DR));
    }

    /** Rule RC-022 - every modified object must have been accepted by one of the checks. */
    private String checkUnclaimedChanges() {
        // Iterates what is left after dropUnchangedPairs; an object gets the DSS/Extensions
        // allowance only if it lies solely under them in both revisions, with DSS chosen when the
        // new /DSS reaches it.
        for (COSObjectKey key : modifiedObjects) {
            if (handledObjects.contains(key)) {
                continue;
            }
            // objects reachable only from DSS / Extensions in both revisions may be modified
            if (oldSignatureKeys.contains(key) && newSignatureKeys.contains(key)) {
                addChange(newDssKeys.contains(key) ? ChangeType.DSS : ChangeType.EXTENSIONS);
                continue;
            }
            return fail("[RC-022] Object " + key + " was modified");
        }
        return null;
    }

    /** The permissions level 1 ("no changes of the document are permitted") forbids adding signatures. */
    private boolean allowsFormFill() {
        // Levels 0 (no DocMDP signature), 2 and 3 allow new signatures and level 1 does not;
        // document timestamps bypass this in isSignatureValue.
        return docMdpLevel != 1;
    }

    /** The permissions level 2 ("filling in forms and signing are permitted") forbids adding comments. */
    private boolean allowsComments() {
        // Only an explicit /P of 3 allows comments; level 0, with no DocMDP signature at all, does
        // not.
        return docMdpLevel == 3;
    }

    /**
     * Reads /Perms /DocMDP /Reference, then /TransformParams /P of the first reference using the
     * DocMDP transform with parameters. No /Perms or /DocMDP gives 0; no /Reference array, no such
     * reference or no /P gives 2. For example /P 3 gives 3, while /P 5 or a non-number gives 1.
     */
    private static int docMdpLevel(COSDictionary catalog) {
        COSBase perms = resolve(catalog.getItem(COSName.PERMS));
        if (!(perms instanceof COSDictionary)) {
            return 0;
        }
        COSBase sig = resolve(((COSDictionary) perms).getItem(DOC_MDP));
        if (!(sig instanceof COSDictionary)) {
            return 0;
        }
        COSBase refs = resolve(((COSDictionary) sig).getItem(REFERENCE));
        if (!(refs instanceof COSArray)) {
            return 2;
        }
        for (int i = 0; i < ((COSArray) refs).size(); i++) {
            COSBase ref = resolve(((COSArray) refs).get(i));
            if (!(ref instanceof COSDictionary)
                    || !DOC_MDP.equals(resolve(((COSDictionary) ref).getItem(TRANSFORM_METHOD)))) {
                continue;
            }
            COSBase params = resolve(((COSDictionary) ref).getItem(TRANSFORM_PARAMS));
            if (!(params instanceof COSDictionary)) {
                continue;
            }
            COSBase p = resolve(((COSDictionary) params).getItem(COSName.P));
            if (p == null) {
                return 2;
            }
            if (p instanceof COSNumber) {
                int value = ((COSNumber) p).intValue();
                if (value >= 1 && value <= 3) {
                    return value;
                }
            }
            return 1; // the most stringent level for the unexpected values
        }
        return 2;  // the default permissions level
    }

    /**
     * The AcroForm is compared here when it is direct in the new catalog or newly added. When both
     * catalogs hold indirect references, RC-023 compares them by key and checkChangedObjects
     * checks the object itself; a direct old and indirect new AcroForm, or a removed one, fails
     * RC-023.
     */
    private String checkCatalog(COSDictionary oldDict, COSDictionary newDict) {
        COSBase oldAcro = oldDict.getItem(COSName.ACRO_FORM);
        COSBase newAcro = newDict.getItem(COSName.ACRO_FORM);
        COSName[] ignore = IGNORED_KEYS;
        if (oldAcro instanceof COSDictionary && newAcro instanceof COSDictionary) {
            String reason = checkAcroFormChanged((COSDictionary) oldAcro, (COSDictionary) newAcro);
            if (reason != null) {
                return reason;
            }
            ignore = IGNORED_KEYS_WITH_FORM;
        } else if (oldAcro instanceof COSObject && newAcro instanceof COSDictionary
                && !(newAcro instanceof COSStream)
                && resolve(oldAcro) instanceof COSDictionary && !(resolve(oldAcro) instanceof COSStream)) {
            String reason = checkAcroFormChanged((COSDictionary) resolve(oldAcro), (COSDictionary) newAcro);
            if (reason != null) {
                return reason;
            }
            ignore = IGNORED_KEYS_WITH_FORM;
        } else if (oldAcro == null && newAcro != null) {
            // a newly added AcroForm
            String reason = checkNewAcroForm(newAcro);
            if (reason != null) {
                return reason;
            }
            ignore = IGNORED_KEYS_WITH_FORM;
        }
        // Output intents are checked before RC-023, because both ignore lists leave /OutputIntents
        // out of that comparison.
        if (!sameValue(oldDict.getItem(OUTPUT_INTENTS), newDict.getItem(OUTPUT_INTENTS))) {
            String reason = checkOutputIntents(oldDict.getItem(OUTPUT_INTENTS), newDict.getItem(OUTPUT_INTENTS));
            if (reason != null) {
                return reason;
            }
            addChange(ChangeType.OUTPUT_INTENTS);
        }
        // Every catalog entry outside the ignore list must be equal: direct values by content,
        // indirect ones by key.
        if (!sameEntries(oldDict, newDict, ignore)) {
            return fail("[RC-023] Document catalog was modified");
        }
        // Ignored entries that differ are recorded as change types; /Version, /PieceInfo and /Lang
        // share the CATALOG type.
        if (!sameValue(oldDict.getItem(DSS), newDict.getItem(DSS))) {
            addChange(ChangeType.DSS);
        }
        if (!sameValue(oldDict.getItem(EXTENSIONS), newDict.getItem(EXTENSIONS))) {
            addChange(ChangeType.EXTENSIONS);
        }
        if (!sameValue(oldDict.getItem(COSName.METADATA), newDict.getItem(COSName.METADATA))) {
            addChange(ChangeType.METADATA);
        }
        if (!sameValue(oldDict.getItem(COSName.VERSION), newDict.getItem(COSName.VERSION))
                || !sameValue(oldDict.getItem(PIECE_INFO), newDict.getItem(PIECE_INFO))
                || !sameValue(oldDict.getItem(COSName.LANG), newDict.getItem(COSName.LANG))) {
            addChange(ChangeType.CATALOG);
        }
        return null;
    }

    /**
     * Rules RC-069..RC-076 - output intents may only be added where there were none: a new array of new GTS_PDFA1
     * output intents, each with a new profile stream if it has one.
     */
    private String checkOutputIntents(COSBase oldRaw, COSBase newRaw) {
        // Reached only when the entry differs; an existing non-null old value means the intents
        // were modified, and only adding them is allowed.
        if (resolve(oldRaw) != null && resolve(oldRaw) != COSNull.NULL) {
            return fail("[RC-069] Output intents were modified");
        }
        COSBase arrayBase = resolve(newRaw);
        if (!(arrayBase instanceof COSArray) || arrayBase instanceof COSStream) {
            return fail("[RC-070] Output intents are invalid");
        }
        // A direct array is accepted; an indirect one must be created in this revision, and the
        // same holds for each intent in it.
        COSObjectKey arrayKey = keyOf(newRaw);
        if (arrayKey != null && !newObjects.contains(arrayKey)) {
            return fail("[RC-071] Output intents are not a new object");
        }
        COSArray intents = (COSArray) arrayBase;
        for (int i = 0; i < intents.size(); i++) {
            COSBase raw = intents.get(i);
            COSBase resolved = resolve(raw);
            COSObjectKey key = keyOf(raw);
            if (!(resolved instanceof COSDictionary) || resolved instanceof COSStream
                    || (key != null && !newObjects.contains(key))) {
                return fail("[RC-072] Output intent " + i + " is not a new dictionary");
            }
            COSDictionary intent = (COSDictionary) resolved;
            // Keys outside INTENT_KEYS are tolerated only with a null or absent value.
            for (COSName name : intent.keySet()) {
                if (!INTENT_KEYS.contains(name) && !isNullOrAbsent(intent.getItem(name))) {
                    return fail("[RC-073] Output intent contains unexpected key /" + name.getName());
                }
            }
            COSBase type = intent.getItem(COSName.TYPE);
            // /Type may be omitted, but when present must be /OutputIntent.
            if (type != null && !OUTPUT_INTENT.equals(type)) {
                return fail("[RC-074] Output intent has an invalid /Type");
            }
            if (!GTS_PDFA1.equals(intent.getItem(COSName.S))) {
                return fail("[RC-075] Output intent type is not permitted");
            }
            COSBase profileRaw = intent.getItem(DEST_OUTPUT_PROFILE);
            // A missing profile is fine; a present one must be an indirect stream created in this
            // revision, so an existing stream cannot be attached.
            if (profileRaw != null) {
                COSObjectKey profileKey = keyOf(profileRaw);
                if (profileKey == null || !newObjects.contains(profileKey)
                        || !(resolve(profileRaw) instanceof COSStream)) {
                    return fail("[RC-076] Output intent profile was not added");
                }
            }
        }
        return null;
    }

    /**
     * Rules RC-024..RC-026 - a newly added AcroForm must be a new dictionary with only the allowed keys. The /Fields are
     * examined by checkAnnotationArray().
     */
    private String checkNewAcroForm(COSBase newRaw) {
        // The new AcroForm may be direct in the catalog or an indirect object created in this
        // revision.
        COSBase resolved = resolve(newRaw);
        if (!(resolved instanceof COSDictionary) || resolved instanceof COSStream) {
            return fail("[RC-024] AcroForm is invalid");
        }
        COSObjectKey formKey = keyOf(newRaw);
        if (formKey != null && !newObjects.contains(formKey)) {
            return fail("[RC-025] AcroForm was modified");
        }
        COSDictionary form = (COSDictionary) resolved;
        // Only /Fields, /SigFlags, /DR, /NeedAppearances, /DA and /Q may carry a value.
        for (COSName name : form.keySet()) {
            if (!COSName.FIELDS.equals(name) && !COSName.SIG_FLAGS.equals(name) && !COSName.DR.equals(name)
                    && !NEED_APPEARANCES.equals(name) && !DA.equals(name) && !QUADDING.equals(name)
                    && form.getItem(name) != null) {
                return fail("[RC-026] New AcroForm contains unexpected key /" + name.getName());
            }
        }
        if (form.getItem(NEED_APPEARANCES) != null || form.getItem(DA) != null
                || form.getItem(QUADDING) != null) {
            addChange(ChangeType.FORM_DEFAULTS);
        }
        // A null old value makes any /DR count as added resources.
        String reason = checkFormResourcesChanged(null, form.getItem(COSName.DR));
        if (reason != null) {
            return reason;
        }
        COSBase sigFlags = form.getItem(COSName.SIG_FLAGS);
        if (sigFlags != null) {
            addChange(ChangeType.SIG_FLAGS);
        }
        // With no old array and no page, each listed field must be a new signed signature field.
        reason = checkAnnotationArray(null, form.getItem(COSName.FIELDS), null, null, "AcroForm fields");
        if (reason != null) {
            return reason;
        }
        if (formKey != null) {
            handledObjects.add(formKey);
        }
        return null;
    }

    /**
     * Shared by the direct AcroForm path in checkCatalog and the indirect one in
     * checkChangedObjects; apart from the six listed keys the dictionaries must be equal, and the
     * /Fields arrays are compared last.
     */
    private String checkAcroFormChanged(COSDictionary oldDict, COSDictionary newDict) {
        if (!sameEntries(oldDict, newDict, COSName.FIELDS, COSName.SIG_FLAGS, COSName.DR, NEED_APPEARANCES, DA,
                QUADDING)) {
            return fail("[RC-027] AcroForm was modified");
        }
        if (!sameValue(oldDict.getItem(NEED_APPEARANCES), newDict.getItem(NEED_APPEARANCES))
                || !sameValue(oldDict.getItem(DA), newDict.getItem(DA))
                || !sameValue(oldDict.getItem(QUADDING), newDict.getItem(QUADDING))) {
            addChange(ChangeType.FORM_DEFAULTS);
        }
        String reason = checkFormResourcesChanged(oldDict.getItem(COSName.DR), newDict.getItem(COSName.DR));
        if (reason != null) {
            return reason;
        }
        if (!sameValue(oldDict.getItem(COSName.SIG_FLAGS), newDict.getItem(COSName.SIG_FLAGS))) {
            addChange(ChangeType.SIG_FLAGS);
        }
        return checkAnnotationArray(oldDict.getItem(COSName.FIELDS), newDict.getItem(COSName.FIELDS), null, null,
                "AcroForm fields");
    }

    /**
     * Rule RC-028 - the default resources may be added, removed or changed category by category; anything else is
     * rejected.
     */
    private String checkFormResourcesChanged(COSBase oldRaw, COSBase newRaw) {
        COSObjectKey oldKey = keyOf(oldRaw);
        COSObjectKey newKey = keyOf(newRaw);
        // unchanged when neither the resources nor any of their categories were modified
        boolean categoryModified = hasChangedEntry(resolve(newRaw));
        // The same indirect /DR that was not rewritten, with no entry pointing to a rewritten
        // object, needs no further check.
        if (oldKey != null && oldKey.equals(newKey) && !modifiedObjects.contains(oldKey) && !categoryModified) {
            return null;
        }
        // The same holds for a direct or absent /DR whose content is equal.
        if (oldKey == null && newKey == null && sameValue(oldRaw, newRaw) && !categoryModified) {
            return null;
        }
        COSBase oldResolved = resolve(oldRaw);
        COSBase newResolved = resolve(newRaw);
        // No old resources: any new /DR counts as an addition.
        if (oldResolved == null) {
            // added resources
            if (newResolved != null) {
                addChange(ChangeType.FORM_RESOURCES);
            }
            return null;
        }
        if (oldResolved instanceof COSDictionary && !(oldResolved instanceof COSStream)
                && (newResolved == null || newResolved == COSNull.NULL)) {
            // removed resources
            addChange(ChangeType.FORM_RESOURCES);
            if (oldKey != null) {
                handledObjects.add(oldKey);
            }
            return null;
        }
        // Other shape changes, such as a stream or non-dictionary on either side, are rejected.
        if (!(oldResolved instanceof COSDictionary) || !(newResolved instanceof COSDictionary)
                || (oldResolved instanceof COSStream) || (newResolved instanceof COSStream)) {
            return fail("[RC-028] AcroForm default resources were modified");
        }
        COSDictionary oldRes = (COSDictionary) oldResolved;
        COSDictionary newRes = (COSDictionary) newResolved;
        boolean extended = false;
        boolean replaced = false;
        // Only categories of the old /DR are examined. A category is replaced when removed, no
        // longer a plain dictionary, or when an old entry differs; entries added to a category are
        // allowed. For example old /Font << /Helv 5 0 R >> rewritten in place as << /Helv 5 0 R
        // /ZaDb 9 0 R >> is extended.
        for (COSName category : oldRes.keySet()) {
            COSBase oldCategory = oldRes.getItem(category);
            COSBase newCategory = newRes.getItem(category);
            COSObjectKey categoryKey = keyOf(oldCategory);
            // inPlace means the category is the same indirect object rewritten in this revision,
            // so its equal reference hides a content change.
            boolean inPlace = categoryKey != null && categoryKey.equals(keyOf(newCategory))
                    && modifiedObjects.contains(categoryKey);
            if (sameValue(oldCategory, newCategory) && !inPlace) {
                continue;
            }
            COSBase oldCategoryDict = resolve(oldCategory);
            COSBase newCategoryDict = resolve(newCategory);
            if (newCategoryDict == null || newCategoryDict == COSNull.NULL) {
                replaced = true;
                continue;
            }
            if (!(oldCategoryDict instanceof COSDictionary) || !(newCategoryDict instanceof COSDictionary)
                    || (oldCategoryDict instanceof COSStream) || (newCategoryDict instanceof COSStream)) {
                replaced = true;
                continue;
            }
            COSDictionary oldEntries = (COSDictionary) oldCategoryDict;
            COSDictionary newEntries = (COSDictionary) newCategoryDict;
            for (COSName name : oldEntries.keySet()) {
                if (!sameValue(oldEntries.getItem(name), newEntries.getItem(name))) {
                    replaced = true;
                }
            }
            if (inPlace) {
                handledObjects.add(categoryKey);
                extended = true;
            }
        }
        // New categories show up as a sameEntries difference, and a /DR kept under the same key
        // that reaches this point records the change too.
        if (extended || replaced || !sameEntries(oldRes, newRes) || (oldKey != null && oldKey.equals(newKey))) {
            addChange(ChangeType.FORM_RESOURCES);
        }
        if (oldKey != null && oldKey.equals(newKey)) {
            handledObjects.add(oldKey);
        }
        return null;
    }

    /** Whether any entry of the dictionary refers to an object that was modified. */
    private boolean hasChangedEntry(COSBase dict) {
        // Looks one level deep only: references nested inside direct entries are not inspected.
        if (dict instanceof COSDictionary) {
            for (COSBase value : ((COSDictionary) dict).getValues()) {
                COSObjectKey key = keyOf(value);
                if (key != null && modifiedObjects.contains(key)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Rule RC-029 - besides /Tabs, /PieceInfo and /LastModified, a page may only change its annotations. */
    private String checkPage(COSObjectKey pageKey, COSDictionary oldDict, COSDictionary newDict) {
        // Besides /Annots, the three listed keys may change and record PAGE; the annotations are
        // then compared with this page's key and dictionary so new visible ones count toward its
        // coverage.
        if (!sameEntries(oldDict, newDict, COSName.ANNOTS, TABS, PIECE_INFO, COSName.LAST_MODIFIED)) {
            return fail("[RC-029] Page was modified");
        }
        if (!sameValue(oldDict.getItem(TABS), newDict.getItem(TABS))
                || !sameValue(oldDict.getItem(PIECE_INFO), newDict.getItem(PIECE_INFO))
                || !sameValue(oldDict.getItem(COSName.LAST_MODIFIED), newDict.getItem(COSName.LAST_MODIFIED))) {
            addChange(ChangeType.PAGE);
        }
        return checkAnnotationArray(oldDict.getItem(COSName.ANNOTS), newDict.getItem(COSName.ANNOTS), pageKey, newDict,
                "Page annotations");
    }

    /**
     * Rules RC-030..RC-033 - the previously unsigned signature field: only a new signature value and the appearance may
     * be added; a value of a widget may be used only once.
     */
    private String checkSignatureField(COSObjectKey key, COSDictionary oldDict, COSDictionary newDict) {
        // The old field had /FT /Sig and no /V.
        COSBase value = newDict.getItem(COSName.V);
        if (value == null) {
            // without a signature the field must stay the same
            return sameEntries(oldDict, newDict) ? null : fail(
                    "[RC-030] Signature field " + key + " was modified without a signature");
        }
        // With a value, only /V and /AP may differ.
        if (!sameEntries(oldDict, newDict, COSName.V, COSName.AP)) {
            return fail("[RC-031] Signature field " + key + " was modified");
        }
        COSObjectKey valueKey = keyOf(value);
        // The value must be an indirect object created in this revision that isSignatureValue
        // accepts, so an old signature dictionary cannot be reused.
        if (valueKey == null || !newObjects.contains(valueKey) || !isSignatureValue(value)) {
            return fail("[RC-032] Signature field " + key + " has an invalid value");
        }
        recordSignatureType(value);
        // A field merged with its widget is recognised by /Subtype /Widget, /Rect or /AP; it must
        // claim its value once and pass the coverage check for the page listing it, if any.
        if (WIDGET.equals(newDict.getDictionaryObject(COSName.SUBTYPE)) || newDict.containsKey(COSName.RECT)
                || newDict.containsKey(COSName.AP)) {
            if (!usedSignatureValues.add(valueKey)) {
                return fail("[RC-033] Signature value " + valueKey + " is used by more than one widget");
            }
            return checkVisibleWidget(key, newDict, pageByAnnot.get(key));
        }
        // the field is not a widget itself
        return null;
    }

    /**
     * Rules RC-034..RC-038 - the widget of a previously unsigned signature field: its appearance may change only together
     * with a new signature value in its modified parent field.
     */
    private String checkSignatureWidget(COSObjectKey key, COSDictionary oldDict, COSDictionary newDict) {
        // Only /AP, /F, /MK, /Ff and /DA may differ in the widget.
        if (!sameEntries(oldDict, newDict, COSName.AP, COSName.F, MK, FF, DA)) {
            return fail("[RC-034] Signature widget " + key + " was modified");
        }
        if (!noHidingFlagsAdded(oldDict, newDict)) {
            // newly set hiding flags could conceal the signature
            return fail("[RC-035] Signature widget " + key + " flags were changed to hide the content");
        }
        if (sameEntries(oldDict, newDict)) {
            return null;
        }
        // Any change beyond /AP records FORM_APPEARANCE.
        if (!sameEntries(oldDict, newDict, COSName.AP)) {
            addChange(ChangeType.FORM_APPEARANCE);
        }
        // The parent field must itself be modified; checkChangedObjects examines it separately as
        // an unsigned signature field.
        COSObjectKey parentKey = keyOf(newDict.getItem(COSName.PARENT));
        COSBase parent = resolve(newDict.getItem(COSName.PARENT));
        if (parentKey == null || !modifiedObjects.contains(parentKey) || !(parent instanceof COSDictionary)) {
            return fail("[RC-036] Signature widget " + key + " appearance was changed without a signature");
        }
        COSBase value = ((COSDictionary) parent).getItem(COSName.V);
        // The parent must now hold a new signature value, and claiming it here stops a second
        // widget from showing the same signature.
        COSObjectKey valueKey = keyOf(value);
        if (valueKey == null || !newObjects.contains(valueKey) || !isSignatureValue(value)) {
            return fail("[RC-037] Signature widget " + key + " appearance was changed without a signature");
        }
        recordSignatureType(value);
        if (!usedSignatureValues.add(valueKey)) {
            return fail("[RC-038] Signature value " + valueKey + " is used by more than one widget");
        }
        return checkVisibleWidget(key, newDict, pageByAnnot.get(key));
    }

    /**
     * Whether the value is a document timestamp, or - if the DocMDP level allows signing - a signature dictionary.
     */
    private boolean isSignatureValue(COSBase v) {
        // An untyped dictionary counts as a signature when it has both /ByteRange and /Contents.
        COSBase resolved = resolve(v);
        if (!(resolved instanceof COSDictionary)) {
            return false;
        }
        COSDictionary sig = (COSDictionary) resolved;
        COSBase type = sig.getDictionaryObject(COSName.TYPE);
        boolean timestamp = COSName.DOC_TIME_STAMP.equals(type)
                || ETSI_RFC3161.equals(sig.getDictionaryObject(COSName.SUB_FILTER));
        if (timestamp) {
            // a document timestamp does not require signing rights
            return true;
        }
        if (!allowsFormFill()) {
            return false;
        }
        return COSName.SIG.equals(type) || (type == null && sig.containsKey(COSName.BYTERANGE)
                && sig.containsKey(COSName.CONTENTS));
    }

    /**
     * Rules RC-039..RC-046 - compares annotation arrays (also the AcroForm /Fields): no entry may be removed, and new
     * entries may only be new signed signature fields / widgets or, where allowed, new comments.
     */
    private String checkAnnotationArray(COSBase oldRaw, COSBase newRaw, COSObjectKey pageKey, COSDictionary page, String label) {
        // The page argument chooses the mode: null means the AcroForm /Fields array, where only
        // new signed signature fields may be added; otherwise page annotations, where comments and
        // signature widgets may be added.
        boolean pageAnnots = page != null;
        COSBase oldResolved = resolve(oldRaw);
        COSBase newResolved = resolve(newRaw);
        // An old non-array is rejected, and a missing new value passes only if the old one was
        // missing too.
        if (oldResolved != null && !(oldResolved instanceof COSArray)) {
            return fail("[RC-039] " + label + " are invalid");
        }
        if (newResolved == null) {
            return oldResolved == null ? null : fail("[RC-040] " + label + " were removed");
        }
        if (!(newResolved instanceof COSArray)) {
            return fail("[RC-041] " + label + " are invalid");
        }

        // When no old array existed, oldArr is null and yields an empty item list.
        COSArray oldArr = (COSArray) oldResolved;
        COSArray newArr = (COSArray) newResolved;
        List<COSBase> oldItems = toItemList(oldArr);
        List<COSBase> newItems = toItemList(newArr);
        ItemSet oldSet = new ItemSet(oldItems);

        // Entries also present in the old array, by reference or by direct content, are skipped;
        // each remaining one must be an indirect dictionary created in this revision.
        for (COSBase item : newItems) {
            if (oldSet.contains(item)) {
                continue;
            }
            COSObjectKey key = keyOf(item);
            COSBase resolved = resolve(item);
            if (key == null || !newObjects.contains(key) || !(resolved instanceof COSDictionary)) {
                return fail("[RC-042] " + label + " contain unexpected new entries: " + key);
            }
            COSDictionary dict = (COSDictionary) resolved;

            if (!pageAnnots) {
                // a new AcroForm field must be a signed signature field
                if (!isSignedField(dict)) {
                    return fail("[RC-043] " + label + " contain unexpected new entries: " + key);
                }
                String reason = checkNewFieldKeys(key, dict);
                if (reason != null) {
                    return reason;
                }
                recordSignatureType(dict.getItem(COSName.V));
                continue;
            }

            // Text and Popup annotations are accepted as comments only at DocMDP level 3; at other
            // levels they are not widgets and fail RC-044.
            COSBase subtype = dict.getDictionaryObject(COSName.SUBTYPE);
            if (allowsComments() && (TEXT.equals(subtype) || POPUP.equals(subtype))) {
                String reason = checkNewComment(key, dict, pageKey);
                if (reason != null) {
                    return reason;
                }
                addChange(ChangeType.COMMENT);
                handledAnnotations.add(key);
                continue;
            }

            // A widget's field is the widget itself when it has /FT, else its newly created
            // parent; both dictionaries must keep to WIDGET_KEYS.
            COSDictionary field = WIDGET.equals(subtype) ? fieldOf(dict) : null;
            if (field == null || !isSignedField(field)) {
                return fail("[RC-044] " + label + " contain unexpected new entry " + key
                        + " " + (subtype instanceof COSName ? ("/" + ((COSName) subtype).getName()) : subtype));
            }
            String reason = checkNewFieldKeys(key, dict);
            if (reason != null) {
                return reason;
            }
            if (field != dict) {
                reason = checkNewFieldKeys(keyOf(dict.getItem(COSName.PARENT)), field);
                if (reason != null) {
                    return reason;
                }
            }
            // Each signature value may back one widget only; a second widget naming the same value
            // fails RC-045.
            COSObjectKey valueKey = keyOf(field.getItem(COSName.V));
            if (!usedSignatureValues.add(valueKey)) {
                return fail("[RC-045] Signature value " + valueKey + " is used by more than one widget");
            }
            reason = checkVisibleWidget(key, dict, pageKey);
            if (reason != null) {
                return reason;
            }
            recordSignatureType(field.getItem(COSName.V));
            handledAnnotations.add(key);
        }

        // Every old entry must still be present; reordering is allowed.
        ItemSet newSet = new ItemSet(newItems);
        for (COSBase item : oldItems) {
            if (!newSet.contains(item)) {
                return fail("[RC-046] " + label + " were removed");
            }
        }

        // The array object itself counts as accepted, so a rewritten indirect /Annots or /Fields
        // array does not fail RC-022 or get checked again in checkChangedArrays.
        COSObjectKey arrayKey = keyOf(newRaw);
        if (arrayKey != null) {
            handledObjects.add(arrayKey);
        }
        return null;
    }

    /** Rule RC-047 - a new signature field / widget may only contain the keys of {@link #WIDGET_KEYS}. */
    private static String checkNewFieldKeys(COSObjectKey key, COSDictionary dict) {
        for (COSName name : dict.keySet()) {
            if (!WIDGET_KEYS.contains(name)) {
                return fail("[RC-047] New signature field / widget " + key + " contains unexpected key /"
                        + name.getName());
            }
        }
        return null;
    }

    /** Rule RC-048 - only the keys defined for comments are allowed. */
    private static String checkNewCommentKeys(COSObjectKey key, COSDictionary dict) {
        for (COSName name : dict.keySet()) {
            if (!COMMENT_KEYS.contains(name)) {
                return fail("[RC-048] New comment " + key + " contains unexpected key /" + name.getName());
            }
        }
        return null;
    }

    /** Rules RC-048..RC-054 - examines a new comment and its popup window. */
    private String checkNewComment(COSObjectKey key, COSDictionary annot, COSObjectKey pageKey) {
        // A listed Popup is checked without a known parent and counts as visible only when /Open
        // is true; a Text comment counts as visible when it has /AP.
        String reason = checkNewCommentKeys(key, annot);
        if (reason != null) {
            return reason;
        }
        COSBase subtype = annot.getDictionaryObject(COSName.SUBTYPE);
        if (POPUP.equals(subtype)) {
            // Popup windows can be listed on their own
            reason = checkNewPopup(key, annot, null);
            if (reason != null) {
                return reason;
            }
            return checkWidgetCoverage(key, annot, pageKey, annot.getBoolean(COSName.getPDFName("Open"), false));
        }
        if (annot.containsKey(COSName.PARENT)) {
            return fail("[RC-049] New comment " + key + " has an unexpected /Parent");
        }
        // /IRT, if present, must resolve to a dictionary, which may be an existing annotation.
        COSBase irt = annot.getItem(IRT);
        if (irt != null && !(resolve(irt) instanceof COSDictionary)) {
            return fail("[RC-050] New comment " + key + " has an invalid /IRT");
        }
        // A referenced popup must be a new indirect dictionary whose /Parent is this very comment.
        COSBase popupRaw = annot.getItem(POPUP);
        if (popupRaw != null) {
            COSObjectKey popupKey = keyOf(popupRaw);
            COSBase popup = resolve(popupRaw);
            if (popupKey == null || !newObjects.contains(popupKey) || !(popup instanceof COSDictionary)) {
                return fail("[RC-051] New comment " + key + " has an invalid /Popup");
            }
            reason = checkNewCommentKeys(popupKey, (COSDictionary) popup);
            if (reason != null) {
                return reason;
            }
            reason = checkNewPopup(popupKey, (COSDictionary) popup, key);
            if (reason != null) {
                return reason;
            }
        }
        return checkWidgetCoverage(key, annot, pageKey, annot.getItem(COSName.AP) != null);
    }

    /**
     * A popup may carry neither its own /AP nor a further /Popup, and its /Parent must be a newly
     * created /Text annotation; a null expectedParent skips the identity test for popups listed on
     * their own.
     */
    private String checkNewPopup(COSObjectKey key, COSDictionary popup, COSObjectKey expectedParent) {
        if (!POPUP.equals(popup.getDictionaryObject(COSName.SUBTYPE))) {
            return fail("[RC-052] New comment popup " + key + " is not a /Popup");
        }
        if (popup.containsKey(COSName.AP) || popup.containsKey(POPUP)) {
            return fail("[RC-053] New comment popup " + key + " contains unexpected entries");
        }
        COSBase parentRaw = popup.getItem(COSName.PARENT);
        COSObjectKey parentKey = keyOf(parentRaw);
        COSBase parent = resolve(parentRaw);
        if (parentKey == null || !newObjects.contains(parentKey) || !(parent instanceof COSDictionary)
                || !TEXT.equals(((COSDictionary) parent).getDictionaryObject(COSName.SUBTYPE))
                || (expectedParent != null && !expectedParent.equals(parentKey))) {
            return fail("[RC-054] New comment popup " + key + " does not belong to a new comment");
        }
        return null;
    }

    /** The field of a widget: the widget itself when it has /FT, otherwise its new parent. */
    private COSDictionary fieldOf(COSDictionary widget) {
        // Returns null when the widget has no /FT and its /Parent is missing, direct, pre-existing
        // or not a dictionary; callers then treat it as having no signature field.
        if (widget.getDictionaryObject(COSName.FT) != null) {
            return widget;
        }
        COSBase parentRaw = widget.getItem(COSName.PARENT);
        COSObjectKey parentKey = keyOf(parentRaw);
        if (parentKey == null || !newObjects.contains(parentKey)) {
            return null;
        }
        COSBase parent = resolve(parentRaw);
        return parent instanceof COSDictionary ? (COSDictionary) parent : null;
    }

    /** Whether the field is a signature field with a new signature value. */
    private boolean isSignedField(COSDictionary field) {
        // Requires /FT /Sig on the dictionary itself, not inherited, and a /V that is a new
        // indirect signature value.
        if (field == null || !COSName.SIG.equals(field.getDictionaryObject(COSName.FT))) {
            return false;
        }
        COSBase value = field.getItem(COSName.V);
        COSObjectKey valueKey = keyOf(value);
        return valueKey != null && newObjects.contains(valueKey) && isSignatureValue(value);
    }

    /**
     * Visible new signatures / comments may together cover at most 75% of a page.
     */
    private String checkVisibleWidget(COSObjectKey key, COSDictionary widget, COSObjectKey pageKey) {
        // Signature widgets count as visible when they have /AP.
        return checkWidgetCoverage(key, widget, pageKey, widget.getItem(COSName.AP) != null);
    }

    /**
     * A missing or malformed /Rect fails only for visible annotations; rectangles with zero width
     * or height cover nothing.
     */
    private String checkWidgetCoverage(COSObjectKey key, COSDictionary widget, COSObjectKey pageKey, boolean visible) {
        float[] rect = rectOf(widget);
        if (rect == null) {
            return visible ? fail("[RC-055] Visible annotation " + key + " has an invalid /Rect") : null;
        }
        if (!visible || rect[2] <= 0 || rect[3] <= 0) {
            return null;
        }
        // the NoZoom flag is allowed only for text comments
        COSBase flags = widget.getDictionaryObject(COSName.F);
        if (flags instanceof COSNumber && (((COSNumber) flags).intValue() & NO_ZOOM_BIT) != 0 && !TEXT.equals(
                widget.getDictionaryObject(COSName.SUBTYPE))) {
            return fail("[RC-056] Visible annotation " + key + " has the NoZoom flag");
        }
        if (pageKey == null) {
            // the coverage of an annotation outside the page tree is not counted
            LOG.debug("New visible signature widget {} is not attached to a page", key);
            return null;
        }
        // An unknown page or a page area of 0 counts as full coverage, which exceeds the limit.
        // For a 612 x 792 page and a 200 x 50 widget, coverage is 10000 / 484704, about 2%, added
        // to earlier annotations on that page.
        float area = pageArea(pages.get(pageKey));
        float coverage = area > 0 ? (rect[2] * rect[3]) / area : 1f;
        float total = coverage + pageCoverage.getOrDefault(pageKey, 0f);
        if (total > MAX_PAGE_COVERAGE) {
            return fail("[RC-057] Visible signatures / comments cover " + Math.round(total * 100)
                    + "% of page " + pageKey + " (annotation " + key + ")");
        }
        // The total is stored only after passing, so a rejected annotation does not add to the
        // page.
        pageCoverage.put(pageKey, total);
        if (LOG.isDebugEnabled()) {
            LOG.debug("New visible signature widget {} {}x{} ({}% of the page)", key, rect[2], rect[3],
                    Math.round(coverage * 100));
        }
        return null;
    }

    /** The visible page area: the /MediaBox intersected with the /CropBox. */
    private static float pageArea(COSDictionary page) {
        // With no usable /MediaBox the area is 0; without a /CropBox it is the media box area.
        if (page == null) {
            return 0f;
        }
        float[] mediaBox = inheritedBox(page, COSName.MEDIA_BOX);
        if (mediaBox == null) {
            return 0f;
        }
        float[] cropBox = inheritedBox(page, COSName.CROP_BOX);
        if (cropBox == null) {
            return mediaBox[2] * mediaBox[3];
        }
        // Intersection of the normalised boxes: MediaBox [0 0 612 792] and CropBox [36 36 576 756]
        // give w = min(612, 576) - max(0, 36) = 540 and h = 720, an area of 388800; no overlap or
        // a non-finite product gives 0.
        float w = Math.min(mediaBox[0] + mediaBox[2], cropBox[0] + cropBox[2]) - Math.max(mediaBox[0], cropBox[0]);
        float h = Math.min(mediaBox[1] + mediaBox[3], cropBox[1] + cropBox[3]) - Math.max(mediaBox[1], cropBox[1]);
        return w > 0 && h > 0 && isFiniteFloat(w * h) ? w * h : 0f;
    }

    /** Looks up the inherited /MediaBox or /CropBox by walking the page tree up. */
    private static float[] inheritedBox(COSDictionary page, COSName name) {
        // Checks at most MAX_TREE_DEPTH + 1 nodes; the nearest node containing the key decides,
        // and an invalid box there gives null without looking further up.
        int depth = 0;
        for (COSDictionary node = page; node != null && depth <= MAX_TREE_DEPTH; depth++) {
            if (node.containsKey(name)) {
                return validBox(node, name);
            }
            COSBase parent = node.getDictionaryObject(COSName.PARENT);
            node = parent instanceof COSDictionary ? (COSDictionary) parent : null;
        }
        return null;
    }

    /**
     * Rejects boxes with zero width or height after normalising.
     */
    private static float[] validBox(COSDictionary dict, COSName name) {
        float[] box = readBox(dict, name);
        return box != null && box[2] > 0 && box[3] > 0 ? box : null;
    }

    private static float[] rectOf(COSDictionary annot) {
        return readBox(annot, COSName.RECT);
    }

    /**
     * Normalises [x1 y1 x2 y2] in either corner order to [x, y, width, height]; for example [100
     * 700 50 650] becomes [50 650 50 50]. Non-numeric, non-finite or overflowing values give null.
     */
    private static float[] readBox(COSDictionary dict, COSName name) {
        COSBase rect = dict.getDictionaryObject(name);
        if (!(rect instanceof COSArray) || ((COSArray) rect).size() != 4) {
            return null;
        }
        float[] values = new float[4];
        for (int i = 0; i < 4; i++) {
            COSBase value = resolve(((COSArray) rect).get(i));
            if (!(value instanceof COSNumber)) {
                return null;
            }
            values[i] = ((COSNumber) value).floatValue();
            if (!isFiniteFloat(values[i])) {
                return null;
            }
        }
        float[] result = { Math.min(values[0], values[2]), Math.min(values[1], values[3]),
                Math.abs(values[2] - values[0]), Math.abs(values[3] - values[1]) };
        return isFiniteFloat(result[2]) && isFiniteFloat(result[3]) ? result : null;
    }

    private static boolean isFiniteFloat(float f) {
        return !Float.isNaN(f) && !Float.isInfinite(f);
    }

    /** Whether none of the Hidden, NoZoom and NoView flags was newly set. */
    private static boolean noHidingFlagsAdded(COSDictionary oldDict, COSDictionary newDict) {
        // For old /F 4 and new /F 6, 6 & 0x2a & ~4 = 2, so a newly set hiding flag is found; flags
        // already set in the old value are not counted.
        int oldFlags = flagsValue(oldDict.getDictionaryObject(COSName.F));
        int newFlags = flagsValue(newDict.getDictionaryObject(COSName.F));
        return (newFlags & HIDING_FLAGS & ~oldFlags) == 0;
    }

    /**
     * A missing or non-numeric /F counts as 0, so any hiding flag on a dictionary that had none is
     * newly added.
     */
    private static int flagsValue(COSBase value) {
        return value instanceof COSNumber ? ((COSNumber) value).intValue() : 0;
    }

    /** The inherited /FT (for example, from a parent field). */
    private static COSBase inheritedFieldType(COSDictionary dict) {
        // Returns the nearest /FT up the /Parent chain, stopping after MAX_TREE_DEPTH + 1 nodes;
        // null when none is found.
        int depth = 0;
        for (COSDictionary node = dict; node != null && depth <= MAX_TREE_DEPTH; depth++) {
            COSBase fieldType = node.getDictionaryObject(COSName.FT);
            if (fieldType != null) {
                return fieldType;
            }
            COSBase parent = node.getDictionaryObject(COSName.PARENT);
            node = parent instanceof COSDictionary ? (COSDictionary) parent : null;
        }
        return null;
    }

    /** Whether the dictionary is a form field (or its widget) of another type than signature. */
    private static boolean isNonSignatureField(COSDictionary dict) {
        // Matches anything with an inherited /FT name other than /Sig, widgets of such fields
        // included.
        COSBase fieldType = inheritedFieldType(dict);
        return fieldType instanceof COSName && !COSName.SIG.equals(fieldType);
    }

    /**
     * Rules RC-058, RC-059 - a non-signature form field may only change its appearance entries, without newly hiding
     * it.
     */
    private String checkFormField(COSObjectKey key, COSDictionary oldDict, COSDictionary newDict) {
        // Only appearance-related keys and /F may differ, so a field value such as /V cannot
        // change here.
        if (!sameEntries(oldDict, newDict, COSName.AP, COSName.AS, MK, DA, QUADDING, COSName.F)) {
            return fail("[RC-058] Form field " + key + " was modified");
        }
        if (!noHidingFlagsAdded(oldDict, newDict)) {
            return fail("[RC-059] Form field " + key + " flags were changed to hide the content");
        }
        if (!sameEntries(oldDict, newDict)) {
            addChange(ChangeType.FORM_APPEARANCE);
        }
        return null;
    }

    /**
     * Looks at /FT on the dictionary itself, so a kid inheriting /FT from its parent is not
     * matched.
     */
    private static boolean isUnsignedSignatureField(COSDictionary dict) {
        return COSName.SIG.equals(dict.getDictionaryObject(COSName.FT))
                && dict.getDictionaryObject(COSName.V) == null;
    }

    /**
     * Applied to the old dictionary: a widget without its own /FT whose direct parent is an
     * unsigned signature field.
     */
    private static boolean isWidgetOfUnsignedField(COSDictionary dict) {
        if (!WIDGET.equals(dict.getDictionaryObject(COSName.SUBTYPE))
                || dict.getDictionaryObject(COSName.FT) != null) {
            return false;
        }
        COSBase parent = dict.getDictionaryObject(COSName.PARENT);
        return parent instanceof COSDictionary && isUnsignedSignatureField((COSDictionary) parent);
    }

    /**
     * Examines the modified arrays that are not yet accepted: the annotation arrays of pages and the AcroForm /Fields
     * array, when they are separate objects.
     */
    private String checkChangedArrays(COSDictionary newCat) throws IOException {
        // Collects modified arrays not yet accepted; they arise when a page or AcroForm keeps the
        // same indirect /Annots or /Fields reference while the array itself is rewritten.
        List<ObjectPair> arrays = new ArrayList<>();
        for (ObjectPair pair : objectPairs()) {
            if (!handledObjects.contains(pair.key) && pair.newValue instanceof COSArray) {
                arrays.add(pair);
            }
        }
        if (arrays.isEmpty()) {
            return null;
        }
        COSObjectKey fieldsKey = null;
        COSBase acroForm = resolve(newCat.getItem(COSName.ACRO_FORM));
        if (acroForm instanceof COSDictionary) {
            fieldsKey = keyOf(((COSDictionary) acroForm).getItem(COSName.FIELDS));
        }
        for (ObjectPair pair : arrays) {
            String reason = null;
            // Arrays that are neither a page's /Annots nor the /Fields are left for
            // checkStructTree and RC-022.
            COSObjectKey pageKey = pageByAnnotsArray.get(pair.key);
            if (pageKey != null) {
                reason = checkAnnotationArray(pair.oldRaw, pair.newRaw, pageKey, pages.get(pageKey),
                        "Page annotations");
            } else if (pair.key.equals(fieldsKey)) {
                reason = checkAnnotationArray(pair.oldRaw, pair.newRaw, null, null, "AcroForm fields");
            }
            if (reason != null) {
                return reason;
            }
        }
        return null;
    }

    /** Indexes the pages of the new document for the annotations array examination. */
    private void indexPages(COSDictionary catalog) {
        // Iterative depth-first walk from /Pages with a visited set on indirect keys, so cyclic
        // /Kids end; direct nodes are walked but, lacking a key, are neither indexed nor linked to
        // annotations.
        Set<COSObjectKey> visited = new HashSet<>();
        Deque<COSBase> stack = new ArrayDeque<>();
        COSBase pagesRoot = catalog.getItem(COSName.PAGES);
        if (pagesRoot != null) {
            stack.push(pagesRoot);
        }
        while (!stack.isEmpty()) {
            COSBase raw = stack.pop();
            COSObjectKey key = keyOf(raw);
            if (key != null && !visited.add(key)) {
                continue;
            }
            COSBase resolved = resolve(raw);
            if (!(resolved instanceof COSDictionary)) {
                continue;
            }
            COSDictionary node = (COSDictionary) resolved;
            // Only nodes typed /Page are stored; other nodes are still descended.
            if (key != null && COSName.PAGE.equals(node.getDictionaryObject(COSName.TYPE))) {
                pages.put(key, node);
            }
            COSBase annotsRaw = node.getItem(COSName.ANNOTS);
            COSObjectKey annotsKey = keyOf(annotsRaw);
            if (annotsKey != null && key != null) {
                pageByAnnotsArray.put(annotsKey, key);
            }
            COSBase annots = resolve(annotsRaw);
            if (annots instanceof COSArray && key != null) {
                COSArray arr = (COSArray) annots;
                for (int i = 0; i < arr.size(); i++) {
                    COSObjectKey annotKey = keyOf(arr.get(i));
                    // When an annotation is listed on several pages, the first page visited keeps
                    // it.
                    if (annotKey != null && !pageByAnnot.containsKey(annotKey)) {
                        pageByAnnot.put(annotKey, key);
                    }
                }
            }
            // the /Kids of the page tree and the page objects are distinguished by /Type
            COSBase kids = resolve(node.getItem(COSName.KIDS));
            if (kids instanceof COSArray) {
                for (int i = 0; i < ((COSArray) kids).size(); i++) {
                    stack.push(((COSArray) kids).get(i));
                }
            }
        }
    }

    /**
     * Rules RC-060..RC-067 - the structure tree may only gain new structure elements of new comments, and the parent
     * tree may only gain entries for them.
     */
    private String checkStructTree(COSDictionary oldCat, COSDictionary newCat) throws IOException {
        // Skipped unless both revisions have a structure tree root dictionary.
        COSBase oldStruct = resolve(oldCat.getItem(COSName.STRUCT_TREE_ROOT));
        COSBase newStruct = resolve(newCat.getItem(COSName.STRUCT_TREE_ROOT));
        if (!(oldStruct instanceof COSDictionary) || !(newStruct instanceof COSDictionary)) {
            return null;
        }
        COSDictionary oldRoot = (COSDictionary) oldStruct;
        COSDictionary newRoot = (COSDictionary) newStruct;
        COSObjectKey rootKey = keyOf(newCat.getItem(COSName.STRUCT_TREE_ROOT));
        // A rewritten root may change only /ParentTreeNextKey and /K.
        if (rootKey != null && modifiedObjects.contains(rootKey)) {
            if (!sameEntries(oldRoot, newRoot, COSName.PARENT_TREE_NEXT_KEY, COSName.K)) {
                return fail("[RC-060] Structure tree root was modified");
            }
            COSBase oldNext = resolve(oldRoot.getItem(COSName.PARENT_TREE_NEXT_KEY));
            COSBase newNext = resolve(newRoot.getItem(COSName.PARENT_TREE_NEXT_KEY));
            // For example 5 to 7 passes and 7 to 5 fails; a value appearing or disappearing fails
            // because one side is not a number.
            if (!sameValue(oldNext, newNext) && (!(oldNext instanceof COSNumber) || !(newNext instanceof COSNumber)
                    || ((COSNumber) newNext).longValue() < ((COSNumber) oldNext).longValue())) {
                // /ParentTreeNextKey may only grow
                return fail("[RC-061] Structure tree /ParentTreeNextKey was modified");
            }
            String reason = checkStructKids(rootKey, oldRoot.getItem(COSName.K), newRoot.getItem(COSName.K));
            if (reason != null) {
                return reason;
            }
            handledObjects.add(rootKey);
            addChange(ChangeType.STRUCTURE_TREE);
        }

        COSBase oldTree = oldRoot.getItem(COSName.PARENT_TREE);
        COSBase newTree = newRoot.getItem(COSName.PARENT_TREE);
        // Both parent trees are flattened into maps from number keys to values, with their node
        // keys kept for accepting rewritten nodes.
        if (oldTree != null || newTree != null) {
            Map<Long, COSBase> oldNums = new HashMap<>();
            Map<Long, COSBase> newNums = new HashMap<>();
            Set<COSObjectKey> oldNodes = new HashSet<>();
            Set<COSObjectKey> newNodes = new HashSet<>();
            if ((oldTree != null && !collectNumTree(oldTree, oldNums, oldNodes, 0))
                    || (newTree != null && !collectNumTree(newTree, newNums, newNodes, 0))) {
                return fail("[RC-062] Structure parent tree is invalid");
            }
            // Every old entry must keep an equal value; an old key missing in the new tree
            // compares against null and fails RC-063.
            for (Map.Entry<Long, COSBase> entry : oldNums.entrySet()) {
                if (!sameValue(entry.getValue(), newNums.get(entry.getKey()))) {
                    return fail("[RC-063] Structure parent tree entry " + entry.getKey() + " was modified");
                }
            }
            // Each new key must map to a new structure element of accepted annotations, one of
            // which has /StructParent equal to that key.
            for (Map.Entry<Long, COSBase> entry : newNums.entrySet()) {
                if (oldNums.containsKey(entry.getKey())) {
                    continue;
                }
                // a new entry must be the structure element of a new comment with the same /StructParent
                boolean allowed = isAllowedStructKid(entry.getValue(), null)
                        && refersToStructParent(entry.getValue(), entry.getKey());
                if (!allowed) {
                    return fail("[RC-064] Structure parent tree contains unexpected entry " + entry.getKey());
                }
            }
            // Tree nodes present in both revisions that were rewritten are accepted here, their
            // entries having been compared above.
            for (COSObjectKey key : oldNodes) {
                if (newNodes.contains(key) && modifiedObjects.contains(key)) {
                    handledObjects.add(key);
                    addChange(ChangeType.STRUCTURE_TREE);
                }
            }
        }

        // A modified structure element may change only /K, whose new children must name this
        // element as /P.
        for (ObjectPair pair : objectPairs()) {
            if (handledObjects.contains(pair.key) || !pair.bothPlainDictionaries()
                    || !isStructElement((COSDictionary) pair.oldValue)) {
                continue;
            }
            COSDictionary oldElem = (COSDictionary) pair.oldValue;
            COSDictionary newElem = (COSDictionary) pair.newValue;
            if (!sameEntries(oldElem, newElem, COSName.K)) {
                return fail("[RC-065] Structure element " + pair.key + " was modified");
            }
            String reason = checkStructKids(pair.key, oldElem.getItem(COSName.K), newElem.getItem(COSName.K));
            if (reason != null) {
                return reason;
            }
            handledObjects.add(pair.key);
            addChange(ChangeType.STRUCTURE_TREE);
        }

        // Remaining modified arrays are accepted as a /K array when all their new items name one
        // existing element or the root as /P.
        for (ObjectPair pair : objectPairs()) {
            if (handledObjects.contains(pair.key) || !(pair.oldValue instanceof COSArray)
                    || !(pair.newValue instanceof COSArray)) {
                continue;
            }
            COSObjectKey owner = findArrayOwner(pair.key, (COSArray) pair.oldValue, (COSArray) pair.newValue, rootKey);
            if (owner != null) {
                String reason = checkStructKids(owner, pair.oldRaw, pair.newRaw);
                if (reason != null) {
                    return reason;
                }
                addChange(ChangeType.STRUCTURE_TREE);
            }
        }
        return null;
    }

    /**
     * The existing structure element (or the structure tree root) whose /K is this modified array, when all the new
     * items of the array name it as their /P; otherwise {@code null}.
     */
    private COSObjectKey findArrayOwner(COSObjectKey arrayKey, COSArray oldArr, COSArray newArr, COSObjectKey structRootKey)
            throws IOException {
        // Items already in the old array are ignored; each new one must be a dictionary, and all
        // must give the same indirect /P.
        ItemSet oldItems = new ItemSet(toItemList(oldArr));
        COSObjectKey owner = null;
        for (int i = 0; i < newArr.size(); i++) {
            COSBase item = newArr.get(i);
            if (oldItems.contains(item)) {
                continue;
            }
            COSBase resolved = resolve(item);
            if (!(resolved instanceof COSDictionary)) {
                return null;
            }
            COSObjectKey parentKey = keyOf(((COSDictionary) resolved).getItem(COSName.P));
            if (parentKey == null || (owner != null && !owner.equals(parentKey))) {
                return null;
            }
            owner = parentKey;
        }
        // No new items, or an owner created in this revision, gives null and leaves the array
        // unaccepted.
        if (owner == null || newObjects.contains(owner)) {
            return null;
        }
        COSBase oldOwner = resolve(oldDocument.getObjectFromPool(owner));
        COSBase newOwner = resolve(newDocument.getObjectFromPool(owner));
        if (!(oldOwner instanceof COSDictionary) || !(newOwner instanceof COSDictionary)
                || (oldOwner instanceof COSStream) || (newOwner instanceof COSStream)) {
            return null;
        }
        if (!owner.equals(structRootKey) && !isStructElement((COSDictionary) oldOwner)) {
            return null;
        }
        // the array must be the /K of the owner in both revisions
        if (!arrayKey.equals(keyOf(((COSDictionary) oldOwner).getItem(COSName.K)))
                || !arrayKey.equals(keyOf(((COSDictionary) newOwner).getItem(COSName.K)))) {
            return null;
        }
        return owner;
    }

    /**
     * The new children may only be new structure elements of new comments, and no existing child may be removed.
     */
    private String checkStructKids(COSObjectKey ownerKey, COSBase oldRaw, COSBase newRaw) {
        // A /K that is not an array becomes a one-element list, so wrapping a single kid into an
        // array holding it is no change.
        List<COSBase> oldKids = toItemList(resolve(oldRaw));
        List<COSBase> newKids = toItemList(resolve(newRaw));
        ItemSet oldSet = new ItemSet(oldKids);
        for (COSBase kid : newKids) {
            if (!oldSet.contains(kid) && !isAllowedStructKid(kid, ownerKey)) {
                return fail("[RC-066] Structure element " + ownerKey + " contains unexpected new child " + keyOf(kid));
            }
        }
        ItemSet newSet = new ItemSet(newKids);
        for (COSBase kid : oldKids) {
            if (!newSet.contains(kid)) {
                return fail("[RC-067] Structure element " + ownerKey + " children were removed");
            }
        }
        COSObjectKey arrayKey = keyOf(newRaw);
        if (arrayKey != null) {
            handledObjects.add(arrayKey);
        }
        return null;
    }

    /**
     * A null ownerKey, as used for parent tree entries, skips the /P test.
     */
    private boolean isAllowedStructKid(COSBase raw, COSObjectKey ownerKey) {
        COSObjectKey key = keyOf(raw);
        COSBase resolved = resolve(raw);
        if (key == null || !newObjects.contains(key) || !(resolved instanceof COSDictionary)
                || (resolved instanceof COSStream)) {
            return false;
        }
        COSDictionary elem = (COSDictionary) resolved;
        if (!isStructElement(elem)) {
            return false;
        }
        if (ownerKey != null && !ownerKey.equals(keyOf(elem.getItem(COSName.P)))) {
            return false;
        }
        // all referenced annotations must be accepted new annotations
        List<COSObjectKey> targets = annotTargets(elem);
        // An element without OBJR kids, or with a marked-content or other non-OBJR kid, gets an
        // empty list or null from annotTargets and is rejected.
        return targets != null && !targets.isEmpty() && handledAnnotations.containsAll(targets);
    }

    /** The annotations referenced from the structure element via the OBJR children. */
    private static List<COSObjectKey> annotTargets(COSDictionary elem) {
        // Returns null as soon as a kid is not an OBJR dictionary with an indirect /Obj.
        List<COSObjectKey> result = new ArrayList<>();
        for (COSBase kid : toItemList(resolve(elem.getItem(COSName.K)))) {
            COSBase resolved = resolve(kid);
            if (!(resolved instanceof COSDictionary)
                    || !OBJR.equals(((COSDictionary) resolved).getDictionaryObject(COSName.TYPE))) {
                return null;
            }
            COSObjectKey obj = keyOf(((COSDictionary) resolved).getItem(COSName.OBJ));
            if (obj == null) {
                return null;
            }
            result.add(obj);
        }
        return result;
    }

    /** Whether one of the annotations referenced by the element has the given /StructParent. */
    private boolean refersToStructParent(COSBase elemRaw, long parentTreeKey) throws IOException {
        // Annotations are looked up in the new document; one target with a matching /StructParent
        // suffices.
        COSBase elem = resolve(elemRaw);
        List<COSObjectKey> targets = elem instanceof COSDictionary ? annotTargets((COSDictionary) elem) : null;
        if (targets == null) {
            return false;
        }
        for (COSObjectKey target : targets) {
            COSBase annot = resolve(newDocument.getObjectFromPool(target));
            if (annot instanceof COSDictionary) {
                COSBase structParent = ((COSDictionary) annot).getDictionaryObject(COSName.STRUCT_PARENT);
                if (structParent instanceof COSNumber && ((COSNumber) structParent).longValue() == parentTreeKey) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * An untyped dictionary counts when it has /S and /P and no /Subtype, the last test keeping
     * annotations out.
     */
    private static boolean isStructElement(COSDictionary dict) {
        COSBase type = dict.getDictionaryObject(COSName.TYPE);
        return STRUCT_ELEM.equals(type) || (type == null && dict.containsKey(COSName.S)
                && dict.containsKey(COSName.P) && !dict.containsKey(COSName.SUBTYPE));
    }

    /**
     * Collects the entries and the node keys of a number tree; {@code false} when the tree is invalid, cyclic or too
     * deep.
     */
    private static boolean collectNumTree(COSBase raw, Map<Long, COSBase> out, Set<COSObjectKey> nodes, int depth) {
        // Depth and the nodes set end recursion; any invalid part makes the whole tree invalid.
        if (depth > MAX_TREE_DEPTH) {
            return false;
        }
        COSObjectKey key = keyOf(raw);
        if (key != null && !nodes.add(key)) {
            return false; // a reference cycle
        }
        COSBase resolved = resolve(raw);
        if (!(resolved instanceof COSDictionary)) {
            return false;
        }
        COSDictionary node = (COSDictionary) resolved;
        COSBase nums = resolve(node.getItem(COSName.NUMS));
        if (nums != null) {
            // /Nums must hold key-value pairs, so an odd length is invalid; for example [0 a 1 b]
            // gives keys 0 and 1.
            if (!(nums instanceof COSArray) || ((COSArray) nums).size() % 2 != 0) {
                return false;
            }
            COSObjectKey numsKey = keyOf(node.getItem(COSName.NUMS));
            // Indirect /Nums and /Kids arrays are recorded as nodes too, so rewritten arrays of
            // the tree can be accepted in checkStructTree.
            if (numsKey != null) {
                nodes.add(numsKey);
            }
            COSArray arr = (COSArray) nums;
            for (int i = 0; i < arr.size(); i += 2) {
                COSBase numberObject = resolve(arr.get(i));
                if (!(numberObject instanceof COSNumber)) {
                    return false;
                }
                long numKey = ((COSNumber) numberObject).longValue();
                COSBase value = arr.get(i + 1);
                // The same key from two leaves is allowed only with an equal value.
                if (out.containsKey(numKey) && !sameValueAt(out.get(numKey), value, 0)) {
                    return false; // a duplicate key with another value
                }
                out.put(numKey, value);
            }
        }
        COSBase kids = resolve(node.getItem(COSName.KIDS));
        if (kids != null) {
            if (!(kids instanceof COSArray)) {
                return false;
            }
            COSObjectKey kidsKey = keyOf(node.getItem(COSName.KIDS));
            if (kidsKey != null) {
                nodes.add(kidsKey);
            }
            for (int i = 0; i < ((COSArray) kids).size(); i++) {
                if (!collectNumTree(((COSArray) kids).get(i), out, nodes, depth + 1)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * An array gives its items, any other non-null value a one-element list, and null an empty
     * list.
     */
    private static List<COSBase> toItemList(COSBase b) {
        List<COSBase> list = new ArrayList<>();
        if (b instanceof COSArray) {
            COSArray arr = (COSArray) b;
            for (int i = 0; i < arr.size(); i++) {
                list.add(arr.get(i));
            }
        } else if (b != null) {
            list.add(b);
        }
        return list;
    }

    /** Membership of array items: indirect ones by reference, direct ones by content. */
    private static final class ItemSet {

        /**
         * Indirect items are matched by key; direct items are grouped by structuralHash and then
         * compared with sameValue, which keeps lookups fast while matching sameValue's equality.
         */
        private final Set<COSObjectKey> keys = new HashSet<>();
        private final Map<Integer, List<COSBase>> buckets = new HashMap<>();

        ItemSet(List<COSBase> items) {
            for (COSBase item : items) {
                COSObjectKey key = keyOf(item);
                if (key != null) {
                    keys.add(key);
                } else {
                    buckets.computeIfAbsent(structuralHash(item, 0), h -> new ArrayList<>(1)).add(item);
                }
            }
        }

        boolean contains(COSBase item) {
            COSObjectKey key = keyOf(item);
            if (key != null) {
                return keys.contains(key);
            }
            List<COSBase> bucket = buckets.get(structuralHash(item, 0));
            if (bucket != null) {
                for (COSBase candidate : bucket) {
                    if (sameValue(candidate, item)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * A hash code consistent with sameValue(): for indirect objects by reference, for direct ones - by content. Too
     * deeply nested direct objects hash to 0.
     */
    private static int structuralHash(COSBase b, int depth) {
        if (b == null || depth > MAX_DIRECT_DEPTH) {
            return 0;
        }
        if (b instanceof COSObject) {
            return keyOf(b).hashCode();
        }
        // Entry hashes are summed so key order does not matter, as in sameEntries; null values are
        // skipped.
        if (b instanceof COSDictionary) {
            int hash = 1;
            for (Map.Entry<COSName, COSBase> entry : ((COSDictionary) b).entrySet()) {
                if (entry.getValue() != null) {
                    hash += (entry.getKey().hashCode() * 31) ^ structuralHash(entry.getValue(), depth + 1);
                }
            }
            return hash;
        }
        // Array items are combined in order, because sameValueAt compares them by index.
        if (b instanceof COSArray) {
            COSArray arr = (COSArray) b;
            int hash = 2;
            for (int i = 0; i < arr.size(); i++) {
                hash = hash * 31 + structuralHash(arr.get(i), depth + 1);
            }
            return hash;
        }
        // Numbers hash by their float bits.
        if (b instanceof COSNumber) {
            return Float.floatToIntBits(((COSNumber) b).floatValue());
        }
        if (b instanceof COSString) {
            return Arrays.hashCode(((COSString) b).getBytes());
        }
        if (b instanceof COSName) {
            return b.hashCode();
        }
        // the remaining direct objects by class
        return b.getClass().hashCode();
    }

    private static Set<Long> objectNumbers(Set<COSObjectKey> keys) {
        Set<Long> result = new HashSet<>();
        for (COSObjectKey key : keys) {
            result.add(key.getNumber());
        }
        return result;
    }

    /** The catalog values (without DSS, Extensions and the specified exceptions) and the /Info as search roots. */
    private static COSBase[] rootsOf(COSDictionary catalog, COSBase info, COSName... exclude) {
        // Each catalog value except /DSS, /Extensions and the excluded names becomes a root, plus
        // /Info when given.
        List<COSName> excluded = Arrays.asList(exclude);
        List<COSBase> roots = new ArrayList<>();
        for (Map.Entry<COSName, COSBase> entry : catalog.entrySet()) {
            if (entry.getValue() != null && !DSS.equals(entry.getKey()) && !EXTENSIONS.equals(entry.getKey())
                    && !excluded.contains(entry.getKey())) {
                roots.add(entry.getValue());
            }
        }
        if (info != null) {
            roots.add(info);
        }
        return roots.toArray(new COSBase[0]);
    }

    /** The keys of the indirect objects reachable from the roots. */
    private static Set<COSObjectKey> reachableFrom(COSBase... roots) {
        // Collects every indirect key reachable from the roots, with no stop condition.
        Set<COSObjectKey> seen = new HashSet<>();
        findReachable(seen, null, roots);
        return seen;
    }

    /**
     * Iterative depth-first traversal from the roots; adds the keys of the reached indirect objects to {@code seen} and
     * returns the first key accepted by {@code stop}, or {@code null}.
     */
    private static COSObjectKey findReachable(Set<COSObjectKey> seen, Predicate<COSObjectKey> stop, COSBase... roots) {
        // Each indirect key is expanded once, while direct dictionaries and arrays are expanded
        // each time they are reached; the stop test runs when a key is first seen, after it is
        // added to seen.
        Deque<COSBase> stack = new ArrayDeque<>();
        for (COSBase root : roots) {
            if (root != null) {
                stack.push(root);
            }
        }
        while (!stack.isEmpty()) {
            COSBase current = stack.pop();
            if (current instanceof COSObject) {
                COSObjectKey key = keyOf(current);
                if (!seen.add(key)) {
                    continue;
                }
                if (stop != null && stop.test(key)) {
                    return key;
                }
                current = ((COSObject) current).getObject();
            }
            if (current instanceof COSDictionary) {
                for (COSBase value : ((COSDictionary) current).getValues()) {
                    if (value != null) {
                        stack.push(value);
                    }
                }
            } else if (current instanceof COSArray) {
                COSArray arr = (COSArray) current;
                for (int i = 0; i < arr.size(); i++) {
                    COSBase value = arr.get(i);
                    if (value != null) {
                        stack.push(value);
                    }
                }
            }
        }
        return null;
    }

    /** Equality of dictionaries by keys and values (aside the specified exceptions). */
    private static boolean sameEntries(COSDictionary first, COSDictionary second, COSName... ignore) {
        return sameEntriesAt(first, second, 0, ignore);
    }

    /**
     * Both directions are checked; a key absent on one side equals a COSNull value on the other,
     * and ignored names are skipped on both sides, so << /A 1 /B null >> equals << /A 1 >>.
     */
    private static boolean sameEntriesAt(COSDictionary first, COSDictionary second, int depth, COSName[] ignore) {
        for (Map.Entry<COSName, COSBase> entry : first.entrySet()) {
            if (!containsName(ignore, entry.getKey())
                    && !valuesEqualAt(entry.getValue(), second.getItem(entry.getKey()), depth)) {
                return false;
            }
        }
        for (COSName name : second.keySet()) {
            if (!first.containsKey(name) && !containsName(ignore, name)
                    && !isNullOrAbsent(second.getItem(name))) {
                return false;
            }
        }
        return true;
    }

    private static boolean isNullOrAbsent(COSBase value) {
        return value == null || value == COSNull.NULL;
    }

    private static boolean valuesEqualAt(COSBase first, COSBase second, int depth) {
        if (isNullOrAbsent(first) && isNullOrAbsent(second)) {
            return true;
        }
        return sameValueAt(first, second, depth);
    }

    private static boolean containsName(COSName[] names, COSName name) {
        for (COSName candidate : names) {
            if (candidate.equals(name)) {
                return true;
            }
        }
        return false;
    }

    /** Equality of direct objects by content and of indirect objects by reference. */
    private static boolean sameValue(COSBase first, COSBase second) {
        return sameValueAt(first, second, 0);
    }

    private static final COSName[] NO_NAMES = new COSName[0];

    /**
     * References are equal only to references with the same number and generation, without
     * comparing their contents, and a direct value never equals a reference.
     */
    private static boolean sameValueAt(COSBase first, COSBase second, int depth) {
        if (first == second) {
            return true;
        }
        if (first == null || second == null) {
            return false;
        }
        // Throws instead of returning false, so excessive nesting aborts the whole check as
        // critical.
        if (depth > MAX_DIRECT_DEPTH) {
            throw new IllegalStateException("[RC-068] Direct objects are too deeply nested");
        }
        if (first instanceof COSObject || second instanceof COSObject) {
            return (first instanceof COSObject) && (second instanceof COSObject)
                    && keyOf(first).equals(keyOf(second));
        }
        if (first instanceof COSDictionary && second instanceof COSDictionary) {
            return sameEntriesAt((COSDictionary) first, (COSDictionary) second, depth + 1, NO_NAMES);
        }
        if (first instanceof COSArray && second instanceof COSArray) {
            COSArray firstArr = (COSArray) first;
            COSArray secondArr = (COSArray) second;
            if (firstArr.size() != secondArr.size()) {
                return false;
            }
            for (int i = 0; i < firstArr.size(); i++) {
                if (!sameValueAt(firstArr.get(i), secondArr.get(i), depth + 1)) {
                    return false;
                }
            }
            return true;
        }
        // Remaining scalars use the COS classes' own equals.
        return first.equals(second);
    }

    /**
     * Dereferences one level only; direct values pass through unchanged.
     */
    private static COSBase resolve(COSBase b) {
        return b instanceof COSObject ? ((COSObject) b).getObject() : b;
    }

    /**
     * Null for direct objects, which is how callers tell a direct value from a reference.
     */
    private static COSObjectKey keyOf(COSBase b) {
        if (b instanceof COSObject) {
            COSObject o = (COSObject) b;
            return new COSObjectKey(o.getObjectNumber(), o.getGenerationNumber());
        }
        return null;
    }

}
