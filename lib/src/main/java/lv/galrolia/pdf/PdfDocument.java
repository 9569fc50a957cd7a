/*
 * Takes a PDF from a stream, copies it into its own temporary directory, checks it is a PDF, loads
 * it as an ExtendedPDDocument and rejects encrypted files. Signature queries build an ordered map
 * of signature fields from the AcroForm and attach each document timestamp to the earlier
 * signatures that lack one; the map is cached until reload() or a forced rescan. Page queries read
 * the loaded document, but writeTo copies the working file on disk, so only what has been written
 * there reaches the output. validate() builds a result tree of structural checks followed by one
 * result per signature, and close() must be called to release the document and delete the
 * temporary directory.
 */
package lv.galrolia.pdf;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lv.galrolia.conf.ConfigManager;
import lv.galrolia.conf.GalroliaConfiguration;
import lv.galrolia.org.apache.pdfbox.cos.COSArray;
import lv.galrolia.org.apache.pdfbox.cos.COSBase;
import lv.galrolia.org.apache.pdfbox.cos.COSDictionary;
import lv.galrolia.org.apache.pdfbox.cos.COSName;
import lv.galrolia.org.apache.pdfbox.cos.COSNumber;
import lv.galrolia.org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import lv.galrolia.org.apache.pdfbox.pdmodel.PDPage;
import lv.galrolia.org.apache.pdfbox.pdmodel.PDPageTree;
import lv.galrolia.org.apache.pdfbox.pdmodel.common.COSArrayList;
import lv.galrolia.org.apache.pdfbox.pdmodel.common.PDRectangle;
import lv.galrolia.org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import lv.galrolia.org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import lv.galrolia.org.apache.pdfbox.pdmodel.interactive.form.PDField;
import lv.galrolia.org.apache.pdfbox.pdmodel.interactive.form.PDFieldFactory;
import lv.galrolia.org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import lv.galrolia.org.bouncycastle.v170.asn1.pkcs.PKCSObjectIdentifiers;
import lv.galrolia.org.bouncycastle.v170.cms.CMSException;
import lv.galrolia.pdf.pdfbox.ExtendedPDDocument;
import lv.galrolia.pdf.pdfbox.SignatureHolder;
import lv.galrolia.util.FileTypeValidator;
import lv.galrolia.util.Stream;
import lv.galrolia.validation.SignatureValidationResult;
import lv.galrolia.validation.Validatable;
import lv.galrolia.validation.ValidationPolicy;
import lv.galrolia.validation.ValidationResult;
import lv.galrolia.validation.ValidationType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * PDF document object
 */
public class PdfDocument implements Validatable {

    private static final Logger logger = LogManager.getLogger(PdfDocument.class);

    /**
     * Sub-filter value that, together with the Adobe PPKLite filter, marks a signature dictionary
     * as a document timestamp rather than a signer's signature.
     */
    private static final String timestampSubFilter = "ETSI.RFC3161";

    /**
     * Loaded document. reload() replaces it and close() sets it to null, after which the page and
     * signature methods cannot be used.
     */
    ExtendedPDDocument pdDocument;

    /**
     * Signature holders keyed by field name (T), in the order the fields appear in the form. Null
     * means not built yet or cleared by reload().
     */
    LinkedHashMap<String, SignatureHolder> signatureCache;

    /**
     * Source PDF file in a temporary working directory
     */
    final File workingFile;
    /**
     * Temporary working directory (removed upon close)
     */
    File tempDirectory;

    /**
     * Opens PDF document from an input stream
     *
     * @param inputStream
     * @throws PdfException
     */
    public PdfDocument(InputStream inputStream) throws PdfException {
        // Configuration is initialised first because the temporary directory comes from
        // ConfigManager.
        GalroliaConfiguration.init();
        try {
            // Each instance gets a unique directory, so several open documents never share a
            // working file.
            tempDirectory = Stream.uniqueDirectory(ConfigManager.getTempDir(), "Pdf_");
            workingFile = new File(tempDirectory, "pdf_source.pdf");
            // The whole stream is copied to disk here; from now on loading, reloading and writing
            // all use the working file, not the stream.
            Stream.writeTo(inputStream, workingFile);
            try {
                // Type-check and load failures are wrapped with code 21 before they reach the
                // outer handler.
                FileTypeValidator.validatePdf(workingFile);
                pdDocument = ExtendedPDDocument.load(workingFile);
            } catch (Exception e) {
                throw PdfException.wrap(e, 21);
            }

            // Encrypted documents are refused with code 23, which also triggers the cleanup below.
            if (pdDocument.getEncryption() != null) {
                throw new PdfException("PDF encryption not supported!", 23);
            }
        } catch (Throwable e) {
            // Any failure, including Errors, is logged and close() removes the temporary directory
            // before the exception is wrapped with code 11. close() skips fields that are still
            // null.
            logger.warn(e.getMessage(), e);
            close();
            throw PdfException.wrap(e, 11);
        }
    }

