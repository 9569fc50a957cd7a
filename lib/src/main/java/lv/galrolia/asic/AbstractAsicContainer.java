package lv.galrolia.asic;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;

import lv.galrolia.util.XmlDocument;
import lv.galrolia.util.ZipManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * An ASiC-E container kept unpacked in a work directory: "mimetype", the data files flat under
 * their temporary names ({@link ZipManager#tempFileName(String)}), and "META-INF" with
 * "manifest.xml" and the signature files "*signatures*.xml". The manifest's file list (archive
 * name → MIME type) is held in memory and written by {@link #prepareForWrite()}.
 */
public abstract class AbstractAsicContainer {

    private static final Logger LOG = LogManager.getLogger(AbstractAsicContainer.class);

    private static final String MIMETYPE_ASIC_E = "application/vnd.etsi.asic-e+zip";

    private static final String MIMETYPE = "mimetype";
    private static final String META_INF = "META-INF";
    private static final String MANIFEST = "manifest.xml";
    private static final String MANIFEST_NS = "urn:oasis:names:tc:opendocument:xmlns:manifest:1.0";
    private static final String ASIC_NS = "http://uri.etsi.org/02918/v1.2.1#";

    /** Archive name → MIME type of the data files, in manifest order. */
    private final Map<String, String> manifestFiles = new LinkedHashMap<String, String>();

    /** @return the work directory holding the unpacked container */
    protected abstract File getWorkDir() throws IOException;

    /**
     * @param qualifier "signatures", which ASiC requires in signature file names
     * @return the name of the signature file in META-INF
     */
    protected abstract String signatureFileName(String signatureId, String qualifier);

    /** Starts an empty container. */
    protected void initEmpty() throws IOException {
        manifestFiles.clear();
    }

    /**
     * Reads the container already extracted into the work directory: checks "mimetype" and
     * takes the file list from META-INF/manifest.xml.
     *
     * @param containerName name of the container, for messages
     * @param extension container type, for messages
     * @throws ContainerStructureException if mimetype or manifest is missing or wrong, or a
     *             listed data file is missing
     */
    protected void unpack(String containerName, String extension) throws IOException {
        File workDir = getWorkDir();
        String where = containerName + " (" + extension + "): ";

        File mimetype = new File(workDir, MIMETYPE);
        if (!mimetype.isFile()
                || !MIMETYPE_ASIC_E.equals(new String(Files.readAllBytes(mimetype.toPath()), StandardCharsets.US_ASCII))) {
            throw new ContainerStructureException(where + "mimetype missing or not " + MIMETYPE_ASIC_E);
        }

        File manifest = new File(new File(workDir, META_INF), MANIFEST);
        if (!manifest.isFile()) {
            throw new ContainerStructureException(where + META_INF + "/" + MANIFEST + " missing");
        }
        NodeList entries;
        try {
            entries = XmlDocument.parseDocument(manifest).getElementsByTagNameNS(MANIFEST_NS, "file-entry");
        } catch (SAXException | ParserConfigurationException e) {
            throw new ContainerStructureException(where + "invalid manifest: " + e.getMessage());
        }

        manifestFiles.clear();
        for (int i = 0; i < entries.getLength(); i++) {
            Element entry = (Element) entries.item(i);
            String name = entry.getAttributeNS(MANIFEST_NS, "full-path");
            // "/" is the container itself, a trailing "/" a folder entry
            if (name.isEmpty() || name.endsWith("/")) {
                continue;
            }
            if (!new File(workDir, ZipManager.tempFileName(name)).isFile()) {
                throw new ContainerStructureException(where + "data file missing: " + name);
            }
            String mimeType = entry.getAttributeNS(MANIFEST_NS, "media-type");
            manifestFiles.put(name, mimeType);
            LOG.debug("unpack: " + name + ", " + mimeType);
        }
    }

    /** @return the signature files META-INF/*signatures*.xml, by name */
    protected Iterable<File> listSignatureFiles() throws IOException {
        File[] files = new File(getWorkDir(), META_INF).listFiles(
                (dir, name) -> name.contains("signatures") && name.endsWith(".xml"));
        List<File> list = (files != null) ? Arrays.asList(files) : new ArrayList<File>();
        list.sort(Comparator.comparing(File::getName));
        return list;
    }

    /**
     * Writes a signature document to META-INF under {@link #signatureFileName(String, String)}.
     *
     * @return the file written
     */
    public File writeSignature(Document document, String signatureId) throws IOException, SAXException {
        File metaInf = new File(getWorkDir(), META_INF);
        if (!metaInf.isDirectory() && !metaInf.mkdirs()) {
            throw new IOException("Could not create " + metaInf);
        }
        File file = new File(metaInf, signatureFileName(signatureId, "signatures"));
        try (OutputStream out = new FileOutputStream(file)) {
            SignatureDocuments.write(document, out);
        }
        return file;
    }

    /** @return the work directory, the base of the signatures' data file references */
    public File getBaseFile() throws IOException {
        return getWorkDir();
    }

    /** @return the root asic:XAdESSignatures of a new, empty signature document */
    public Element getAsicRootElement() {
        Document document = XmlDocument.newDocument();
        Element root = document.createElementNS(ASIC_NS, "asic:XAdESSignatures");
        root.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:asic", ASIC_NS);
        document.appendChild(root);
        return root;
    }

    /** Writes "mimetype" and META-INF/manifest.xml for the current file list. */
    protected void prepareForWrite() throws IOException {
        File workDir = getWorkDir();
        Files.write(new File(workDir, MIMETYPE).toPath(), MIMETYPE_ASIC_E.getBytes(StandardCharsets.US_ASCII));

        Document document = XmlDocument.newDocument();
        Element root = document.createElementNS(MANIFEST_NS, "manifest:manifest");
        root.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:manifest", MANIFEST_NS);
        root.setAttributeNS(MANIFEST_NS, "manifest:version", "1.2");
        document.appendChild(root);
        addManifestEntry(root, "/", MIMETYPE_ASIC_E);
        for (Map.Entry<String, String> file : manifestFiles.entrySet()) {
            addManifestEntry(root, file.getKey(), file.getValue());
        }

        File metaInf = new File(workDir, META_INF);
        if (!metaInf.isDirectory() && !metaInf.mkdirs()) {
            throw new IOException("Could not create " + metaInf);
        }
        try (OutputStream out = new FileOutputStream(new File(metaInf, MANIFEST))) {
            SignatureDocuments.write(document, out);
        }
    }

    private static void addManifestEntry(Element root, String name, String mimeType) {
        Element entry = root.getOwnerDocument().createElementNS(MANIFEST_NS, "manifest:file-entry");
        entry.setAttributeNS(MANIFEST_NS, "manifest:full-path", name);
        entry.setAttributeNS(MANIFEST_NS, "manifest:media-type", mimeType);
        root.appendChild(entry);
    }

    /**
     * Writes the ZIP: "mimetype" first (stored, no extra field, so its content sits at offset
     * 38), then the data files of the file list, META-INF/manifest.xml and the signature files.
     * Call {@link #prepareForWrite()} first. The stream is not closed.
     *
     * @param tempNames archive name → temporary file name in the work directory
     * @param entryComments entry name → ZIP entry comment
     */
    protected void writeArchive(OutputStream outputStream, Map<String, String> tempNames,
            Map<String, String> entryComments) throws IOException {
        File workDir = getWorkDir();
        ZipOutputStream zip = new ZipOutputStream(outputStream, StandardCharsets.UTF_8);

        byte[] mimetype = Files.readAllBytes(new File(workDir, MIMETYPE).toPath());
        ZipEntry entry = new ZipEntry(MIMETYPE);
        CRC32 crc = new CRC32();
        crc.update(mimetype);
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(mimetype.length);
        entry.setCrc(crc.getValue());
        zip.putNextEntry(entry);
        zip.write(mimetype);
        zip.closeEntry();

        for (String name : manifestFiles.keySet()) {
            writeEntry(zip, name, new File(workDir, tempNames.get(name)), entryComments);
        }
        writeEntry(zip, META_INF + "/" + MANIFEST, new File(new File(workDir, META_INF), MANIFEST), entryComments);
        for (File signatureFile : listSignatureFiles()) {
            writeEntry(zip, META_INF + "/" + signatureFile.getName(), signatureFile, entryComments);
        }
        zip.finish();
        zip.flush();
    }

    private static void writeEntry(ZipOutputStream zip, String name, File file,
            Map<String, String> entryComments) throws IOException {
        ZipEntry entry = new ZipEntry(name);
        entry.setComment(entryComments.get(name));
        zip.putNextEntry(entry);
        Files.copy(file.toPath(), zip);
        zip.closeEntry();
    }

    /**
     * Data file names must be flat (no '/' or '\'), not "." or "..", not a name the container
     * reserves, in NFC, and without control characters or unpaired surrogates.
     */
    protected boolean isValidDataObjectName(String name) {
        if (name == null || name.trim().isEmpty() || !Normalizer.isNormalized(name, Normalizer.Form.NFC)
                || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0
                || ".".equals(name) || "..".equals(name)
                || MIMETYPE.equals(name) || META_INF.equals(name) || MANIFEST.equals(name)) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (Character.isISOControl(c)) {
                return false;
            }
            if (Character.isHighSurrogate(c)) {
                if (++i >= name.length() || !Character.isLowSurrogate(name.charAt(i))) {
                    return false;
                }
            } else if (Character.isLowSurrogate(c)) {
                return false;
            }
        }
        return true;
    }

    /** @return the file list, archive name → MIME type (live) */
    protected Map<String, String> getManifestFiles() {
        return manifestFiles;
    }

    protected void addFile(String name, String mimeType) {
        manifestFiles.put(name, mimeType);
    }

    protected void removeFile(String name) {
        manifestFiles.remove(name);
    }
}
