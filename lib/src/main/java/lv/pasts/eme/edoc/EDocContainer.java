/*
 * Wraps an `EDoc2` container behind the `EDOC` interface. Each file or signature lookup rebuilds
 * an ordered map from the container, so the result always reflects its current contents.
 * `addSignature` runs the whole signing flow in order: prepare the context, add a prepared
 * RSA-SHA256 signature through `createPreparedSignature`, sign its digest, request a time stamp
 * over the signature value, then complete it. Any signature left incomplete by a failure is
 * removed again. The three property sets live only in this object and are never written into the
 * container. Failures are logged and rethrown as `EDOCException` through `ExceptionMapper`.
 */
package lv.pasts.eme.edoc;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.Signature;
import java.security.cert.CertPath;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.Deflater;

import javax.net.ssl.SSLSocketFactory;
import javax.xml.crypto.dsig.SignatureMethod;

import lv.galrolia.edoc.DataObject;
import lv.galrolia.edoc.EDoc2;
import lv.galrolia.edoc.EDoc2BasicSignature;
import lv.galrolia.edoc.EDoc2QualifiedSignature;
import lv.galrolia.edoc.EDoc2Signature;
import lv.galrolia.util.Stream;
import lv.pasts.eme.cert.CertValidator;
import lv.pasts.eme.cert.TrustStore;
import lv.pasts.eme.security.KeyAccessor;
import lv.pasts.eme.tsp.TimeStamp;
import lv.pasts.eme.tsp.TimeStampGenerator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class EDocContainer implements EDOC {
	
	private static final Logger logger = LogManager.getLogger(EDocContainer.class);
	
	private final EDoc2 edoc;
	private String name;
	private EDOCTemplate template;
	private PropertySet baseProperties;
	private PropertySet coreProperties;
	private PropertySet extendedProperties;

	/**
	 * The core property keys start with empty values, and the base set records the container's
	 * version under `eDoc_Format`. The extended set starts with no entries.
	 */
	public EDocContainer(EDoc2 edoc, String name) {
		this.edoc = edoc;
		this.name = name;
		template = new DefaultTemplate();
		
		baseProperties = new PropertySet(2);
		baseProperties.properties.put("eDoc_Format", edoc.getVersion());
		
		coreProperties = new PropertySet(1);
		coreProperties.properties.put("Created", "");
		coreProperties.properties.put("Language", "");
		coreProperties.properties.put("Last_Modified_By", "");
		coreProperties.properties.put("Modified", "");
		coreProperties.properties.put("Revision", "");
		coreProperties.properties.put("Title", "");
		coreProperties.properties.put("Version", "");
		coreProperties.properties.put("Creator", "");
		
		extendedProperties = new PropertySet(3);
	}

	@Override
	public int getFileCount() {
		return edoc.getDataObjectCount();
	}
	
	/**
	 * The map is keyed by data object name, in container order. If two objects share a name, the
	 * later one replaces the earlier value but keeps the first key's position, so `getFiles` can
	 * return fewer entries than `getFileCount` reports.
	 */
	private Map<String, EDOCDataFile> createDataFileMap() {
		Map<String, EDOCDataFile> map = new LinkedHashMap<String, EDOCDataFile>();
		for (int i = 0; i < edoc.getDataObjectCount(); i++) {
			DataObject dataObject = edoc.getDataObject(i);
			map.put(dataObject.getName(), new DataFileWrapper(dataObject));
		}
		return map;
	}

	@Override
	public EDOCDataFile[] getFiles() {
		return createDataFileMap().values().toArray(new EDOCDataFile[0]);
	}
	
	@Override
	public EDOCDataFile getFile(String name) throws EDOCException {
		// Returns null for an unknown name. The map is rebuilt on every call, so each lookup walks
		// every data object.
		return createDataFileMap().get(name);
	}
	
	@Override
	public boolean containsFile(String name) {
		return createDataFileMap().containsKey(name);
	}

	@Override
	public EDOCDataFile addFile(String pathname) throws EDOCException {
		return addFile(new File(pathname));
	}

	@Override
	public EDOCDataFile addFile(File file) throws EDOCException {
		try {
			return new DataFileWrapper(edoc.addDataObject(file));
		} catch (Exception exc) {
			logger.error(exc.getMessage(), exc);
			throw ExceptionMapper.toEDOCException(exc);
		}
	}

	@Override
	public EDOCDataFile addFile(URL url) throws EDOCException {
		// The file name comes from the URL through `EDOCBuilder`, and the content type comes from
		// the connection, which may report none. The stream is closed in the finally block even
		// when adding fails.
		InputStream inputStream = null;
		try {
			String fileName = EDOCBuilder.getFileName(url);
			URLConnection urlConnection = url.openConnection();
			inputStream = urlConnection.getInputStream();
			String contentType = urlConnection.getContentType();
			return addFileFromStream(inputStream, fileName, contentType);
		} catch (Exception exc) {
			logger.error(exc.getMessage(), exc);
			throw ExceptionMapper.toEDOCException(exc);
		} finally {
			Stream.closeCloseable(inputStream);
		}
	}

	@Override
	public EDOCDataFile addFile(String name, byte[] data, String contentType) throws EDOCException {
		try {
			return addFileFromStream(new ByteArrayInputStream(data), name, contentType);
		} catch (Exception exc) {
			logger.error(exc.getMessage(), exc);
			throw ExceptionMapper.toEDOCException(exc);
		}
	}

	private EDOCDataFile addFileFromStream(InputStream inputStream, String name, String contentType) throws EDOCException {
		try {
			return new DataFileWrapper(edoc.addDataObject(inputStream, name, contentType));
		} catch (Exception exc) {
			logger.error(exc.getMessage(), exc);
			throw ExceptionMapper.toEDOCException(exc);
		}
	}

	/**
	 * Only the first data object whose name matches is removed. An unknown name leaves the index
	 * at -1 and nothing happens. A null name throws inside the try block and comes out as
	 * `EDOCException`.
	 */
	@Override
	public void removeFile(String name) throws EDOCException {
		try {
			int index = -1;
			for (int i = 0; i < edoc.getDataObjectCount(); i++) {
				DataObject dataObject = edoc.getDataObject(i);
				if (name.equals(dataObject.getName())) {
					index = i;
					break;
				}
			}
			logger.debug("removeFile: " + name + ", index: " + index);
			if (index != -1)
				edoc.removeDataObject(index);
		} catch (Exception exc) {
			logger.error(exc.getMessage(), exc);
			throw ExceptionMapper.toEDOCException(exc);
		}
	}

	@Override
	public int getSignatureCount() {
		return edoc.getSignatureCount();
	}
	
	private Map<String, EDOCSignature> createSignatureMap() {
		Map<String, EDOCSignature> map = new LinkedHashMap<String, EDOCSignature>();
		for (int i = 0; i < edoc.getSignatureCount(); i++) {
			EDoc2Signature signature = edoc.getSignature(i);
			map.put(signature.getId(), new SignatureWrapper(signature));
		}
		return map;
	}

	@Override
	public EDOCSignature[] getSignatures() {
		return createSignatureMap().values().toArray(new EDOCSignature[0]);
	}
	
	@Override
	public EDOCSignature getSignature(String id) throws EDOCException {
		return createSignatureMap().get(id);
	}

	@Override
	public EDOCSignature addSignature(KeyAccessor keyAccessor, EDOCSignatureCallback edocSignatureCallback) throws EDOCException {
		return addSignature(new EDOCSignatureContext(keyAccessor, edocSignatureCallback));
	}

	/**
	 * If `prepare` returns false, the method returns null before anything is added to the
	 * container, and the finally block skips cleanup because `signature` is still null.
	 * `NONEwithRSA` does no hashing of its own, so the bytes from `getDocumentDigest` are padded
	 * and signed exactly as returned.
	 */
	@Override
	public EDOCSignature addSignature(EDOCSignatureContext edocSignatureContext) throws EDOCException {
		EDOCPreparedSignature signature = null;
		try {
			if (edocSignatureContext.prepare(template, true) == false)
				return null;
			signature = createPreparedSignature(edocSignatureContext.certificate);
			Signature signer = Signature.getInstance("NONEwithRSA");
			signer.initSign(edocSignatureContext.privateKey);
			signer.update(signature.getDocumentDigest());
			signature.setSignatureValue(signer.sign());
			// Read after setSignatureValue. The time stamp is then requested over this digest as
			// SHA-256.
			byte[] signatureValueDigest = signature.getSignatureValueImprintDigest();
			String responderURL = TimeStampGenerator.getTimeStampResponderURL(edocSignatureContext.clientAuthCertificate);
			SSLSocketFactory sslSocketFactory = edocSignatureContext.getSSLSocketFactory();
			Map timeStampRequestProperties = edocSignatureContext.getTimeStampRequestProperties();
			TimeStamp timeStamp = TimeStampGenerator.requestTimeStamp(TimeStampGenerator.DIGEST_ALGORITHM_SHA256, signatureValueDigest, responderURL, sslSocketFactory, timeStampRequestProperties);
			edocSignatureContext.onTimeStampResponse(timeStamp);
			signature.setTimeStamp(timeStamp);
			signature.complete();
			return signature;
		} catch (Exception exc) {
			logger.error(exc.getMessage(), exc);
			throw ExceptionMapper.toEDOCException(exc);
		} finally {
			// Any failure after the prepared signature exists (signing, time stamp request,
			// callback or `complete`) leaves it not completed, so it is removed here. An error
			// during removal is only logged, so the original exception is the one that propagates.
			if (signature != null && signature.isCompleted() == false)
				try {
					removeSignature(signature.getID());
				} catch (Exception exc) {
					logger.error(exc.getMessage(), exc);
				}
		}
	}

	@Override
	public EDOCPreparedSignature prepareSignature(SignatureType signatureType, X509Certificate certificate) throws EDOCException {
		try {
			signatureType.prepareForSignature();
			TrustStore trustStore = TrustStore.getInstance();
			CertPath certPath = trustStore.generateCertificatePath(certificate, false);
			CertValidator certValidator = new CertValidator(trustStore);
			certValidator.validateCertificatePath(certPath, new Date(), false, false);
			if (signatureType.getSignatureLevel() == SignatureType.LEVEL_VERIFIED)
				EDOCSignatureContext.validateQualifiedCertificate(certificate);
			return createPreparedSignature(certificate);
		} catch (Exception exc) {
			logger.error(exc.getMessage(), exc);
			throw ExceptionMapper.toEDOCException(exc);
		}
	}

	/**
	 * The signature is added with the RSA-SHA256 method URI, and its signable bytes are read only
	 * after the signing certificate is set. `signaturePrepared` becomes true only after every step
	 * has succeeded. If `edoc.addSignature` itself throws, `signatureId` stays null and there is
	 * nothing to remove. If a later step throws, the partly built signature is removed in the
	 * finally block.
	 */
	private EDOCPreparedSignature createPreparedSignature(X509Certificate certificate) throws EDOCException {
		String signatureId = null;
		boolean signaturePrepared = false;
		try {
			Map<String, String> signatureProperties = new HashMap<>();
			signatureProperties.put("signatureMethodURI", SignatureMethod.RSA_SHA256);
			EDoc2BasicSignature signature = edoc.addSignature(signatureProperties);
			signatureId = signature.getId();
			signature.setSigningCertificate(certificate);
			byte[] signableBytes = signature.getSignableBytes();
			EDoc2QualifiedSignature qualifiedSignature = signature.qualifiedSignature();
			signaturePrepared = true;
			return new PreparedSignatureImpl(qualifiedSignature, signableBytes);
		} catch (Exception exc) {
			logger.error(exc.getMessage(), exc);
			throw ExceptionMapper.toEDOCException(exc);
		} finally {
			if (signatureId != null && signaturePrepared == false)
				try {
					removeSignature(signatureId);
				} catch (Exception exc) {
					logger.error(exc.getMessage(), exc);
				}
		}
	}

	/**
	 * Removes the first signature whose id matches. An unknown id is ignored, and a null id ends
	 * up as `EDOCException`.
	 */
	@Override
	public void removeSignature(String id) throws EDOCException {
		try {
			int index = -1;
			for (int i = 0; i < edoc.getSignatureCount(); i++) {
				EDoc2Signature signature = edoc.getSignature(i);
				if (id.equals(signature.getId())) {
					index = i;
					break;
				}
			}
			logger.debug("removeSignature: " + id + ", index: " + index);
			if (index != -1)
				edoc.removeSignature(index);
		} catch (Exception exc) {
			logger.error(exc.getMessage(), exc);
			throw ExceptionMapper.toEDOCException(exc);
		}
	}

	/**
	 * Returns the held property set itself, so changes a caller makes to it are seen by this
	 * container.
	 */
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
	public void saveTo(File file) throws EDOCException {
		saveTo(file, Deflater.DEFAULT_COMPRESSION);
	}

	/**
	 * `name` takes the file's name only after the write succeeds. If the write fails, the old name
	 * stays, while the file may already have been created or truncated.
	 */
	@Override
	public void saveTo(File file, int zipCompressionLevel) throws EDOCException {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			saveTo(fos, zipCompressionLevel);
			this.name = file.getName();
		} catch (Exception exc) {
			logger.error(exc.getMessage(), exc);
			throw ExceptionMapper.toEDOCException(exc);
		} finally {
			Stream.closeCloseable(fos);
		}
	}

	@Override
	public void saveTo(OutputStream outputStream) throws EDOCException {
		saveTo(outputStream, Deflater.DEFAULT_COMPRESSION);
	}

	@Override
	public void saveTo(OutputStream outputStream, int zipCompressionLevel) throws EDOCException {
		try {
			edoc.writeTo(outputStream);
		} catch (Exception exc) {
			logger.error(exc.getMessage(), exc);
			throw ExceptionMapper.toEDOCException(exc);
		}
	}

	/**
	 * Delegates directly to `SignatureValidator`, without the logging and exception mapping used
	 * elsewhere here.
	 */
	@Override
	public EDOCValidatorResult validate(EDOCValidatorListener listener) throws EDOCException {
		return SignatureValidator.validate(edoc, listener);
	}

	@Override
	public void close() throws EDOCException {
		try {
			edoc.close();
		} catch (Exception exc) {
			logger.error(exc.getMessage(), exc);
			throw ExceptionMapper.toEDOCException(exc);
		}
	}
	
}