    /**
     * Reloads the PDF document from its working file
     *
     * @throws IOException
     */
    synchronized void reload() throws IOException {
        // The old document is closed before the working file is loaded again. Clearing the cache
        // makes the next lookup rescan the fields of the new document.
        pdDocument.close();
        pdDocument = ExtendedPDDocument.load(workingFile);
        signatureCache = null;
    }

    /**
     * Returns identifier of the last signature (signatures are always reloaded)
     *
     * @param onlyWithDocTimestamp
     * @return
     * @throws IOException
     */
    String getLastSignatureId(boolean onlyWithDocTimestamp) throws IOException {
        // Always rescans, so a signature just written to the working file and reloaded is seen.
        LinkedHashMap<String, SignatureHolder> signaturesMap = loadSignatures(true);
        // Returns the last key in insertion order, i.e. the last signature field in the form's
        // Fields array. Timestamps are never keys. For fields Sig1, Sig2, TS it returns "Sig2";
        // with no signatures it returns null.
        return signaturesMap.isEmpty() ? null : (String) signaturesMap.keySet().toArray()[signaturesMap.size() - 1];
    }

    /**
     * Returns signature dictionary by id
     *
     * @param signatureId
     * @return signature
     * @throws IOException
     */
    PDSignature getSignature(String signatureId) throws IOException {
        // Uses the cached map. An unknown id yields null, not an exception.
        SignatureHolder signatureHolder = loadSignatures(false).get(signatureId);
        return signatureHolder != null ? signatureHolder.getSignature() : null;
    }

    /**
     * Loads and caches signatures that are in this PDF file
     *
     * @param reload true if signatures should be reloaded
     * @return
     * @throws IOException
     */
    private LinkedHashMap<String, SignatureHolder> loadSignatures(boolean reload) throws IOException {
        // The map is rebuilt when nothing is cached or a rescan is forced. Otherwise the same map
        // instance is returned.
        if (signatureCache == null || reload) {
            LinkedHashMap<String, SignatureHolder> map = new LinkedHashMap<String, SignatureHolder>();

            PDDocumentCatalog catalog = pdDocument.getDocumentCatalog();
            if (catalog != null) {
                PDAcroForm form = catalog.getAcroForm();
                if (form != null) {
                    // Only top-level entries of the Fields array are examined. Signature fields
                    // nested as kids of other fields are not reached.
                    List<PDField> fields = getFieldNodes(form);
                    if (fields != null) {
                        for (Object field : fields) {
                            if (!(field instanceof PDSignatureField)) {
                                continue;
                            }

                            PDSignatureField signatureField = (PDSignatureField) field;
                            COSDictionary fieldDictionary = signatureField.getCOSObject();
                            // Besides the wrapper type, the field dictionary itself must carry FT
                            // Sig.
                            if (!COSName.SIG.equals(fieldDictionary.getItem(COSName.FT))) {
                                continue;
                            }

                            COSDictionary signatureDict = (COSDictionary) fieldDictionary.getDictionaryObject(COSName.V);
                            // A signature field with no V value is an empty, unsigned field and is
                            // skipped.
                            if (signatureDict == null) {
                                continue;
                            }

                            PDSignature pdSignature = new PDSignature(signatureDict);
                            String filter = pdSignature.getFilter();
                            String subfilter = pdSignature.getSubFilter();

                            // check whether it's document timestamp signature
                            if (PDSignature.FILTER_ADOBE_PPKLITE.getName().equals(filter) &&
                                timestampSubFilter.equals(subfilter)) {
                                // The timestamp is given to every earlier signature that has none
                                // yet, so each signature gets the first timestamp that follows it.
                                // With Sig1, TS1, Sig2, TS2, Sig1 gets TS1 and Sig2 gets TS2. A
                                // timestamp before any signature attaches to nothing.
                                for (SignatureHolder holder : map.values()) {
                                    if (holder.getDocTimestamp() == null) {
                                        holder.setDocTimestamp(pdSignature);
                                    }
                                }

                                // Timestamps are never added to the map, so signature counts and
                                // lists exclude them.
                                continue;
                            }

                            String signatureId = fieldDictionary.getString(COSName.T);
                            // A repeated field name replaces the earlier holder but keeps the
                            // first position in the LinkedHashMap. The replacement starts without
                            // a timestamp.
                            map.put(signatureId, new SignatureHolder(pdSignature));
                        }
                    }
                }
            }

            // An empty map is cached when there is no catalog, form or field, so counts return 0
            // rather than failing.
            signatureCache = map;
        }

        return signatureCache;
    }

