/*
 * Keeps an EDoc/ASiC-E container unpacked in a working directory: data objects as temporary files,
 * and signatures as parsed objects keyed by ID along with their XML files. load unpacks an
 * archive, builds data objects from the manifest entries, parses every XML Signature element,
 * orders the signatures by signing time and reads the format version from the manifest's archive
 * comment, while create starts an empty container. Data objects can be added or removed only while
 * no signatures exist. writeTo requires at least one data object and passes tempNames and a
 * manifest comment to writeArchive. addDataObject, removeDataObject, addSignature, removeSignature
 * and writeTo synchronize on the instance, and after close getWorkDir throws.
 */
package lv.galrolia.edoc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lv.galrolia.asic.AbstractAsicContainer;
import lv.galrolia.asic.ContainerStructureException;
import lv.galrolia.asic.SignatureDocuments;
import lv.galrolia.conf.ConfigManager;
import lv.galrolia.util.Stream;
import lv.galrolia.util.XmlDocument;
import lv.galrolia.validation.ValidationPolicy;
import lv.galrolia.validation.ValidationResult;
import lv.galrolia.validation.ValidationType;
import lv.pasts.eme.util.ContentType;
import lv.pasts.eme.util.StringUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.xml.security.utils.Constants;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/** Holds EDoc2 file(s), signatures and other ASiC structural data. */
class EDocContainer extends AbstractAsicContainer implements EDoc2 {

    private static final Logger LOG = LogManager.getLogger(EDocContainer.class);

    public static final String EDOC_EXTENSION = "edoc";
    public static final String ASICE_EXTENSION = "asice";

    /**
     * Key of the archive comment map that carries the format and library versions.
     */
    private static final String MANIFEST_PATH = "META-INF/manifest.xml";
    /**
     * Written by buildManifestComment and searched for by detectFormatVersion.
     */
    private static final String EDOC_VERSION_PREFIX = "EDOC/";

    /**
     * close sets this to null, after which getContainerDir throws "EDoc is closed".
     */
    private File containerDir;
    /**
     * Holds the name given to load, replaced by the output file name after a successful
     * writeTo(File).
     */
    private String containerFileName;

    private String version;

    /**
     * Holds data objects in manifest order for loaded containers and in add order afterwards;
     * indexes in the public methods refer to this list.
     */
    private List<DataObject> dataObjects;
    /**
     * Maps signature IDs to their XML files for loaded signatures and for those saved through
     * writeSignature.
     */
    private Map<String, File> signatureFiles;
    /**
     * Insertion order defines signature indexes: sorted by signing time on load, with new
     * signatures appended.
     */
    private LinkedHashMap<String, EDoc2Signature> signatures;

    /**
     * Maps archive names to temporary file names; it is filled by encodeTempFileName and passed to
     * writeArchive.
     */
    private Map<String, String> tempNames;


    /** @param tempDirectory Working directory of the container. */
    EDocContainer(File tempDirectory) {
        // The directory is provided by the caller and is not created here.
        this.containerDir = tempDirectory;
        this.dataObjects = new ArrayList<DataObject>();
        this.signatureFiles = new HashMap<String, File>();
        this.signatures = new LinkedHashMap<String, EDoc2Signature>();
        this.tempNames = new HashMap<String, String>();
    }

    /** Create new and empty EDoc2 container. */
    void create(String formatVersion) throws EDoc2Exception {
        try {
            initEmpty();

            // createMode true is passed so the version is checked as one usable for new
            // containers.
            initVersion(formatVersion, true);
        } catch (Exception e) {
            LOG.warn(e.getMessage(), e);
            throw EDoc2Exception.wrap(e, 11);
        }
    }

