/*
 * Serves as the library's lazily loaded configuration store and answers lookups built on it:
 * accredited root certificates, PKCS#11 module names and paths by card ATR, OS and architecture,
 * temp and home directories, and XML factory class names. Every getter goes through the
 * synchronized loadProperties, which fills the shared static Properties on first use from a URL
 * system property or a resource or file, then merges the files named by "include." keys.
 * openConfigResource serves both configuration and license loading. It tries an inline property
 * value, then a URL, then a classpath resource or file. checkLicense uses a shared counter to
 * decide when verifyLicense runs, and initXmlSecurity sets a reference limit before initialising
 * Apache XML Security.
 */
package lv.galrolia.conf;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import lv.eme.license.License;
import lv.galrolia.util.Stream;
import lv.pasts.eme.util.Base64;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.xml.security.Init;

/**
 * Holds the library configuration in one static Properties object. It is loaded lazily on first
 * access and kept for the life of the class. setProperty changes only this in-memory copy and
 * never a file.
 */
final public class LibConfig {
	private static final Logger log = LogManager.getLogger(LibConfig.class);
	
	/**
	 * Read back as a JVM system property; initXmlSecurity writes 200 here only when it is still
	 * unset.
	 */
	public static final String XML_MAX_REFERENCES_KEY = "org.apache.xml.security.maxReferences";
	
	private static final String PACKAGE_PATH = "lv/galrolia/conf";
	
	/**
	 * Null until the first lookup, then filled once by loadProperties under the class lock and
	 * shared by every getter.
	 */
	private static Properties properties;
	
	/**
	 * Built by getCardPkcs11ModuleName on the first miss of an exact key; the volatile write makes
	 * the finished list visible to other threads.
	 */
	private static volatile List<String> cardModulePatterns;

	//		 Accredited root certificates.
	public static Set<String> getAccreditedRootCerts() {
		// Collects the values, not the keys, of matching properties, so cert.accredited.root.1 and
		// cert.accredited.root.2 each add one entry, and equal values collapse into one.
		Set set = new HashSet();
		Properties props = loadProperties();
		for ( String key : props.stringPropertyNames() ) {
			if ( key.startsWith("cert.accredited.root") ) {
				set.add (props.getProperty(key) );
			}
		}
		return set;
	}
	
	/**
	 * The exact key uses the ATR as given, so it is case-sensitive; only on a miss does the
	 * wildcard search run, returning the first matching pattern in Properties enumeration order,
	 * or null if none matches.
	 */
	public static String getCardPkcs11ModuleName(String atr) {
		String propBegin = "card.";
		String propEnd = ".pkcs11.module";
		
		String key = propBegin + atr + propEnd;
		log.debug ( "getCardPkcs11ModuleName: " + atr );
		String moduleName = getProperty(key, null);
		if ( moduleName == null ) {
			log.debug ( "getCardPkcs11ModuleName: moduleName name not found, search using patterns..." );
			// Wildcard patterns are built once and cached. Card keys added later through
			// setProperty are not seen by the pattern search.
			if ( cardModulePatterns == null ) {
				List<String> patterns = new ArrayList();
				Properties props = loadProperties();
				Enumeration keys = props.keys();
				while( keys.hasMoreElements() ) {
					String keyName = (String) keys.nextElement();
					if ( keyName.startsWith(propBegin) && keyName.endsWith(propEnd) ) {
						// Strips the fixed prefix and suffix, so card.3b*f.pkcs11.module yields
						// 3b*f.
						String pattern = keyName.substring(propBegin.length(), keyName.length() - propEnd.length() );
						log.debug ( "getCardPkcs11ModuleName: extracted pattern from configuration: " + pattern );
						patterns.add ( pattern );
					}
				}
				cardModulePatterns = patterns;
			}
			for ( String pattern : cardModulePatterns ) {
				// A '*' in a configured key stands for exactly one character. For example,
				// "card.3b*f.pkcs11.module" matches as the regex "3b.f", which matches
				// "3b0f". Patterns and ATR are lowercased before matching.
				if ( atr.toLowerCase().matches(pattern.toLowerCase().replace('*', '.')) ) {
					// The key is rebuilt from the pattern in its configured case so it names the
					// stored entry exactly.
					moduleName = getProperty(propBegin + pattern + propEnd, null);
					if ( moduleName != null ) {
						log.debug ( "getCardPkcs11ModuleName: moduleName found: " + moduleName );
						return moduleName;
					}
				}
			}
		}
		return moduleName;
	}
	