    /**
     * Builds PDField wrappers for the top-level Fields entries, skipping entries that are not
     * dictionaries. A missing Fields array gives an empty list.
     */
    private static List<PDField> getFieldNodes(PDAcroForm acroForm) {
        COSDictionary dictionary = acroForm.getCOSObject();
        COSArray cosFields = (COSArray) dictionary.getDictionaryObject(COSName.FIELDS);

        if (cosFields == null) {
            return Collections.emptyList();
        }

        List<PDField> pdFields = new ArrayList<PDField>();

        for (int i = 0; i < cosFields.size(); i++) {
            if (!(cosFields.getObject(i) instanceof COSDictionary)) {
                continue;
            }

            COSDictionary element = (COSDictionary) cosFields.getObject(i);
            if (element != null) {
                // Fields are created with a null parent because they come from the top level of
                // the form.
                PDField field = PDFieldFactory.createField(acroForm, element, null);
                if (field != null) {
                    pdFields.add(field);
                }
            }
        }

        // The list is returned paired with the backing COSArray it was read from.
        return new COSArrayList(pdFields, cosFields);
    }

    /**
     * Returns version of this document
     *
     * @return
     */
    public float getVersion() {
        return pdDocument.getVersion();
    }

    /**
     * Returns document information (metadata)
     *
     * @return
     */
    public PdfDocumentProperties getProperties() {
        // Wraps the document information dictionary in a new properties object on each call.
        return new PdfDocumentProperties(pdDocument.getDocumentInformation());
    }

    /**
     * Returns number of pages in this document
     *
     * @return
     */
    public int getPageCount() {
        return pdDocument.getNumberOfPages();
    }

    /**
     * Returns list of page properties
     *
     * @return
     * @throws PdfException
     */
    public List<PdfPageProperties> getPageProperties() throws PdfException {
        List<PdfPageProperties> listPageProperties = null;
        try {
            PDPageTree allPages = pdDocument.getPages();
            listPageProperties = new ArrayList<PdfPageProperties>();
            // Page numbers given to readPageProperties are 1-based, so the first page reports
            // number 1.
            for (int i = 0; i < allPages.getCount(); i++) {
                PDPage page = allPages.get(i);
                listPageProperties.add(readPageProperties(i + 1, page));
            }
        } catch (Exception e) {
            logger.warn(e.getMessage(), e);
            throw PdfException.wrap(e);
        }
        return listPageProperties;
    }

    /**
     * Returns page properties
     *
     * @param pageIndex page index, starting from 0
     * @return
     * @throws PdfException
     */
    public PdfPageProperties getPageProperties(int pageIndex) throws PdfException {
        try {
            // An index outside 0 to pageCount-1 returns null instead of throwing. For a 3-page
            // document, index 3 gives null.
            if (pageIndex < 0 || pageIndex >= pdDocument.getNumberOfPages()) {
                return null;
            }

            PDPage page = pdDocument.getPage(pageIndex);

            // The 0-based index is turned into the 1-based page number stored in the properties.
            return readPageProperties(pageIndex + 1, page);
        } catch (Exception e) {
            logger.warn(e.getMessage(), e);
            throw PdfException.wrap(e);
        }
    }

    private PdfPageProperties readPageProperties(int number, PDPage page) throws IOException {
        // Width and height come from the media box, not the crop box.
        PDRectangle rect = page.getMediaBox();
        PdfPageProperties properties = new PdfPageProperties(number, rect.getWidth(), rect.getHeight(), page.getRotation());

        // Only annotations whose own dictionary has FT Sig are counted, which are widgets merged
        // with their signature field. The field name comes from the same dictionary's T entry.
        COSBase annots = page.getCOSObject().getDictionaryObject(COSName.ANNOTS);
        if (annots instanceof COSArray) {
            COSArray annotsArray = (COSArray) annots;
            for (int a = 0; a < annotsArray.size(); a++) {
                COSBase annot = annotsArray.getObject(a);
                if (annot instanceof COSDictionary) {
                    COSDictionary annotDict = (COSDictionary) annot;
                    if (COSName.SIG.equals(annotDict.getItem(COSName.FT))) {
                        // The rectangle is null when Rect is missing or malformed, and the field
                        // is still recorded.
                        PDRectangle rectangle = getSignatureRectangle(annotDict);
                        String fullyQualifiedName = annotDict.getString(COSName.T);

                        properties.addSignatureField(rectangle, fullyQualifiedName);
                    }
                }
            }
        }

        properties.setRotation(page.getRotation());

        return properties;
    }