    /** @param containerName .edoc container name. */
    void load(String containerName, Map<String, String> containerComments) throws EDoc2Exception {
        // Set before unpacking, so the name remains even if loading fails.
        containerFileName = containerName;

        try {
            unpack(containerName, ASICE_EXTENSION);
            File destDir = getWorkDir();
            // walk through the files
            Map<String, String> fileMap = getManifestFiles();
            String fileName;
            URI dataUri;
            DataObject dataObject;
            File dataFile;
            for (Map.Entry<String, String> entry : fileMap.entrySet()) {
                fileName = entry.getKey();
                // The resolver supplies the URI and extracted file, and the DataObject is rebuilt
                // with the MIME type taken from the manifest entry's value.
                dataObject = DataObjectResolver.resolveDataFileByName(destDir, fileName);
                dataUri = dataObject.getURI();
                dataFile = dataObject.getFile();
                dataObject = new DataObject(dataUri, entry.getValue(), dataFile);
                dataObjects.add(dataObject);
            }

            // read the signatures
            List<EDocSignatureImpl> sigList = new ArrayList<EDocSignatureImpl>();
            Document sigDocument;
            EDocSignatureImpl signature;
            Element sigElement;
            NodeList sigs;
            String signatureId;
            int i;

            // One file may hold several Signature elements, and each becomes its own signature
            // sharing that file.
            for (File file : listSignatureFiles()) {
                sigDocument = XmlDocument.parseDocument(file);
                SignatureDocuments.prepare(sigDocument);

                sigs = sigDocument.getElementsByTagNameNS(Constants.SignatureSpecNS, Constants._TAG_SIGNATURE);
                for (i = 0; i < sigs.getLength(); i++) {
                    sigElement = (Element) sigs.item(i);

                    signature = new EDocSignatureImpl(file, sigElement, this);
                    signatureId = signature.getId();
                    // A repeated ID, whether in the same file or another, makes the container
                    // ambiguous and fails the load with code 22.
                    if (signatureFiles.containsKey(signatureId))
                        throw new ContainerStructureException("signature ambiguous: " + signatureId);

                    sigList.add(signature);
                    signatureFiles.put(signatureId, file);
                }
            }

            // order the signatures
            Collections.sort(sigList, new SigningTimeComparator());

            // put into map
            for (EDocSignatureImpl sig : sigList)
                signatures.put(sig.getId(), sig);

            // The version is read last, in non-create mode, and defaults to 2.0 when the comment
            // is missing or unsupported.
            initVersion(detectFormatVersion(containerComments), false);
        } catch (ContainerStructureException e) {
            LOG.warn(e.getMessage(), e);
            throw new EDoc2Exception(e.getMessage(), e, 22);
        } catch (Exception e) {
            LOG.warn(e.getMessage(), e);
            throw EDoc2Exception.wrap(e, 22);
        }
    }

    /**
     * Returns the internal list itself, so callers' changes affect the container directly.
     */
    List<DataObject> getDataObjects() {
        return dataObjects;
    }

    /**
     * Returns the live map that writeTo passes to writeArchive.
     */
    Map<String, String> getTempNames() {
        return tempNames;
    }

    @Override
    public DataObject addDataObject(File file) throws EDoc2Exception {
        InputStream inputStream = null;

        try {
            // The MIME type is detected from the file, and the stream is closed in the finally
            // block whether or not adding succeeds.
            String mimeType = ContentType.getContentType(file);
            inputStream = new FileInputStream(file);

            return addDataObject(inputStream, file.getName(), mimeType);
        } catch (Exception e) {
            LOG.warn(e.getMessage(), e);
            throw EDoc2Exception.wrap(e, 11);
        } finally {
            Stream.closeCloseable(inputStream);
        }
    }

