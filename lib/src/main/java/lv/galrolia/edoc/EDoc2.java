package lv.galrolia.edoc;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import lv.galrolia.validation.Validatable;

/**
 * An eDoc 2.0 (ASiC-E) container: data objects, XAdES signatures over them, and the ZIP form.
 * Made by {@link EDoc2Builder}. A container holds a work directory until {@link #close()}.
 */
public interface EDoc2 extends Validatable {

    /** @return the format version, "2.0" */
    String getVersion();

    /**
     * Adds a file; its MIME type is guessed from the file.
     *
     * @throws EDoc2Exception if the name is invalid or taken, or signatures exist
     */
    DataObject addDataObject(File file) throws EDoc2Exception;

    /**
     * Adds the bytes of a stream under the given (NFC-normalised) name. The stream is not closed.
     *
     * @throws EDoc2Exception if the name is invalid or taken, or signatures exist
     */
    DataObject addDataObject(InputStream inputStream, String fileName, String mimeType) throws EDoc2Exception;

    int getDataObjectCount();

    DataObject getDataObject(int index);

    /** @throws EDoc2Exception if signatures exist or the file cannot be removed */
    void removeDataObject(int index) throws EDoc2Exception;

    /** Same as {@link #addSignature(Map)} with no properties. */
    EDoc2BasicSignature addSignature() throws EDoc2Exception;

    /**
     * Adds a new, unsigned signature over all data objects.
     *
     * @param properties "signatureMethodURI": the XML Signature method (default RSA-SHA256)
     * @throws EDoc2Exception if there are no data objects or the method is unsupported or
     *             deprecated
     */
    EDoc2BasicSignature addSignature(Map<String, String> properties) throws EDoc2Exception;

    int getSignatureCount();

    /** @return the signature, or null when the index is out of range */
    EDoc2Signature getSignature(int index);

    /** @return the signature, or null when there is none with this ID */
    EDoc2Signature getSignature(String signatureId);

    /** Removes a signature and its signature file. */
    void removeSignature(int index) throws EDoc2Exception;

    /** Removes a signature and its signature file. */
    void removeSignature(String signatureId) throws EDoc2Exception;

    /** @throws EDoc2Exception reason 12 if the file cannot be opened, 11 on other failures */
    void writeTo(File outputFile) throws EDoc2Exception;

    /** Writes the container as an ASiC-E ZIP. The stream is not closed. */
    void writeTo(OutputStream outputStream) throws EDoc2Exception;

    /** Deletes the work directory; the container cannot be used afterwards. */
    void close() throws EDoc2Exception;
}
