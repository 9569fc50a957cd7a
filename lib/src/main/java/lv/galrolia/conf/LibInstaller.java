/*
 * Copies a bundled native library from the classpath into a folder chosen by OS and architecture,
 * then points the configuration at the copy. Each deploy method supplies the library folder and
 * per-OS file names. deployLib picks the variant from os.name and os.arch and compares the SHA-1
 * of any existing file with the bundled bytes. It writes only when they differ and updating is
 * allowed. On success the PKCS#11 wrapper path is set as a system property and the SHA1DC path
 * goes into ConfigManager; the no-argument forms use the default deployment folder with updates
 * allowed.
 */
package lv.galrolia.conf;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;

import lv.galrolia.util.Stream;
import lv.pasts.eme.util.DigestGenerator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class LibInstaller {
	private static final Logger LOG = LogManager.getLogger(LibInstaller.class);
	
	private static final String DEPLOYMENT_DIR_NAME = "deployment";
	
	/**
	 * @return True if success.
	 */
	public static boolean deployPKCS11() {
		return deployPKCS11 (getDefaultTargetDir(), true);
	}
	
	/**
	 * @return True if success.
	 */
	public static boolean deployPKCS11(File targetDir, boolean update) {
		String libraryPath = "pkcs11";
		String libraryFileNameWindows = "pkcs11wrapper.dll";
		String libraryFileNameLinux = "libpkcs11wrapper.so";
		String libraryFileNameMac = "libpkcs11wrapper.jnilib";
		File libFile = deployLib(targetDir, update, libraryPath, libraryFileNameWindows, libraryFileNameLinux, libraryFileNameMac);
		if (libFile != null) {
			LOG.debug("deployPKCS11: libFile: " + libFile.getAbsolutePath());
			System.setProperty(ConfigManager.KEY_PKCS11_WRAPPER_LIBPATH, libFile.getAbsolutePath());
			return true;
		}
		return false;
	}
	
	/**
	 * @return True if success.
	 */
	public static boolean deploySHA1DC() {
		return deploySHA1DC (getDefaultTargetDir(), true);
	}
	
	/**
	 * @return True if success.
	 */
	public static boolean deploySHA1DC(File targetDir, boolean update) {
		String libraryPath = "sha1dc";
		String libraryFileNameWindows = "sha1dc.dll";
		String libraryFileNameLinux = "libsha1dc.so";
		String libraryFileNameMac = "libsha1dc.dylib";
		File libFile = deployLib(targetDir, update, libraryPath, libraryFileNameWindows, libraryFileNameLinux, libraryFileNameMac);
		if (libFile != null) {
			LOG.debug("deploySHA1DC: libFile: " + libFile.getAbsolutePath());
			ConfigManager.setProperty(ConfigManager.KEY_SHA1DC_LIBPATH, libFile.getAbsolutePath());
			return true;
		}
		return false;
	}
	
	/**
	 * Returns the target file when it already matches the bundled bytes or has just been written.
	 * It returns null when update is false and the file is missing or differs, or on any error,
	 * including a resource that is not found.
	 */
	public static File deployLib(File targetDir, boolean update, String libraryName, String libraryFileNameWindows, String libraryFileNameLinux, String libraryFileNameMac) {
		String libraryFileName = null;
		String libraryFileArch = null;
		try {
			String osName = System.getProperty("os.name");
			LOG.debug("os.name: " + osName.toLowerCase());
			String osArch = System.getProperty("os.arch").toLowerCase();
			LOG.debug("os.arch: " + osArch);
			boolean x64 = osArch.contains("64");
			boolean x64a = osArch.contains("arm64") || osArch.contains("aarch64");
			
			libraryFileName = null;
			libraryFileArch = null;
			if (osName.toLowerCase().indexOf("windows") != -1) {
				libraryFileName = libraryFileNameWindows;
				// ARM is tested before generic 64-bit because aarch64 contains 64: aarch64 gives
				// win64a, amd64 gives win64, x86 gives win32.
				libraryFileArch = x64a ? "win64a" : x64 ? "win64" : "win32";
			}
			else if (osName.toLowerCase().indexOf("linux") != -1) {
				libraryFileName = libraryFileNameLinux;
				libraryFileArch = x64a ? "linux64a" : x64 ? "linux64" : "linux32";
			}
			else if (osName.toLowerCase().indexOf("mac") != -1) {
				libraryFileName = libraryFileNameMac;
				// Every Mac architecture uses the single macosx folder.
				libraryFileArch = "macosx";
			}
			else {
				throw new RuntimeException("Unknown os.name: " + osName);
			}
			
			File targetFileDir = new File(targetDir, libraryFileArch);
			// With update false no directory is created, so only an existing, matching file can
			// give a non-null result.
			if (update) {
				if ( ! targetFileDir.isDirectory() ) {
					targetFileDir.mkdirs();
				}
			}
			File targetFile = new File(targetFileDir, libraryFileName);
			LOG.debug("deployLib: targetFile: " + targetFile.getAbsolutePath());
			// For example, on Linux with amd64 the SHA1DC resource is
			// /lib/sha1dc/native/linux64/libsha1dc.so.
			String libraryResource = "/lib/" + libraryName + "/native/" + libraryFileArch + "/" + libraryFileName;
			LOG.debug("deployLib: libraryResource: " + libraryResource);
			URL libraryResourceURL = LibInstaller.class.getResource(libraryResource);
			LOG.debug("deployLib: libraryResourceURL: " + libraryResourceURL.toExternalForm());
			// The whole bundled library is read into memory first; these bytes serve both the
			// digest comparison and the write.
			byte[] libraryBytes = Stream.readStream(libraryResourceURL.openStream());
			// check is update required.
			boolean updateRequired = true;
			if (targetFile.exists()) {
				// if library has been deployed then check it's digest value.
				String resolvedDigest = DigestGenerator.digestSHA1EncodeBase64(targetFile);
				LOG.debug("deployLib: resolvedDigest: " + resolvedDigest);
				String expectedDigest = DigestGenerator.digestSHA1EncodeBase64(libraryBytes);
				LOG.debug("deployLib: expectedDigest: " + expectedDigest);
				// Equal Base64 SHA-1 digests mean the deployed file already matches, so no write
				// follows.
				if (resolvedDigest.equals(expectedDigest)) {
					updateRequired = false;
				}
			}
			else {
				LOG.warn("deployLib: targetFile not found!");
			}
			// update if required and possible.
			if (updateRequired && update) {
				LOG.info("deployLib: write targetFile!");
				Stream.writeTo(new ByteArrayInputStream(libraryBytes), targetFile);
				updateRequired = false;
			}
			// Reached only when the file is missing or differs and update is false.
			if (updateRequired) {
				return null;
			}
			return targetFile;
		}
		catch (Exception exc) {
			LOG.error("Failed to deploy library: " + exc.getMessage(), exc);
			return null;
		}
	}
	
	/**
	 * A non-empty deployment.user.extdir system property is used as is. Otherwise the target is
	 * the "deployment" folder under the user's ".galrolia" home directory.
	 */
	private static File getDefaultTargetDir() {
		String extdir = System.getProperty("deployment.user.extdir");
		LOG.debug("deployment.user.extdir: " + extdir);
		File dir = null;
		if (extdir == null || extdir.length() == 0) {
			File home = ConfigManager.getDeploymentHome();
			dir = new File(home, DEPLOYMENT_DIR_NAME);
		}
		else {
			dir = new File(extdir);
		}
		if (!dir.exists()) {
			// The directory is created here so deployLib can place its per-architecture subfolder
			// under it.
			dir.mkdirs();
		}
		return dir;
	}
}
