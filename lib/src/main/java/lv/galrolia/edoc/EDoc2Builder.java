package lv.galrolia.edoc;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lv.galrolia.conf.ConfigManager;
import lv.galrolia.conf.GalroliaConfiguration;
import lv.galrolia.util.FileTypeValidator;
import lv.galrolia.util.Stream;
import lv.galrolia.util.ZipManager;
import lv.pasts.eme.edoc.EDOCBuilder;
import lv.pasts.eme.util.StringUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EDoc2Builder {
	private static final Logger LOGGER = LogManager.getLogger(EDoc2Builder.class);

	public static final String EDOC_FORMAT_2_0 = "2.0";

	EDoc2Builder() {
	}

	/**
	 * Get default eDocument format version.
	 * 
	 * @return default eDocument format version to use when creating a new document.
	 */
	public static String getFormatVersionDefault() throws EDoc2Exception {
		return EDOC_FORMAT_2_0;
	}


	/**
	 * Create a new EDoc2 document using the default file format version.
	 * @return newly created EDoc2 object.
	 */
	public static EDoc2 newEDoc() throws EDoc2Exception {
		return newEDoc(getFormatVersionDefault());
	}

	/**
	 * Create a new EDoc2 document.
	 * 
	 * @param formatVersion file format version
	 * 
	 * @return newly created EDoc2 object.
	 * 
	 * @throws EDoc2Exception if the document cannot be created.
	 */
	public static EDoc2 newEDoc(String formatVersion)
			throws EDoc2Exception {
		GalroliaConfiguration.init();
		EDocContainer container = new EDocContainer(
				Stream.uniqueDirectory(ConfigManager.getTempDir(), "EDoc2_"));
		
		container.create(formatVersion);
		return container;
	}

	/**
	 * Open an existing EDoc2 document or an ASiC-E document.
	 * 
	 * @param inputStream InputStream of the EDoc2 resource.
	 * 
	 * @return EDoc2 container loaded from a stream.
	 */
	public static EDoc2 openEDoc(InputStream inputStream) throws EDoc2Exception {
		File tempDirectory = null;
		try {
			tempDirectory = Stream.uniqueDirectory(ConfigManager.getTempDir(), "EDoc2_");

			File tempFile = new File(tempDirectory, "edoc.tmp");
			Stream.writeTo(inputStream, tempFile);

			// The generated name has no ".asice" or ".sce" suffix, so isEDoc2 decides by
			// inspecting the content of the temporary copy.
			return openFromFile(tempFile, "EDoc2.edoc"); // no file name is available - internal name is generated 
		} catch (Exception exc) {
			LOGGER.debug(exc.getMessage(), exc);
			throw EDoc2Exception.wrap(exc, 11);
		} finally {
			if (tempDirectory != null) {
				// Only the staging copy is deleted here, even on success. A container loaded
				// through the ZIP path lives in a separate directory created by openFromFile.
				Stream.deleteFile(tempDirectory);
			}
		}
	}
	
	/**
	 * Open an existing EDoc2 document or an ASiC-E document.
	 * 
	 * @param file input file
	 * 
	 * @return EDoc2 document
	 * 
	 * @throws EDoc2Exception e.g. when file is not in EDoc format.
	 */
	public static EDoc2 openEDoc(File file) throws EDoc2Exception {
		return openFromFile(file, file.getName());
	}
	
	private static EDoc2 openFromFile(File file, String name) throws EDoc2Exception {
		GalroliaConfiguration.init();
		
		File tempDirectory = null;
		boolean keepTempDir = false;

		// Content that is not recognised as EDoc2 is first offered to the older builder. If that
		// fails, the failure is only logged and the file goes through the ZIP path, which reports
		// code 22.
		if (!isEDoc2(file, name)) {
			try {
				return EDOCBuilder.openAsEDoc2(file, name);
			} catch (Exception exc) {
				// just skip
				LOGGER.debug(exc.getMessage(), exc);
			}
		}
		
		try {
			FileTypeValidator.validateZip(file);
			
			tempDirectory = Stream.uniqueDirectory(ConfigManager.getTempDir(), "EDoc2_");
			
			EDocContainer container = new EDocContainer(tempDirectory);
			Map<String, String> comments = ZipManager.getInstance().unzip(
					file, tempDirectory, true, container.getTempNames());
			
			container.load(name, comments);
			
			// Set only after load succeeds. The returned container owns the extracted files, so
			// the finally block must keep them.
			keepTempDir = true;
			return container;
		} catch (Exception exc) {
			LOGGER.debug(exc.getMessage(), exc);
			throw EDoc2Exception.wrap(exc, 22);
		} finally {
			if (!keepTempDir && tempDirectory != null) {
				// temporary files will be deleted
				Stream.deleteFile(tempDirectory);
			}
		}
	}

	/**
	 * Check whether EDoc2 library supports this format.
	 * 
	 * <p>EDoc2 library requires properties:
	 * <ul>
	 * <li>mimetype entry must be first</li>
	 * <li>mimetype entry must contains only "application/vnd.etsi.asic-e+zip" string</li>
	 * <li>must be ZIP file (i.e., PK34 signature)</li>
	 * </ul>
	 * 
	 * <p>A file name ending with ".sce" or ".asice" is accepted without
	 * inspecting the content.
	 * 
	 * @param file File
	 * @param originalFileName Original file name
	 * 
	 * @return true if library supports this format
	 */
	public static boolean isEDoc2(File file, String originalFileName) {
		// A null name returns false without reading the file. Either suffix is matched
		// case-insensitively and skips the content check.
		if (originalFileName == null) {
			return false;
		} else if (originalFileName.toLowerCase().endsWith(".asice")
				|| originalFileName.toLowerCase().endsWith(".sce")) {
			return true;
		}
		
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			// 70 bytes covers the 30-byte ZIP local header, the 8-byte entry name at offset 30,
			// and the 31-character mimetype value at offset 38: 38 + 31 = 69. The fixed offsets
			// only match a stored mimetype entry with no extra field.
			byte[] buffer = new byte[70];
			int bytesRead = fis.read(buffer);
			// Fewer than 70 bytes from this single read means the file is not EDoc2.
			if (bytesRead >= buffer.length) {
				final byte[] ZIP_SIGNATURE = new byte[] { 'P', 'K', 3, 4 };

				if (Arrays.equals(ZIP_SIGNATURE, Arrays.copyOf(buffer, 4))) {
					// OK, ZIP signature is found
					if ("mimetype".equals(new String(buffer, 30, 8, StandardCharsets.UTF_8))) {
						// OK, mimetype is first
						final String mimetype = "application/vnd.etsi.asic-e+zip";
						if (mimetype.equals(new String(buffer, 38, mimetype.length(), StandardCharsets.UTF_8))) {
							return true;
						}
					}
				}
			}
			
			LOGGER.debug("isEDoc2: invalid stream: " + StringUtilities.hex(buffer));
		} catch (Exception exc) {
			LOGGER.warn(exc.getMessage(), exc);
		} finally {
			Stream.closeCloseable(fis);
		}
		return false;
	}
	
	static void checkFormatVersion(String formatVersion, boolean createMode) throws EDoc2Exception {
		if (!isFormatSupported(formatVersion, createMode)) {
			throw new EDoc2Exception("Unsupported EDoc format: " + formatVersion, 21);
		}
	}

	/**
	 * Only "2.0" is accepted, and createMode does not change the result.
	 */
	static boolean isFormatSupported(String formatVersion, boolean createMode) {
		Set<String> versions = new HashSet<String>();
		versions.add(EDOC_FORMAT_2_0);

		return versions.contains(formatVersion);
	}
}