	/**
	 * Chooses linux, macosx, or win for any other os.name. On macOS before 10.11 the
	 * macosx.preElCapitan entries are tried first, and plain macosx is the fallback.
	 */
	public static String getPkcs11ModulePath(String moduleName) {
		String osName = System.getProperty("os.name");
		log.debug ( "getPkcs11ModulePath: os: " + osName );
		if ( osName.toLowerCase().indexOf("linux") != -1 ) {
			return resolvePkcs11ModulePath (moduleName, "linux");
		}
		else if ( osName.toLowerCase().indexOf("mac os x") != -1 ) {
			try {
				// os.version 10.10.5 gives [10,10,5]; 10 <= 10 and 10 < 11, so the pre-El Capitan
				// keys are tried. 10.15 skips them, and a version that fails to parse is logged
				// and also falls through to macosx.
				int[] osVersion = parseVersion ( System.getProperty("os.version") );
				if ( osVersion.length >= 2 ) {
					if ( osVersion[0] <= 10 && osVersion[1] < 11 ) {
						String modulePath = resolvePkcs11ModulePath (moduleName, "macosx.preElCapitan");
						if ( modulePath != null ) {
							return modulePath;
						}
					}
				}
			}
			catch (Exception exc) {
				log.error(exc.getMessage(), exc);
			}
			return resolvePkcs11ModulePath (moduleName, "macosx");
		}
		else {
			return resolvePkcs11ModulePath (moduleName, "win");
		}
	}

	/**
	 * Tries suffixes from most to least specific: 64a on ARM 64-bit, then 64 for any arch
	 * containing 64, then 32, then none. On aarch64 with only a 64 entry, the 64a lookup misses
	 * and the 64 entry is used, because aarch64 also contains 64.
	 */
	private static String resolvePkcs11ModulePath(final String moduleName, final String osKey) {
		String modulePath = null;
		String osArch = System.getProperty("os.arch").toLowerCase();
		log.debug ( "getPkcs11ModulePath: arch: " + osArch );
		if ( osArch.contains("arm64") || osArch.contains("aarch64") ) {
			modulePath = lookupPkcs11Module (moduleName, osKey, "64a");
		}
		if ( modulePath == null && osArch.indexOf("64") != -1 ) {
			modulePath = lookupPkcs11Module (moduleName, osKey, "64");
		}
		if ( modulePath == null ) {
			modulePath = lookupPkcs11Module (moduleName, osKey, "32");
		}
		if ( modulePath == null ) {
			modulePath = lookupPkcs11Module (moduleName, osKey, null);
		}
		return modulePath;
	}

	private static String lookupPkcs11Module(String moduleName, String os, String arch) {
		// OS and arch are joined with no separator, giving keys such as
		// pkcs11.module.<name>.linux64 or pkcs11.module.<name>.macosx.
		String key = "pkcs11.module." + moduleName + "." + os + (arch != null ? arch : "");
		log.debug ( "getPkcs11ModulePath: " + key );
		return getProperty(key, null);
	}
	
	/**
	 * Throws instead of creating the directory when the configured path or java.io.tmpdir is not
	 * an existing directory.
	 */
	public static File getTempDirectory() {
		File tempDir = new File(getTempDirPath());
		if ( ! tempDir.isDirectory() ) {
			throw new RuntimeException("Directory does not exist: " + tempDir.getAbsolutePath());
		}
		return tempDir;
	}