    @Override
    public DataObject addDataObject(InputStream inputStream, String fileName, String mimeType) throws EDoc2Exception {
        LOG.debug("addDataObject: " + fileName);

        synchronized(this) {
            try {
                DataObject dataObject;

                LOG.debug("addDataObject: hex: "
                        + StringUtilities.hex(fileName.getBytes(StandardCharsets.UTF_8)));

                // normalise
                fileName = Normalizer.normalize(fileName, Normalizer.Form.NFC);

                LOG.debug("addDataObject: nfc: "
                        + StringUtilities.hex(fileName.getBytes(StandardCharsets.UTF_8)));

                if (!isValidDataObjectName(fileName))
                    throw new EDoc2Exception("DataObject name invalid: " + fileName, -1);
                // ambiguity
                if (getManifestFiles().containsKey(fileName))
                    throw new EDoc2Exception("DataObject name exists: " + fileName, -1);

                // Checked after name validation but before any file is written, so a signed
                // container is never changed.
                checkNoSignatures();

                URI dataUri = DataObjectResolver.encodePathToUri(fileName);
                String tempFileName = DataObjectResolver.encodeTempFileName(fileName, tempNames);
                File dataFile = new File(getWorkDir(), tempFileName);

                // The bytes are written before the list and manifest are updated, so a failed copy
                // registers nothing.
                Stream.writeTo(inputStream, dataFile);

                dataObject = new DataObject(dataUri, mimeType, dataFile);
                LOG.debug("DataObject: " + fileName + ", file: " + dataFile);

                dataObjects.add(dataObject);

                // The manifest entry uses the normalised name and the MIME type stored in the data
                // object.
                addFile(fileName, dataObject.getMimeType());

                return dataObject;
            } catch (Exception e) {
                LOG.warn(e.getMessage(), e);
                throw EDoc2Exception.wrap(e, 11);
            }
        }
    }

    @Override
    public int getDataObjectCount() {
        return dataObjects.size();
    }

    @Override
    public DataObject getDataObject(int index) {
        return dataObjects.get(index);
    }

    @Override
    public void removeDataObject(int index) throws EDoc2Exception {
        LOG.debug("removeDataObject: " + index);

        synchronized(this) {
            try {
                checkNoSignatures();

                // An out-of-range index throws here before anything is deleted, and the failure is
                // wrapped like every other one.
                DataObject dataObject = dataObjects.get(index);
                // The file is deleted before the list and manifest entries are dropped. If
                // deletion fails, all three stay consistent.
                if (!dataObject.getFile().delete())
                    throw new EDoc2Exception("Could not remove: " + dataObject.getName(), 11);

                dataObjects.remove(index);

                removeFile(dataObject.getName());
            } catch (Exception e) {
                LOG.warn(e.getMessage(), e);
                throw EDoc2Exception.wrap(e, -1);
            }
        }
    }

    @Override
    public EDoc2BasicSignature addSignature() throws EDoc2Exception {
        // Uses an empty, mutable property map.
        return addSignature(new HashMap<String, String>());
    }

    @Override
    public EDoc2BasicSignature addSignature(Map<String, String> properties) throws EDoc2Exception {
        LOG.debug("addSignature: properties = " + properties);

        synchronized(this) {
            try {
                if (dataObjects.isEmpty())
                    throw new EDoc2Exception("Nothing to sign", -1);

                // The body of checkSignable is empty in this class, so here it never rejects.
                checkSignable();

                String id = nextSignatureId();
                EDocSignatureImpl signature = new EDocSignatureImpl(properties, this, id);
                // The signature is indexed immediately; it has no entry in signatureFiles until
                // writeSignature saves its XML.
                signatures.put(id, signature);

                return signature;
            } catch (Exception e) {
                LOG.warn(e.getMessage(), e);
                throw EDoc2Exception.wrap(e, -1);
            }
        }
    }

    /**
     * Starts at the count plus one and moves up until the ID is free. For example, with {S2} left
     * after S1 is removed, the size is 1, S2 is taken and S3 is returned.
     */
    private String nextSignatureId() {
        String id = null;
        for (int i = signatures.size() + 1; (id == null || signatures.containsKey(id)); i++) {
            id = "S" + String.valueOf(i);
        }
        return id;
    }

    @Override
    public int getSignatureCount() {
        return signatures.size();
    }