    private static PDRectangle getSignatureRectangle(COSDictionary fieldDict) {
        COSBase o = fieldDict.getDictionaryObject(COSName.RECT);
        if (o instanceof COSArray) {
            COSArray rectArray = (COSArray) o;
            // Rect is accepted only as an array of exactly four numbers. Anything else yields null
            // rather than an exception.
            if (rectArray.size() == 4 &&
                rectArray.get(0) instanceof COSNumber &&
                rectArray.get(1) instanceof COSNumber &&
                rectArray.get(2) instanceof COSNumber &&
                rectArray.get(3) instanceof COSNumber) {
                return new PDRectangle(rectArray);
            }
        }

        return null;
    }

    /**
     * Returns number of signatures
     *
     * @return
     * @throws PdfException
     */
    public int getSignatureCount() throws PdfException {
        try {
            // The count covers named signatures only. Document timestamps attached to them are not
            // counted.
            return loadSignatures(false).size();
        } catch (Exception e) {
            logger.warn(e.getMessage(), e);
            throw PdfException.wrap(e);
        }
    }

    /**
     * Returns list of signatures
     *
     * @return
     * @throws PdfException
     */
    public List<PdfSignature> getSignatures() throws PdfException {
        try {
            List<PdfSignature> signatures = new ArrayList<PdfSignature>();

            LinkedHashMap<String, SignatureHolder> signaturesMap = loadSignatures(false);
            // One PdfSignatureImpl is made per map entry in field order, and its document
            // timestamp may be null.
            for (String fieldId : signaturesMap.keySet()) {
                SignatureHolder holder = signaturesMap.get(fieldId);

                PdfSignatureImpl signature = new PdfSignatureImpl(this, holder.getSignature(), fieldId);
                signature.setDocumentTimestampSignature(holder.getDocTimestamp());

                signatures.add(signature);
            }

            return signatures;
        } catch (IOException | CertificateException | CMSException e) {
            logger.warn(e.getMessage(), e);
            throw PdfException.wrap(e);
        }
    }

    /**
     * Returns a new basic signature (SHA256withRSA)
     *
     * @return
     * @throws PdfException
     */
    public PdfBasicSignature addSignature() throws PdfException {
        // An empty property map means the default signature method is used.
        return addSignature(new HashMap<String, String>());
    }

    /**
     * Returns a new basic signature
     *
     * @param properties signature properties, currently supports the key "signatureMethodOID"
     * @return
     * @throws PdfException
     */
    public PdfBasicSignature addSignature(Map<String, String> properties) throws PdfException {
        try {
            // Only this key is read, and any other entries are ignored.
            String signatureMethodOID = properties.get("signatureMethodOID");
            if (signatureMethodOID == null) {
                // Defaults to the SHA-256 with RSA encryption OID.
                signatureMethodOID = PKCSObjectIdentifiers.sha256WithRSAEncryption.getId();
            }

            // The signature object is created against this document, and an unsupported algorithm
            // OID surfaces as NoSuchAlgorithmException.
            return new PdfSignatureImpl(this, signatureMethodOID);
        } catch (NoSuchAlgorithmException e) {
            logger.warn(e.getMessage(), e);
            throw PdfException.wrap(e);
        }
    }

    /**
     * Deletes a signature from the document
     *
     * @param signature
     * @throws PdfException
     */
    public void removeSignature(PdfSignature signature) throws PdfException {
        // The argument must be a PdfSignatureImpl, as returned by getSignatures or addSignature,
        // because the removal is done by that class.
        try {
            ((PdfSignatureImpl) signature).removeSignature();
        } catch (IOException e) {
            logger.warn(e.getMessage(), e);
            throw PdfException.wrap(e);
        }
    }