	private static String getTempDirPath() {
		// The ConfigManager temp-dir key, when set, overrides java.io.tmpdir.
		return getProperty(ConfigManager.KEY_TEMP_DIR, System.getProperty("java.io.tmpdir"));
	}

	public static String getDocumentBuilderFactoryImpl() {
		return getProperty(ConfigManager.KEY_XML_PARSERS_DOCUMENTBUILDERFACTORY_IMPL, null);
	}
	
	public static String getTransformerFactoryImpl() {
		return getProperty(ConfigManager.KEY_XML_TRANSFORM_TRANSFORMERFACTORY_IMPL, null);
	}

	/**
	 * Only an absent key throws; a key present with an empty value is returned as is.
	 */
	public static String getRequiredProperty(String key) {
		String value = getProperty(key, null);
		if ( value == null ) {
			throw new RuntimeException("Property '" + key + "' is undefined");
		}
		return value;
	}

	/**
	 * The first call from any getter triggers loading of all configuration files.
	 */
	public static String getProperty(String key, String defaultValue) {
		return loadProperties().getProperty(key, defaultValue);
	}
	
	public static void setProperty(String key, String value) {
		loadProperties().setProperty(key, value);
	}
	
	/**
	 * include. keys never appear here, because loadProperties removes them before it returns.
	 */
	public static Set<String> getPropertyNames() {
		return loadProperties().stringPropertyNames();
	}

	/**
	 * Synchronized on the class so that concurrent first calls load only once; later calls just
	 * return the shared object.
	 */
	private static synchronized Properties loadProperties() {
		if (properties == null) {
			properties = new Properties();
			// The "galrolia" file is preferred. The "edoc" file is read only when no "galrolia"
			// source is found or it fails to parse.
			boolean loaded = loadPropertiesFrom(properties, "galrolia.properties.url", "/galrolia.properties");
			if ( ! loaded ) {
				loadPropertiesFrom(properties, "edoc.properties.url", "/edoc.properties");
			}
			// "include.*" keys name further property files, loaded in key order and then removed.
			List<String> includeKeys = new ArrayList();
			for ( String key : properties.stringPropertyNames() ) {
				if ( key.startsWith("include.") ) {
					includeKeys.add(key);
				}
			}
			// Sorting loads include.01 before include.02. A later load overwrites equal keys, so
			// the include that sorts last wins. The key list is taken before any include is read,
			// so include. keys inside included files stay as ordinary properties.
			Collections.sort(includeKeys);
			for ( String key : includeKeys ) {
				String include = properties.getProperty(key);
				log.debug ( "getProperties: include: " + include );
				// A key containing property., such as include.property.extra, names a system
				// property that holds a URL. One containing resource. holds a classpath resource
				// or file path. Any other include. key is only removed.
				if ( key.contains("property.") ) {
					loadPropertiesFrom(properties, include, null);
				}
				else if ( key.contains("resource.") ) {
					loadPropertiesFrom(properties, null, include);
				}
				properties.remove(key);
			}
			log.debug ( describeProperties(properties) );
		}
		return properties;
	}
	
	/**
	 * Merges into the given Properties and returns true only when a source was found and loaded. A
	 * missing source or a read error is logged and gives false, so the caller can fall back.
	 */
	private static boolean loadPropertiesFrom(Properties properties, final String systemPropertyKey, final String resourceName) {
		Reader reader = null;
		try {
			reader = openConfigResource(null, systemPropertyKey, resourceName);
			if (reader != null) {
				properties.load(reader);
				return true;
			}
			else {
				log.warn("The configuration file is missing!");
			}
		} catch (Exception exc) {
			log.error("Could not load configuration!", exc);
		}
		finally {
			Stream.closeCloseable (reader);
		}
		return false;
	}
	