    /**
     * The key array is copied on each call; an out-of-range index yields null, so
     * getSignature(int) returns null and removeSignature(int) passes a null ID.
     */
    private String getSignatureId(int index) {
        if (index < 0 || index >= signatures.size()) return null;

        return signatures.keySet().toArray(new String[0])[index];
    }

    @Override
    public EDoc2Signature getSignature(int index) {
        return signatures.get(getSignatureId(index));
    }

    @Override
    public EDoc2Signature getSignature(String signatureId) {
        return signatures.get(signatureId);
    }

    @Override
    public void removeSignature(int index) throws EDoc2Exception {
        LOG.debug("removeSignature: " + index);

        removeSignature(getSignatureId(index));
    }

    @Override
    public void removeSignature(String signatureId) throws EDoc2Exception {
        LOG.debug("removeSignature: " + signatureId);

        synchronized(this) {
            // An unknown ID deletes nothing and raises no error, and if deletion fails both maps
            // are left unchanged.
            File f = signatureFiles.get(signatureId);
            if (f != null) {
                if (!f.delete())
                    throw new EDoc2Exception("Could not remove: " + signatureId, 11);
            }

            signatures.remove(signatureId);
            signatureFiles.remove(signatureId);
        }
    }

    void checkNoSignatures() throws EDoc2Exception {
        if (!signatures.isEmpty())
            throw new EDoc2Exception("Signatures exist", -1);
    }

    void checkSignable() throws EDoc2Exception { }

    @Override
    public File writeSignature(Document document, String signatureId)
    throws IOException, SAXException {
        // The file is recorded so later name lookups and removal use the same path.
        File f = super.writeSignature(document, signatureId);
        signatureFiles.put(signatureId, f);
        return f;
    }

    @Override
    protected String signatureFileName(String signatureId, String qualifier) {
        // An existing signature keeps its file name, so rewriting it overwrites the same file.
        if (signatureFiles.containsKey(signatureId))
            return signatureFiles.get(signatureId).getName();

        // For ID S2 the name is edoc-<qualifier>-S2.xml.
        return "edoc-" + qualifier + "-" + signatureId + ".xml";
    }

    @Override
    public String getVersion() {
        return version;
    }

    private void initVersion(String formatVersion, boolean createMode) throws EDoc2Exception {

        // An invalid version throws before the field is assigned, leaving the previous value.
        EDoc2Builder.checkFormatVersion(formatVersion, createMode);

        version = formatVersion;
    }

    @Override
    public void writeTo(File outputFile) throws EDoc2Exception {
        FileOutputStream outputStream = null;

        try {
            // The name is updated only after a successful write, and an output file that cannot be
            // opened is reported with code 12.
            outputStream = new FileOutputStream(outputFile);
            writeTo(outputStream);

            containerFileName = outputFile.getName();
        } catch (FileNotFoundException e) {
            LOG.warn(e.getMessage(), e);
            throw new EDoc2Exception(e.getMessage(), 12);
        } catch (Exception e) {
            LOG.warn(e.getMessage(), e);
            throw EDoc2Exception.wrap(e, 11);
        } finally {
            Stream.closeCloseable(outputStream);
        }
    }

    @Override
    public void writeTo(OutputStream outputStream) throws EDoc2Exception {

        synchronized(this) {
            try {
                if (dataObjects.isEmpty())
                    throw new EDoc2Exception("Nothing to write", -1);

                checkSignable();

                // The base class prepares its state for writing before the archive is streamed.
                prepareForWrite();

                Map<String, String> containerComments = new HashMap<String, String>();
                // For version "2.0" the comment is "EDOC/2.0; LIB/" followed by the implementation
                // version.
                containerComments.put(MANIFEST_PATH, buildManifestComment());

                writeArchive(outputStream, tempNames, containerComments);
            } catch (Exception e) {
                LOG.warn(e.getMessage(), e);
                throw EDoc2Exception.wrap(e, 11);
            }
        }
    }