    /**
     * Writes this PDF document to an output stream
     *
     * @param outputStream
     * @throws PdfException
     */
    public void writeTo(OutputStream outputStream) throws PdfException {
        try {
            // Copies the working file byte for byte, so the output holds what is on disk, not
            // unsaved changes to pdDocument. I/O failures use code 11.
            Stream.writeTo(workingFile, outputStream);
        } catch (IOException e) {
            logger.warn(e.getMessage(), e);
            throw PdfException.wrap(e, 11);
        }
    }

    /**
     * Writes this PDF document to a file
     *
     * @param file
     * @throws PdfException
     */
    public void writeTo(File file) throws PdfException {
        FileOutputStream os = null;
        try {
            // Failure to open the target file is reported with code 12, and other failures are
            // wrapped without a code.
            os = new FileOutputStream(file);
            Stream.writeTo(workingFile, os);
        } catch (FileNotFoundException e) {
            logger.warn(e.getMessage(), e);
            throw PdfException.wrap(e, 12);
        } catch (Exception e) {
            logger.warn(e.getMessage(), e);
            throw PdfException.wrap(e);
        } finally {
            // Runs on every path so the output file handle is released even when copying fails.
            Stream.closeCloseable(os);
        }
    }

    /**
     * Closes input streams and removes temporary files
     *
     * @throws PdfException
     */
    public synchronized void close() throws PdfException {
        try {
            // Each resource is nulled after release, so a second close() does nothing. This also
            // lets the constructor call close() after a partial setup.
            if (pdDocument != null) {
                pdDocument.close();
                pdDocument = null;
            }

            if (tempDirectory != null) {
                // Deletes the directory together with the working file, so writeTo and reload
                // cannot work after close().
                Stream.deleteFile(tempDirectory);
                tempDirectory = null;
            }
        } catch (IOException ex) {
            logger.warn(ex.getMessage(), ex);
            throw PdfException.wrap(ex);
        }
    }

    @Override
    public ValidationResult validate() {
        // A null policy is passed on unchanged to the per-signature validators.
        return validate(null);
    }

    @Override
    public ValidationResult validate(ValidationPolicy policy) {
        // The tree holds ROOT, then STRUCTURE with the page-count and signature-count checks, and
        // then one result per signature added directly under ROOT.
        ValidationResult overallResult = new ValidationResult(ValidationType.ROOT);
        List<PdfSignatureImpl> signatures = null;

        ValidationResult structuralResult = overallResult.addResult(ValidationType.STRUCTURE);

        // pages
        ValidationResult checkPages = structuralResult.addResult(ValidationType.STRUCTURE_PDF_PAGE_COUNT);
        int pageCount = getPageCount();
        checkPages.setDescription(String.valueOf(pageCount));
        // A document with zero pages fails the page check, but validation continues with the
        // signatures.
        if (pageCount == 0) {
            checkPages.checkFailed("Document does not contain pages");
        } else {
            checkPages.checkPassed();
        }

        ValidationResult checkSignatureCount = structuralResult.addResult(ValidationType.STRUCTURE_SIGNATURE_COUNT);
        try {
            // The unchecked cast holds because getSignatures only creates PdfSignatureImpl
            // instances.
            signatures = (List<PdfSignatureImpl>) (List<?>) getSignatures();
            checkSignatureCount.setDescription(String.valueOf(signatures.size()));
            // A document with no signatures fails this check and gets no per-signature results.
            if (signatures.size() == 0) {
                checkSignatureCount.checkFailed("Document does not contain signatures");
            } else {
                checkSignatureCount.checkPassed();
            }
        } catch (Exception e) {
            // If loading signatures throws, its message becomes the failure text and signatures
            // stays null, so the loop below is skipped.
            checkSignatureCount.checkFailed(e.getMessage());
        }

        if (signatures != null) {
            for (int i = 0; i < signatures.size(); i++) {
                SignatureValidationResult signatureResult = null;
                PdfSignatureImpl signature = signatures.get(i);
                try {
                    // Each signature is validated on its own. An exception produces a failed
                    // result named by the signature id and stamped with the current time, so the
                    // remaining signatures are still checked.
                    signatureResult = new SignatureDocumentValidator(signature, policy).getResult();
                } catch (Exception e) {
                    String id = signature.getId();
                    signatureResult = new SignatureValidationResult(id, id, new Date());

                    signatureResult.checkFailed(e.getMessage());
                }

                overallResult.addResult(signatureResult);
            }
        }

        return overallResult;
    }

    public File getWorkingFile() {
        // The path stays the same after close(), but the file no longer exists once the temporary
        // directory is deleted.
        return workingFile;
    }
}