	/**
	 * Writes the key count followed by the store() listing; if store fails, the list() output is
	 * used instead.
	 */
	public static String describeProperties(Properties props) {
		StringWriter sw = new StringWriter();
		sw.append ( "-- " + props.size() + " keys ");
		try {
			props.store(sw, null);
		}
		catch (Exception exc) {
			props.list ( new PrintWriter(sw) );
		}
		return sw.toString();
	}

	/**
	 * Returns a Reader for the first source that exists. The order is the inline value of
	 * configKey, then a URL named by the systemPropertyKey system property, then a classpath
	 * resource, then a file path of the same name. A null or empty argument skips its step; null
	 * means nothing was found. The caller must close the Reader.
	 */
	private static Reader openConfigResource(final String configKey, final String systemPropertyKey, final String resourceName) throws IOException {
		
		// configKey is read through getProperty, so only library properties are consulted here,
		// not system properties.
		if (configKey != null && configKey.length() != 0) {
			log.debug ( "resolveResource: try configKey: " + configKey );
			String configValue = getProperty(configKey, null);
			if ( configValue != null ) {
				log.debug ( "resolveResource: using configKey: " + configKey );
				return new StringReader(configValue);
			}
		}

		if (systemPropertyKey != null && systemPropertyKey.length() != 0) {
			log.debug ( "resolveResource: try systemPropertyKey: " + systemPropertyKey );
			String systemPropertyValue = System.getProperty(systemPropertyKey, null);
			if (systemPropertyValue != null) {
				log.debug ( "resolveResource: using systemPropertyKey: " + systemPropertyKey + "=" + systemPropertyValue );
				// A malformed URL or a failed connection throws IOException here instead of
				// falling through to the resource step.
				URL url = new URL (systemPropertyValue);
				return new InputStreamReader(url.openStream());
			}
		}
		
		if (resourceName != null && resourceName.length() != 0) {
			log.debug ( "resolveResource: try resourceName: " + resourceName );
			InputStream inputStream = LibConfig.class.getResourceAsStream(resourceName);
			if (inputStream != null) {
				return new InputStreamReader(inputStream);
			}
			// The same name is retried as a file path; a leading / makes it resolve from the
			// filesystem root, not the working directory.
			File file = new File (resourceName);
			if ( file.exists() && file.isFile() ) {
				return new FileReader (file);
			}
		}
		
		return null;
	}
	
	/**
	 * Returns <home>/.galrolia without creating it; the home directory itself is resolved once and
	 * cached.
	 */
	public static File getDeploymentHome() {
		return new File (getUserHomeDir(), ".galrolia");
	}
	
	private static File userHomeDir;
	
	/**
	 * Synchronized so the probing in resolveUserHome, which may create directories, runs only
	 * once.
	 */
	private static synchronized File getUserHomeDir() {
		if ( userHomeDir == null ) {
			userHomeDir = resolveUserHome();
		}
		return userHomeDir;
	}
	
	/**
	 * Falls back from user.home to USERPROFILE to the temp directory. It takes the first one that
	 * exists or can be created and that accepts a new file, and throws if none qualifies.
	 */
	private static File resolveUserHome() {
		File userHome = validateDirectory(System.getProperty("user.home"));
		if ( userHome != null ) {
			return userHome;
		}
		userHome = validateDirectory(System.getenv("USERPROFILE"));
		if ( userHome != null ) {
			return userHome;
		}
		userHome = validateDirectory(getTempDirPath());
		if ( userHome != null ) {
			return userHome;
		}
		throw new RuntimeException("Could not resolve user home directory!");
	}

