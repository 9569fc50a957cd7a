package lv.pasts.eme.edoc;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.CertPath;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import lv.galrolia.conf.ConfigManager;
import lv.galrolia.util.Stream;
import lv.galrolia.util.XmlDocument;
import lv.pasts.eme.cert.CertValidator;
import lv.pasts.eme.cert.TrustStore;
import lv.pasts.eme.security.KeyAccessor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An eDoc 1.x document: reads the package, signs it (through {@link EdocPreparedSignatureImpl})
 * and writes it again. Validation is {@link SignatureValidator}'s, per signature.
 * <p>
 * <b>The package.</b> The code that makes and checks eDoc 1.x signatures fixes what a signature
 * covers: each part by its SHA-1, in the order properties, metadata, manifest, signatures part,
 * schema, data files, earlier signatures; so once signed the package only grows by signature
 * files. It does not fix where the parts lie in the ZIP nor their formats. This class takes the
 * plainest form that it, EdocPreparedSignatureImpl and SignatureValidator agree on (ZIP entries,
 * read in any order, written in this one):
 * <pre>
 * properties.xml   &lt;properties&gt; &lt;core&gt;, &lt;base&gt;, &lt;extended&gt;, each with
 *                  &lt;property name="" value=""/&gt; &lt;/properties&gt;; base property
 *                  eDoc_Format is the format version, "1.01", "1.02" or "1.03"
 * metadata.xml     the document's metadata, any XML
 * schema.xsd       the XML Schema the metadata conforms to (checked as the template)
 * signatures.xml   &lt;signatures&gt; &lt;signature_type name="" basic timestamped verified&gt;
 *                  (levels allowed unless "false") with &lt;property name value/&gt; &lt;/signatures&gt;:
 *                  the signature types the document takes; none declared = no template, the
 *                  simple type at all levels
 * manifest.xml     &lt;manifest&gt; &lt;file name="a.txt" content-type="text/plain"/&gt; &lt;/manifest&gt;:
 *                  the data files, in order
 * files/NAME       the data files the manifest lists
 * signatures/signatureN.xml   the signatures, N = 1, 2, ...
 * </pre>
 * A part's reference (its ID, see {@link #computeId}) is its path in the package with every byte
 * of its UTF-8 form other than A-Z a-z 0-9 . - written as "_" and two hex digits, e.g.
 * "files/a b.txt" is "files_2Fa_20b.txt". The document is unpacked into a work directory, which
 * {@link #close()} deletes; saving writes every part as it was read, plus new signatures.
 */
final class EdocDocument implements EDOC {

    private static final Logger LOG = LogManager.getLogger(EdocDocument.class);

    private static final String PROPERTIES_PART = "properties.xml";
    private static final String METADATA_PART = "metadata.xml";
    private static final String SCHEMA_PART = "schema.xsd";
    private static final String SIGNATURES_PART = "signatures.xml";
    private static final String MANIFEST_PART = "manifest.xml";
    private static final String FILES_DIRECTORY = "files";
    private static final String SIGNATURES_DIRECTORY = "signatures";

    private static final String FORMAT_PROPERTY = "eDoc_Format";

    private static final String[] FIXED_PARTS = {PROPERTIES_PART, METADATA_PART, SCHEMA_PART, SIGNATURES_PART, MANIFEST_PART};

    private static final Pattern SIGNATURE_FILE = Pattern.compile("signature([1-9][0-9]{0,8})\\.xml");

    private static final String[] PROPERTY_SETS = {"core", "base", "extended"};

    /** The .edoc file: the base URI of the signature documents */
    private File file;

    private String name;

    private final File workDirectory;

    final DocumentPart properties;
    private final DocumentPart metadata;
    final DocumentPart schemaFile;
    final DocumentPart signaturesFile;
    private final File manifestFile;

    private final PropertySet coreProperties = new PropertySet(1);
    private final PropertySet baseProperties = new PropertySet(2);
    private final PropertySet extendedProperties = new PropertySet(3);

    private DocumentTemplate template;

    /** The signature types of the template */
    SignatureTypeList signatureTypes;

    /** True when the signatures part declares no signature type */
    boolean templateMissing;

    private final List<DataFileWrapper> dataFiles = new ArrayList<DataFileWrapper>();

    /** Completed signatures, and prepared ones still being made */
    private final List<EdocPreparedSignatureImpl> signatures = new ArrayList<EdocPreparedSignatureImpl>();

    private EdocDocument(File file, String name, File workDirectory) {
        this.file = file.getAbsoluteFile();
        this.name = name;
        this.workDirectory = workDirectory;
        properties = new DocumentPart(new File(workDirectory, PROPERTIES_PART));
        metadata = new DocumentPart(new File(workDirectory, METADATA_PART));
        schemaFile = new DocumentPart(new File(workDirectory, SCHEMA_PART));
        signaturesFile = new DocumentPart(new File(workDirectory, SIGNATURES_PART));
        manifestFile = new File(workDirectory, MANIFEST_PART);
    }

    /**
     * Opens an eDoc 1.x file.
     *
     * @throws EDOCException reason 1 if the file cannot be read, 13 if it is not an eDoc 1.x
     *             document, 10 if its structure is broken
     */
    static EdocDocument open(File file, String name) throws EDOCException {
        File workDirectory = Stream.uniqueDirectory(ConfigManager.getTempDir(), "EDoc1_");
        try {
            EdocDocument document = new EdocDocument(file, name, workDirectory);
            document.unpack();
            document.load();
            return document;
        } catch (EDOCException | RuntimeException exc) {
            Stream.deleteFile(workDirectory);
            throw exc;
        }
    }

    private void unpack() throws EDOCException {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            ZipInputStream zip = new ZipInputStream(in, StandardCharsets.UTF_8);
            Set<String> entries = new HashSet<String>();
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                String entryName = entry.getName();
                if (entry.isDirectory()) {
                    continue;
                }
                if (!entries.add(entryName)) {
                    throw new EDOCException("Duplicate entry: " + entryName, 10);
                }
                File target = partFile(entryName);
                target.getParentFile().mkdirs();
                Stream.writeTo(zip, target);
            }
            if (entries.isEmpty()) {
                throw new EDOCException("Not an eDoc 1.x document: " + file.getName(), 13);
            }
        } catch (EDOCException exc) {
            throw exc;
        } catch (ZipException exc) {
            throw new EDOCException("Not an eDoc 1.x document: " + file.getName() + ": " + exc.getMessage(), exc, 13);
        } catch (IOException exc) {
            throw new EDOCException("Could not read " + file + ": " + exc.getMessage(), exc, 1);
        } finally {
            Stream.closeCloseable(in);
        }
    }

    /**
     * @return the work file of a ZIP entry, which must be a fixed part, a data file or a signature
     */
    private File partFile(String entryName) throws EDOCException {
        for (String part : FIXED_PARTS) {
            if (part.equals(entryName)) {
                return new File(workDirectory, part);
            }
        }
        int slash = entryName.indexOf('/');
        if (slash > 0) {
            String directory = entryName.substring(0, slash);
            String fileName = entryName.substring(slash + 1);
            if (FILES_DIRECTORY.equals(directory) && isValidFileName(fileName)) {
                return new File(new File(workDirectory, FILES_DIRECTORY), fileName);
            }
            if (SIGNATURES_DIRECTORY.equals(directory) && SIGNATURE_FILE.matcher(fileName).matches()) {
                return new File(getSignaturesDirectory(), fileName);
            }
        }
        throw new EDOCException("Unknown entry in an eDoc 1.x document: " + entryName, 10);
    }

    private static boolean isValidFileName(String fileName) {
        return !fileName.isEmpty() && !".".equals(fileName) && !"..".equals(fileName) && fileName.indexOf('/') < 0
                && fileName.indexOf('\\') < 0 && fileName.indexOf('\0') < 0;
    }

    private void load() throws EDOCException {
        if (!properties.file.isFile()) {
            throw new EDOCException("Not an eDoc 1.x document (no " + PROPERTIES_PART + "): " + file.getName(), 13);
        }
        readProperties();
        String version = getEdocVersion();
        if (version == null || !version.startsWith("1.")) {
            throw new EDOCException("Unsupported eDoc format: " + version, 13);
        }
        for (String part : FIXED_PARTS) {
            if (!new File(workDirectory, part).isFile()) {
                throw new EDOCException("Missing part of the eDoc document: " + part, 10);
            }
        }
        readManifest();
        template = new DocumentTemplate(signaturesFile.file, metadata.file, schemaFile.file);
        signatureTypes = template.getSignatureTypes();
        templateMissing = template.isMissing();
        loadSignatures();
        LOG.debug("load: " + name + ", format " + version + ", files " + dataFiles.size() + ", signatures "
                + signatures.size());
    }

    private void readProperties() throws EDOCException {
        Element root = readPart(properties.file);
        PropertySet[] sets = {coreProperties, baseProperties, extendedProperties};
        for (int i = 0; i < PROPERTY_SETS.length; i++) {
            for (Element set : childElements(root, PROPERTY_SETS[i])) {
                for (Element property : childElements(set, "property")) {
                    sets[i].properties.put(property.getAttribute("name"), property.getAttribute("value"));
                }
            }
        }
    }

    private void readManifest() throws EDOCException {
        File filesDirectory = new File(workDirectory, FILES_DIRECTORY);
        Set<String> listed = new HashSet<String>();
        for (Element entry : childElements(readPart(manifestFile), "file")) {
            String fileName = entry.getAttribute("name");
            File dataFile = new File(filesDirectory, fileName);
            if (!isValidFileName(fileName) || !dataFile.isFile() || !listed.add(fileName)) {
                throw new EDOCException("Invalid manifest entry or missing data file: " + fileName, 10);
            }
            String contentType = entry.getAttribute("content-type");
            dataFiles.add(new DataFileWrapper(fileName, contentType.isEmpty() ? null : contentType, dataFile));
        }
        String[] present = filesDirectory.list();
        if (present != null) {
            for (String fileName : present) {
                if (!listed.contains(fileName)) {
                    throw new EDOCException("Data file not in the manifest: " + fileName, 10);
                }
            }
        }
    }

    private void loadSignatures() throws EDOCException {
        Map<Integer, File> files = new TreeMap<Integer, File>();
        String[] present = getSignaturesDirectory().list();
        if (present != null) {
            for (String fileName : present) {
                files.put(signatureIndex(fileName), new File(getSignaturesDirectory(), fileName));
            }
        }
        for (File signatureFile : files.values()) {
            signatures.add(new EdocPreparedSignatureImpl(this, signatureFile));
        }
    }

    private static int signatureIndex(String signatureFileName) {
        Matcher matcher = SIGNATURE_FILE.matcher(signatureFileName);
        return matcher.matches() ? Integer.parseInt(matcher.group(1)) : 0;
    }

    private static Element readPart(File part) throws EDOCException {
        try {
            return new EdocXmlReader(false).read(part).getDocumentElement();
        } catch (Exception exc) {
            throw new EDOCException("Could not read " + part.getName() + ": " + exc.getMessage(), exc, 10);
        }
    }

    private static List<Element> childElements(Element parent, String localName) {
        return XmlDocument.getChildElementsNS(parent, localName, "*");
    }

    // ---- what EdocPreparedSignatureImpl and SignatureValidator read

    /**
     * @return the index for a new signature file: one more than the highest in use
     */
    int nextSignatureIndex() {
        int highest = 0;
        for (EdocPreparedSignatureImpl signature : signatures) {
            highest = Math.max(highest, signatureIndex(signature.getSignatureFileName()));
        }
        return highest + 1;
    }

    /**
     * @return the URI of the work directory, under which the part references are made
     */
    String getBaseURI() {
        return workDirectory.toURI().toString();
    }

    DocumentPart getMetadata() {
        return metadata;
    }

    File getManifestFile() {
        return manifestFile;
    }

    List<DataFileWrapper> getDataFiles() {
        return dataFiles;
    }

    /**
     * @return the .edoc file (never null)
     */
    File getFile() {
        return file;
    }

    /**
     * @return the directory of the signature files
     */
    File getSignaturesDirectory() {
        return new File(workDirectory, SIGNATURES_DIRECTORY);
    }

    /**
     * @return the format version, base property eDoc_Format
     */
    String getEdocVersion() {
        return baseProperties.get(FORMAT_PROPERTY);
    }

    /**
     * @return the reference (ID) of a part: its path under the base URI, encoded as the class
     *         description says
     * @throws EDOCException reason 10 if the file is not under the base URI
     */
    static String computeId(File part, String baseURI) throws EDOCException {
        URI relative = URI.create(baseURI).relativize(part.getAbsoluteFile().toURI());
        String path = relative.getPath();
        if (relative.isAbsolute() || path == null || path.isEmpty() || path.startsWith("/")) {
            throw new EDOCException("Part outside the document: " + part, 10);
        }
        StringBuilder id = new StringBuilder();
        for (byte b : path.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xff);
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '.' || c == '-') {
                id.append(c);
            } else {
                id.append('_').append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xf, 16)))
                        .append(Character.toUpperCase(Character.forDigit(b & 0xf, 16)));
            }
        }
        return id.toString();
    }

    /**
     * @return the file of the part with this reference
     * @throws EDOCException reason 10 if the reference names no part of the document
     */
    File resolveReference(String reference) throws EDOCException {
        try {
            byte[] bytes = new byte[reference.length()];
            int length = 0;
            for (int i = 0; i < reference.length(); i++) {
                char c = reference.charAt(i);
                if (c == '_') {
                    bytes[length++] = (byte) Integer.parseInt(reference.substring(i + 1, i + 3), 16);
                    i += 2;
                } else {
                    bytes[length++] = (byte) c;
                }
            }
            String path = new String(bytes, 0, length, StandardCharsets.UTF_8);
            File part = new File(workDirectory, path).getCanonicalFile();
            if (part.isFile() && part.getPath().startsWith(workDirectory.getCanonicalPath() + File.separator)) {
                return part;
            }
        } catch (Exception exc) {
            LOG.debug("resolveReference: " + reference + ": " + exc.getMessage());
        }
        throw new EDOCException("Signed part not found: " + reference, 10);
    }

    // ---- EDOC

    @Override
    public int getFileCount() {
        return dataFiles.size();
    }

    @Override
    public EDOCDataFile[] getFiles() {
        return dataFiles.toArray(new EDOCDataFile[0]);
    }

    @Override
    public EDOCDataFile getFile(String fileName) {
        for (DataFileWrapper dataFile : dataFiles) {
            if (dataFile.name.equals(fileName)) {
                return dataFile;
            }
        }
        return null;
    }

    @Override
    public boolean containsFile(String fileName) {
        return getFile(fileName) != null;
    }

    @Override
    public EDOCDataFile addFile(String pathname) throws EDOCException {
        return addFile(new File(pathname));
    }

    @Override
    public EDOCDataFile addFile(File dataFile) throws EDOCException {
        InputStream in = null;
        try {
            in = new FileInputStream(dataFile);
            return addData(dataFile.getName(), in, Files.probeContentType(dataFile.toPath()));
        } catch (IOException exc) {
            throw new EDOCException("Could not read " + dataFile + ": " + exc.getMessage(), exc, 1);
        } finally {
            Stream.closeCloseable(in);
        }
    }

    @Override
    public EDOCDataFile addFile(URL url) throws EDOCException {
        InputStream in = null;
        try {
            URLConnection connection = url.openConnection();
            in = connection.getInputStream();
            return addData(EDOCBuilder.getFileName(url), in, connection.getContentType());
        } catch (IOException exc) {
            throw new EDOCException("Could not read " + url + ": " + exc.getMessage(), exc, 1);
        } finally {
            Stream.closeCloseable(in);
        }
    }

    @Override
    public EDOCDataFile addFile(String fileName, byte[] data, String contentType) throws EDOCException {
        return addData(fileName, new ByteArrayInputStream(data), contentType);
    }

    /**
     * @throws EDOCException reason 11 if the document is signed, 4 if the name is invalid or taken
     */
    private EDOCDataFile addData(String fileName, InputStream in, String contentType) throws EDOCException {
        checkUnsigned();
        if (fileName == null || !isValidFileName(fileName) || containsFile(fileName)) {
            throw new EDOCException("Invalid or existing file name: " + fileName, 4);
        }
        File dataFile = new File(new File(workDirectory, FILES_DIRECTORY), fileName);
        try {
            dataFile.getParentFile().mkdirs();
            Stream.writeTo(in, dataFile);
        } catch (IOException exc) {
            dataFile.delete();
            throw new EDOCException("Could not write " + fileName + ": " + exc.getMessage(), exc, 2);
        }
        DataFileWrapper wrapper = new DataFileWrapper(fileName, contentType, dataFile);
        dataFiles.add(wrapper);
        writeManifest();
        return wrapper;
    }

    /**
     * Removes the data file; an unknown name does nothing.
     *
     * @throws EDOCException reason 11 if the document is signed
     */
    @Override
    public void removeFile(String fileName) throws EDOCException {
        checkUnsigned();
        DataFileWrapper dataFile = (DataFileWrapper) getFile(fileName);
        if (dataFile != null) {
            if (!dataFile.file.delete()) {
                throw new EDOCException("Could not delete " + fileName, 3);
            }
            dataFiles.remove(dataFile);
            writeManifest();
        }
    }

    private void checkUnsigned() throws EDOCException {
        if (getSignatureCount() > 0) {
            throw new EDOCException("The document is signed; its data files cannot change", 11);
        }
    }

    private void writeManifest() throws EDOCException {
        OutputStream out = null;
        try {
            Document doc = XmlDocument.newDocument();
            Element root = doc.createElement("manifest");
            doc.appendChild(root);
            for (DataFileWrapper dataFile : dataFiles) {
                Element entry = doc.createElement("file");
                entry.setAttribute("name", dataFile.name);
                if (dataFile.contentType != null) {
                    entry.setAttribute("content-type", dataFile.contentType);
                }
                root.appendChild(entry);
            }
            Transformer transformer = XmlDocument.getTransformerFactory().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            out = new FileOutputStream(manifestFile);
            transformer.transform(new DOMSource(doc), new StreamResult(out));
        } catch (Exception exc) {
            throw new EDOCException("Could not write the manifest: " + exc.getMessage(), exc, 2);
        } finally {
            Stream.closeCloseable(out);
        }
    }

    @Override
    public int getSignatureCount() {
        return getSignatures().length;
    }

    /**
     * @return the completed signatures, in the order they were made
     */
    @Override
    public EdocPreparedSignatureImpl[] getSignatures() {
        List<EdocPreparedSignatureImpl> completed = new ArrayList<EdocPreparedSignatureImpl>();
        for (EdocPreparedSignatureImpl signature : signatures) {
            if (signature.isCompleted()) {
                completed.add(signature);
            }
        }
        return completed.toArray(new EdocPreparedSignatureImpl[0]);
    }

    @Override
    public EDOCSignature getSignature(String id) {
        for (EdocPreparedSignatureImpl signature : getSignatures()) {
            if (signature.getID().equals(id)) {
                return signature;
            }
        }
        return null;
    }

    @Override
    public EDOCSignature addSignature(KeyAccessor keyAccessor, EDOCSignatureCallback callback) throws EDOCException {
        return addSignature(new EDOCSignatureContext(keyAccessor, callback));
    }

    /**
     * Makes the signature in one call: a time stamp for levels 2 and 3, the certificate and
     * revocation values for level 3. A failed signature leaves no file behind.
     */
    @Override
    public EDOCSignature addSignature(EDOCSignatureContext context) throws EDOCException {
        if (!context.prepare(template, false)) {
            return null;
        }
        getSignaturesDirectory().mkdirs();
        EdocPreparedSignatureImpl signature = new EdocPreparedSignatureImpl(this);
        try {
            signature.createSignature(context);
        } catch (EDOCException exc) {
            LOG.error(exc.getMessage(), exc);
            // a signature file written in part
            new File(getSignaturesDirectory(), signature.getSignatureFileName()).delete();
            throw exc;
        }
        signatures.add(signature);
        return signature;
    }

    @Override
    public EDOCPreparedSignature prepareSignature(SignatureType signatureType, X509Certificate certificate)
            throws EDOCException {
        try {
            signatureType.prepareForSignature();
            TrustStore trustStore = TrustStore.getInstance();
            CertPath certPath = trustStore.generateCertificatePath(certificate, false);
            new CertValidator(trustStore).validateCertificatePath(certPath, new Date(), false, false);
            if (signatureType.getSignatureLevel() == SignatureType.LEVEL_VERIFIED) {
                EDOCSignatureContext.validateQualifiedCertificate(certificate);
            }
            getSignaturesDirectory().mkdirs();
            EdocPreparedSignatureImpl signature = new EdocPreparedSignatureImpl(this);
            signature.initialize(signatureType, certPath);
            signatures.add(signature);
            return signature;
        } catch (Exception exc) {
            LOG.error(exc.getMessage(), exc);
            throw EDOCException.wrap(exc, "Could not prepare signature: " + exc.getMessage(), -1);
        }
    }

    /**
     * Removes the signature (a completed one with its file); an unknown ID does nothing.
     */
    @Override
    public void removeSignature(String id) throws EDOCException {
        for (EdocPreparedSignatureImpl signature : signatures) {
            if (signature.getID().equals(id)) {
                if (signature.isCompleted() && !signature.deleteSignatureFile()) {
                    throw new EDOCException("Could not delete signature " + id, 3);
                }
                signatures.remove(signature);
                return;
            }
        }
    }

    @Override
    public EDOCProperties getCoreProperties() {
        return coreProperties;
    }

    @Override
    public EDOCProperties getBaseProperties() {
        return baseProperties;
    }

    @Override
    public EDOCProperties getExtendedProperties() {
        return extendedProperties;
    }

    @Override
    public EDOCTemplate getTemplate() {
        return template;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void saveTo(File target) throws EDOCException {
        saveTo(target, Deflater.DEFAULT_COMPRESSION);
    }

    /**
     * The document takes the file's name (and location) once it is written.
     */
    @Override
    public void saveTo(File target, int zipCompressionLevel) throws EDOCException {
        OutputStream out = null;
        try {
            out = new FileOutputStream(target);
            saveTo(out, zipCompressionLevel);
            out.close();
            out = null;
        } catch (IOException exc) {
            throw new EDOCException("Could not write " + target + ": " + exc.getMessage(), exc, 2);
        } finally {
            Stream.closeCloseable(out);
        }
        file = target.getAbsoluteFile();
        name = target.getName();
    }

    @Override
    public void saveTo(OutputStream out) throws EDOCException {
        saveTo(out, Deflater.DEFAULT_COMPRESSION);
    }

    /**
     * Writes the package; the stream is not closed.
     */
    @Override
    public void saveTo(OutputStream out, int zipCompressionLevel) throws EDOCException {
        try {
            ZipOutputStream zip = new ZipOutputStream(out, StandardCharsets.UTF_8);
            if (zipCompressionLevel >= Deflater.NO_COMPRESSION && zipCompressionLevel <= Deflater.BEST_COMPRESSION) {
                zip.setLevel(zipCompressionLevel);
            }
            for (String part : FIXED_PARTS) {
                writeEntry(zip, part, new File(workDirectory, part));
            }
            for (DataFileWrapper dataFile : dataFiles) {
                writeEntry(zip, FILES_DIRECTORY + "/" + dataFile.name, dataFile.file);
            }
            for (EdocPreparedSignatureImpl signature : getSignatures()) {
                writeEntry(zip, SIGNATURES_DIRECTORY + "/" + signature.getSignatureFileName(),
                        new File(getSignaturesDirectory(), signature.getSignatureFileName()));
            }
            zip.finish();
        } catch (IOException exc) {
            throw new EDOCException("Could not write the document: " + exc.getMessage(), exc, 2);
        }
    }

    private static void writeEntry(ZipOutputStream zip, String entryName, File part) throws IOException {
        zip.putNextEntry(new ZipEntry(entryName));
        Stream.writeTo(part, zip);
        zip.closeEntry();
    }

    /**
     * @return a result of type 0 named after the document, with one result of type 20 per
     *         signature
     */
    @Override
    public EDOCValidatorResult validate(EDOCValidatorListener listener) throws EDOCException {
        EDOCValidatorResult result = EDOCValidatorResult.create(0, listener);
        result.id = name;
        result.description = "eDoc " + getEdocVersion();
        for (EdocPreparedSignatureImpl signature : getSignatures()) {
            result.addChild(signature.validate(listener));
        }
        return result;
    }

    @Override
    public void close() {
        Stream.deleteFile(workDirectory);
    }
}
