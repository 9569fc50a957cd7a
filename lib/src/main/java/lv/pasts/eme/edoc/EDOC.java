package lv.pasts.eme.edoc;

import java.io.File;
import java.io.OutputStream;
import java.net.URL;
import java.security.cert.X509Certificate;

import lv.pasts.eme.security.KeyAccessor;

/**
 * An e-document: data files, signatures over them, properties and the template that says which
 * signatures it takes. Made by {@link EDOCBuilder}: new documents are eDoc 2.0 (ASiC-E)
 * containers, opened ones are eDoc 2.0 or eDoc 1.x. A document holds a work directory until
 * {@link #close()}.
 */
public interface EDOC {

    int getFileCount();

    EDOCDataFile[] getFiles();

    /**
     * @return the data file with this name, or null
     */
    EDOCDataFile getFile(String name) throws EDOCException;

    boolean containsFile(String name);

    EDOCDataFile addFile(String pathname) throws EDOCException;

    EDOCDataFile addFile(File file) throws EDOCException;

    /**
     * Adds the content behind the URL; the name is the last segment of the URL path.
     */
    EDOCDataFile addFile(URL url) throws EDOCException;

    EDOCDataFile addFile(String name, byte[] data, String contentType) throws EDOCException;

    void removeFile(String name) throws EDOCException;

    int getSignatureCount();

    EDOCSignature[] getSignatures();

    /**
     * @return the signature with this ID, or null
     */
    EDOCSignature getSignature(String id) throws EDOCException;

    /**
     * Signs with a key of the key accessor; the callback chooses the signature type and confirms.
     *
     * @return the new signature, or null when the callback or the key accessor cancelled
     */
    EDOCSignature addSignature(KeyAccessor keyAccessor, EDOCSignatureCallback callback) throws EDOCException;

    /**
     * @return the new signature, or null when the context's callback or key accessor cancelled
     */
    EDOCSignature addSignature(EDOCSignatureContext context) throws EDOCException;

    /**
     * Starts a signature that is signed outside: take its document digest, set the signature
     * value, the time stamp (levels 2 and 3) and complete it.
     */
    EDOCPreparedSignature prepareSignature(SignatureType signatureType, X509Certificate certificate) throws EDOCException;

    void removeSignature(String id) throws EDOCException;

    EDOCProperties getCoreProperties();

    EDOCProperties getBaseProperties();

    EDOCProperties getExtendedProperties();

    EDOCTemplate getTemplate();

    /**
     * @return the file name of the document: the name it was opened or created with, and after
     *         {@link #saveTo(File)} the name of that file
     */
    String getName();

    void saveTo(File file) throws EDOCException;

    /**
     * @param zipCompressionLevel 0-9, or -1 for the default
     */
    void saveTo(File file, int zipCompressionLevel) throws EDOCException;

    void saveTo(OutputStream outputStream) throws EDOCException;

    /**
     * @param zipCompressionLevel 0-9, or -1 for the default
     */
    void saveTo(OutputStream outputStream, int zipCompressionLevel) throws EDOCException;

    /**
     * @param listener may be null
     * @return a result tree with root type 0 and one child of type 20 per signature
     */
    EDOCValidatorResult validate(EDOCValidatorListener listener) throws EDOCException;

    /**
     * Deletes the work directory; the document cannot be used afterwards.
     */
    void close() throws EDOCException;
}