	private static File validateDirectory(String path) {
		log.debug ( "validateUserHome: path: " + path );
		if ( path == null || path.length() == 0 ) {
			return null;
		}
		try {
			File userHome = new File (path);
			log.debug ( "validateUserHome: file: " + userHome.getAbsolutePath() );
			if ( ! userHome.exists() ) {
				// A missing directory is created, so an absent path is accepted as long as mkdirs
				// succeeds.
				if ( ! userHome.mkdirs() ) {
					log.debug ( "validateUserHome: could not mkdirs: " + path );
					return null;
				}
			}
			if ( userHome.isDirectory() ) {
				// checks that the directory is writable
				File tempFile = File.createTempFile("temp", ".tmp", userHome);
				// The probe file is removed at once; an I/O error from createTempFile reaches the
				// catch and rejects the path.
				tempFile.delete();
				return userHome;
			}
			else {
				return null;
			}
		}
		catch (Exception exc) {
			log.error ( exc.getMessage(), exc );
			return null;
		}
	}

	public static String getUserName() {
		// The ConfigManager user-name key overrides the JVM's user.name.
		return getProperty(ConfigManager.KEY_USER_NAME, System.getProperty("user.name"));
	}
	
	/**
	 * Splits on literal dots. A non-numeric part such as 0-beta throws NumberFormatException, and
	 * a null value throws NullPointerException; getPkcs11ModulePath catches both.
	 */
	private static int[] parseVersion(String value) throws NumberFormatException {
		String[] parts = value.split("\\.");
		int[] version = new int[parts.length];
		for ( int i = 0; i < parts.length; i++ ) {
			version[i] = Integer.parseInt(parts[i]);
		}
		return version;
	}
	
	//	============ < version >===============

	protected static String readImplVersion() {
		// The resource name is relative to this class's package, i.e.
		// lv/galrolia/conf/version.properties. A missing resource or an empty "lib.version" ends
		// in a RuntimeException. ConfigManager calls this during class initialization, so this
		// failure stops ConfigManager from loading.
		InputStream in = null;
		try {
			in = LibConfig.class.getResourceAsStream("version.properties");
			Properties properties = new Properties ();
			properties.load(in);
			String version = properties.getProperty("lib.version");
			if (version != null && version.length() != 0) {
				log.info("version: " + version);
				return version;
			}
		}
		catch (Exception exc) {
			log.error(exc.getMessage(), exc);
		}
		finally {
			Stream.closeCloseable(in);
		}
		throw new RuntimeException("Failed to detect the implementation version!");
	}
	
	//	============ </ version >===============

	//	============ < initialize >===============

	private static int checkCounter = 0;
	/**
	 * Read and written only under the LibConfig class lock in checkLicense; no path sets it back
	 * to true once cleared.
	 */
	private static boolean licenseCheckEnabled = true;
	
	public static void initialize() {
	}

	// the license is verified on the first call and then again every 100 calls
	public static void checkLicense() {
		synchronized(LibConfig.class) {
			if (licenseCheckEnabled) {
				// A counter of 0 means no check yet. After a check it is reset to 0 and then
				// incremented to 1, so the following 99 calls skip and the call that finds 100
				// verifies again. If verifyLicense throws, the counter keeps its value, so the
				// next call verifies again.
				if ( checkCounter == 0 || checkCounter >= 100 ) {
					verifyLicense();
					checkCounter = 0;
				}
				checkCounter ++;
			}
		}
	}

	/**
	 * Each call reloads the license from its source. It rejects any product name other than the
	 * expected one, and any license version that is not a prefix of ConfigManager.IMPL_VERSION: a
	 * 3.1 license accepts 3.1.4 but not 3.2.0. Only the three named types pass, and all three get
	 * the same period check.
	 */
	private static void verifyLicense() {
		License license = loadLicense();
		log.info(license.toString());
		if ( ! "galroLia Java Libraries".equals(license.getProductName()) ) {
			throw new RuntimeException ( "Invalid galroLia Java Libraries license: " + license.getProductName() );
		}
		if ( ! ConfigManager.IMPL_VERSION.startsWith(license.getVersion()) ) {
			throw new RuntimeException ( "Invalid galroLia Java Libraries license version: " + license.getVersion() );
		}
		if ( "Evaluation".equals(license.getType()) ) {
			checkLicensePeriod(license);
		}
		else if ( "Development".equals(license.getType()) ) {
			checkLicensePeriod(license);
		}
		else if ( "Standard".equals(license.getType()) ) {
			checkLicensePeriod(license);
		}
		else {
			throw new RuntimeException ( "Unknown galroLia Java Libraries license type: " + license.getType() );
		}
	}
	