    private File getContainerDir() throws IOException {
        synchronized(this) {
            if (containerDir == null || !containerDir.exists())
                throw new IOException("EDoc is closed");

            return containerDir;
        }
    }

    @Override
    protected File getWorkDir() throws IOException {
        return getContainerDir();
    }

    @Override
    public void close() throws EDoc2Exception {
        synchronized(this) {
            try {
                // The finally block nulls the directory even if deletion fails, so the container
                // is unusable afterwards; a second close fails with "EDoc is closed" wrapped in
                // code 11.
                Stream.deleteFile(getContainerDir());
            } catch (Exception e) {
                LOG.warn(e.getMessage(), e);
                throw EDoc2Exception.wrap(e, 11);
            } finally {
                containerDir = null;
            }
        }
    }

    @Override
    public ValidationResult validate() {
        return validate(null);
    }

    @Override
    public ValidationResult validate(ValidationPolicy policy) {
        ValidationResult mainResult = new ValidationResult(ValidationType.ROOT);

        // Zero data objects or zero signatures each fail their own count check, but every
        // signature is still validated and added under the root result.
        ValidationResult containerResult = mainResult.addResult(ValidationType.STRUCTURE);

        ValidationResult countResult = containerResult.addResult(ValidationType.STRUCTURE_EDOC_DATA_OBJECT_COUNT);
        int dataObjectCount = getDataObjectCount();
        countResult.setDescription(String.valueOf(dataObjectCount));
        if (dataObjectCount == 0)
            countResult.checkFailed("Container does not contain data objects");
        else
            countResult.checkPassed();

        countResult = containerResult.addResult(ValidationType.STRUCTURE_SIGNATURE_COUNT);
        int signatureCount = getSignatureCount();
        countResult.setDescription(String.valueOf(signatureCount));
        if (signatureCount == 0)
            countResult.checkFailed("Container does not contain signatures");
        else
            countResult.checkPassed();

        EDoc2Signature signature;

        for (int i = 0; i < getSignatureCount(); i++) {
            signature = getSignature(i);
            // Each signature's result tree is attached under the root, after the structure
            // results.
            mainResult.addResult(signature.validate(policy));
        }

        return mainResult;
    }

    @Override
    protected void finalize() throws Throwable {
        // Removes the directory when close was never called; any error is only logged.
        try {
            if (containerDir != null)
                Stream.deleteFile(containerDir);
        } catch (Throwable e) {
            LOG.warn(e.getMessage(), e);
        }
    }

    protected String getContainerFileName() {
        return containerFileName;
    }

    /** @return Manifest comment with the format and library versions. */
    private String buildManifestComment() {
        StringBuilder sb = new StringBuilder();
        sb.append(EDOC_VERSION_PREFIX).append(version);
        sb.append("; LIB/" + ConfigManager.IMPL_VERSION);

        return sb.toString();
    }

    /** If not found or not supported, return format 2.0 */
    private String detectFormatVersion(Map<String, String> containerComments) {
        if (containerComments != null) {
            String comment = containerComments.get(MANIFEST_PATH);
            if (comment != null) {
                int versionStart, versionEnd;
                versionStart = comment.indexOf(EDOC_VERSION_PREFIX);
                if (versionStart != -1) {
                    versionStart += EDOC_VERSION_PREFIX.length();
                    versionEnd = comment.indexOf(';', versionStart);
                    versionEnd = (versionEnd == -1)? comment.length(): versionEnd;

                    String detectedVersion = comment.substring(versionStart, versionEnd).trim();
                    if (EDoc2Builder.isFormatSupported(detectedVersion, false)) {
                        LOG.debug("detectFormatVersion: " + detectedVersion);
                        return detectedVersion;
                    }
                }
            }
        }

        return EDoc2Builder.EDOC_FORMAT_2_0;
    }
}