	// a license without an expiry date disables further checks
	private static void checkLicensePeriod (License license) {
		// An expiry date in the past throws on every check; a future date passes and leaves
		// periodic checking on.
		if ( license.getExpiryDate() != null ) {
			if ( license.getExpiryDate().before(new Date()) ) {
				throw new RuntimeException ( license.getType() + " license period has expired: " + license.getExpiryDate() );
			}
		}
		else {
			licenseCheckEnabled = false;
		}
	}
	
	/**
	 * Any failure is logged and rethrown wrapped in a RuntimeException, so checkLicense callers
	 * always see that type. This includes a missing source, a key error or a read error.
	 */
	private static License loadLicense() {
		Reader reader = null;
		try {
			// The license can be given inline as the "galrolia.license" property value, by URL,
			// or as a resource. The "edoc" names are tried only when no "galrolia" source exists.
			reader = openConfigResource("galrolia.license", "galrolia.license.url", "/galrolia.license");
			if ( reader == null ) {
				reader = openConfigResource("edoc.license", "edoc.license.url", "/edoc.license");
			}
			if ( reader == null ) {
				throw new RuntimeException("The galroLia Java Libraries license file is missing!");
			}
			// Decoded as an X.509-encoded RSA public key and passed with the license text to
			// LicenseReader.read.
			final String KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAptSOxy9w7BRu47FHpFHrCgbzO7eNvhwjl3nqNIUOhd7jN3IZXwxqjXTkAGXCCoEfrNywmMwzthem+GC/qDjB+h2WNNCt3Ojz4p31yPh47qxP9ydLBePjyqAyLS7WLEEQufz+iUPqnL6gIPnxqOzcI7YSk1iy5uABm+KaMGdWx6FpPNMR98WF67mikzMb2knFjIIs7M6vYMFPJ3Rw0pcEAMVJUtRmgafdbFBmAm81Wnmhj9qCinO014CbQImLSO2+NNeVf/HSGcxe9uFjovjure5yXr40NzwC8PEcACGDaaGDEZVbTbzL6M5i6yvbYbLs7f/hbYa6pJolnAbEiPLF2QIDAQAB";
			byte[] decodedKey = Base64.decode (KEY);
			KeyFactory factory = KeyFactory.getInstance("RSA");
			X509EncodedKeySpec keySpec = new X509EncodedKeySpec (decodedKey);
			RSAPublicKey key = (RSAPublicKey) factory.generatePublic(keySpec);
			License license = lv.eme.license.LicenseReader.read(key, reader);
			return license;
		}
		catch (Exception exc) {
			log.error(exc.getMessage(), exc);
			throw new RuntimeException("Could not load galroLia Java Libraries license!", exc);
		}
		finally {
			Stream.closeCloseable(reader);
		}
	}
	
	/**
	 * Synchronized and safe to call repeatedly. A maxReferences value already set as a system
	 * property is kept; otherwise 200 is set before Init.init runs. Any failure is rethrown as a
	 * RuntimeException that carries only the message, not the cause.
	 */
	public static synchronized void initXmlSecurity() {
		log.debug("initXmlSecurity");
		try {
			if ( System.getProperty(XML_MAX_REFERENCES_KEY) == null ) {
				System.setProperty(XML_MAX_REFERENCES_KEY, "200");
			}
			Init.init();
		}
		catch (Exception exc) {
			log.warn ( exc.getMessage(), exc );
			throw new RuntimeException(exc.getMessage());
		}
	}

	//	============ </ initialize >===============
}
