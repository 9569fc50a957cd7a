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
 * galroLia Java Libraries configuration manager.
 */
public final class GalroliaConfiguration {

    /**
     * All state here is static and filled lazily on first use. Each cache is built under the class
     * lock and then kept for the life of the class, including when its source was missing.
     */
    private static final Logger LOG = LogManager.getLogger(GalroliaConfiguration.class);
    
    public static final String KEY_XML_SECURITY_MAX_REFERENCES = "org.apache.xml.security.maxReferences";

    private static final String CONF_RESOURCE_PATH = "lv/galrolia/conf";

    /**
     * Created on the first loadProperties call and never replaced, even when no configuration file
     * was found.
     */
    private static Properties properties;

    private static volatile List<String> cardAtrPatterns;
    
    private static File userHomeDir;

    /**
     * get cert.accredited.root.* properties as Set<String>.
     * 
     * @return Values of all properties whose key starts with "cert.accredited.root"
     */
    public static Set<String> getAccreditedRoots() {
        // The result is a set, so roots with equal values collapse into one entry and no order is
        // kept. Any key sharing the prefix counts, not only dotted ones.
        Set<String> result = new HashSet<String>();
        Properties p = loadProperties();
        for (String key : p.stringPropertyNames()) {
            if (key.startsWith(ConfigManager.KEY_CERT_ACCREDITED_ROOT)) {
                result.add(p.getProperty(key));
            }
        }
        return result;
    }

    /**
     * The list is built once, on the first call. Later calls return the cached list whatever
     * prefix and suffix they pass.
     */
    private static synchronized List<String> loadAtrPatterns(final String propBegin, final String propEnd) {
        if (cardAtrPatterns == null) {
            List<String> list = new ArrayList<String>();
            Properties p = loadProperties();
            for (String keyName : p.stringPropertyNames()) {
                if (keyName.startsWith(propBegin) && keyName.endsWith(propEnd)) {
                    // From a key "card.3b*f.pkcs11.module" the middle part "3b*f" is kept as written;
                    // it matches as the regex "3b.f", where each '*' matches exactly one character.
                    String pattern = keyName.substring(propBegin.length(),
                                                       keyName.length() - propEnd.length());
                    LOG.debug("getAtrPatterns: extracted pattern from configuration: " + pattern);
                    list.add(pattern);
                }
            }
            cardAtrPatterns = Collections.unmodifiableList(list);
        }
        return cardAtrPatterns;
    }

    /**
     * Returns smart-card PKCS#11 module name associated with card ATR.<br>
     * 
     * Card ATR should be searched first in "card.$ATR.pkcs11.module" key. If ATR
     * is not found, then card ATR patterns in "card.$ATR_PATTERN.pkcs11.module"
     * will be resolved and used for searching.
     * 
     * As the result, it is possible to use the same PKCS#11 module for multiple cards with different
     * ATR values.
     * 
     * @param atr Card ATR value
     * @return PKCS#11 module name
     */
    public static String getCardPkcs11ModuleName(final String atr) {
        final String propBegin = "card.";
        final String propEnd = ".pkcs11.module";
        // An exact key such as "card.<ATR>.pkcs11.module" wins over every pattern.
        final String key = propBegin + atr + propEnd;
        LOG.debug("getCardPkcs11ModuleName: " + atr);
        String moduleName = getProperty(key, null);
        if (moduleName == null) {
            LOG.debug("getCardPkcs11ModuleName: moduleName name not found, search using patterns...");
            final List<String> atrPatterns = loadAtrPatterns(propBegin, propEnd);
            // Patterns come from property-name iteration, whose order is not defined. When several
            // patterns match, the first one with a value is used.
            for (String pattern : atrPatterns) {
                if (atr.toLowerCase().matches(pattern.toLowerCase().replace('*', '.'))) {
                    moduleName = getProperty(propBegin + pattern + propEnd, null);
                    if (moduleName != null) {
                        LOG.debug("getCardPkcs11ModuleName: moduleName found: " + moduleName);
                        break;
                    }
                }
            }
        }
        return moduleName;
    }

    /**
     * Determine PKCS#11 module path.
     * 
     * @param moduleName PKCS#11 module name
     * @return Module path
     */
    public static String getPkcs11ModulePath(final String moduleName) {
        final String os = System.getProperty("os.name");
        LOG.debug("getPkcs11ModulePath: os: " + os);
        // The OS is matched by substring, and anything that is neither Linux nor Mac OS X is
        // treated as Windows.
        if (os.toLowerCase().indexOf("linux") != -1) {
            return getPkcs11ModulePathForOs(moduleName, "linux");
        } else if (os.toLowerCase().indexOf("mac os x") != -1) {
            // MacOS versions before 10.11 ElCapitan
            try {
                String osVersion = System.getProperty("os.version");
                // A value such as "10.10.5" gives [10, 10, 5] and selects the pre-El Capitan key,
                // while "10.11" does not. A non-numeric part throws and is caught below.
                final int[] v = parseVersion(osVersion);
                if (v.length >= 2 && v[0] <= 10 && v[1] < 11) {
                    String path = getPkcs11ModulePathForOs(moduleName, "macosx.preElCapitan");
                    // If no pre-El Capitan key is configured, the generic "macosx" key is used.
                    if (path != null) {
                        return path;
                    }
                }
            } catch (Exception e) {
                LOG.error(e.getMessage(), e);
            }
            // default MacOSX version
            return getPkcs11ModulePathForOs(moduleName, "macosx");
        } else {
            return getPkcs11ModulePathForOs(moduleName, "win");
        }
    }

    private static String getPkcs11ModulePathForOs(String moduleName, String os) {
        String arch = System.getProperty("os.arch").toLowerCase();
        LOG.debug("getPkcs11ModulePath: arch: " + arch);
        String path = null;
        // The suffixes are tried from most to least specific. On "aarch64" that means "linux64a",
        // then "linux64", "linux32" and plain "linux". A 64-bit JVM may therefore fall back to a
        // 32-bit entry.
        if (arch.contains("arm64") || arch.contains("aarch64")) {
            path = getPkcs11ModuleValue(moduleName, os, "64a");
        }
        if ((path == null) && (arch.indexOf("64") != -1)) {
            path = getPkcs11ModuleValue(moduleName, os, "64");
        }
        if (path == null) {
            path = getPkcs11ModuleValue(moduleName, os, "32");
        }
        if (path == null) {
            path = getPkcs11ModuleValue(moduleName, os, null);
        }
        return path;
    }
	
    private static String getPkcs11ModuleValue(String moduleName, String os, String arch) {
        // Example key: "pkcs11.module.<name>.win64". A null arch gives "pkcs11.module.<name>.win".
        String key = new StringBuilder()
            .append("pkcs11.module")
            .append('.')
            .append(moduleName)
            .append('.')
            .append(os)
            .append(arch != null ? arch : "")
            .toString();
        LOG.debug("getPkcs11ModulePath: " + key);
        String path = getProperty(key, null);
        // Replace variables eg. "%PROGRAM_FILES%"
        if ((path != null) && os.startsWith("win")) {
            final String programFilesVariable = "%PROGRAM_FILES%";
            if (path.contains(programFilesVariable)) {
                String envProgramFiles = System.getenv("ProgramFiles");
                if (envProgramFiles == null) {
                    envProgramFiles = "C:\\Program Files";
                }
                path = path.replace(programFilesVariable, envProgramFiles);
            }
        }
        return path;
    }

    public static File getTempDir() {
        final File tmpdir = new File(getTempDirPath());
        // The directory is checked but never created. A missing directory fails here rather than
        // when a file is written later.
        if (!tmpdir.isDirectory()) {
            throw new RuntimeException("Directory does not exist: " + tmpdir.getAbsolutePath());
        }
        return tmpdir;
    }

    /**
     * Get system default temporary directory path or "edoc.temp.dir" if set.
     * 
     * @return System default temporary directory path
     */
    private static String getTempDirPath() {
        // "edoc.temp.dir" overrides the JVM default.
        return getProperty(ConfigManager.KEY_TEMP_DIR, System.getProperty("java.io.tmpdir"));
    }

    /**
     * Get the class name to be used for DocumentBuilderFactory implementation.
     * 
     * @return Class name to be used for DocumentBuilderFactory implementation.
     */
    public static String getDocumentBuilderFactoryImpl() {
        return getProperty(ConfigManager.KEY_XML_PARSERS_DOCUMENTBUILDERFACTORY_IMPL, null);
    }

    /**
     * Get the class name to be used for TransformerFactory implementation.
     * 
     * @return Class name to be used for TransformerFactory implementation.
     */
    public static String getTransformerFactoryImpl() {
        return getProperty(ConfigManager.KEY_XML_TRANSFORM_TRANSFORMERFACTORY_IMPL, null);
    }

    /**
     * Get a key that is required.
     * 
     * @param key Key to lookup
     * @return Value for the key
     * @throws RuntimeException if value was not defined
     */
    public static String getRequiredProperty(final String key) {
        // Null means the key is absent. An empty value is returned as is.
        final String value = getProperty(key, null);
        if (value == null) {
            throw new RuntimeException("Property '" + key + "' is undefined");
        }
        return value;
    }

    /**
     * Get the configuration property.
     * 
     * @param key Property key.
     * @param def Default property value to be used if the property was not found.
     * @return Property value or <code>def</code> if property was not defined.
     */
    public static String getProperty(final String key, final String def) {
        return loadProperties().getProperty(key, def);
    }

    /**
     * Override the configuration property value.
     * 
     * @param key Property key.
     * @param value Property value.
     */
    public static void setProperty(final String key, final String value) {
        // Loading first means the lazy load cannot later overwrite this value. The override lives
        // only in memory and is never written back to a file.
        loadProperties().setProperty(key, value);
    }

    /**
     * Get all keys set.
     * 
     * @return Set of all property keys.
     */
    public static Set<String> getPropertyNames() {
        return loadProperties().stringPropertyNames();
    }

    /**
     * Load and cache the galroLia Java Libraries configuration.
     */
    private static synchronized Properties loadProperties() {
        if (properties == null) {
            properties = new Properties();
            // try to read <tt>galrolia.properties</tt> from one of the paths or fallback to <tt>edoc.properties</tt>.
            boolean loaded = loadConfigFile(properties, "galrolia.properties.url", "/galrolia.properties");
            // The edoc file is read only when no galrolia file could be opened. If neither exists
            // the configuration stays empty, and the empty result is cached.
            if (!loaded) {
                loadConfigFile(properties, "edoc.properties.url", "/edoc.properties");
            }
            // includes
            List<String> includeKeys = new ArrayList<String>();
            for (String key : properties.stringPropertyNames()) {
                if (key.startsWith("include.")) {
                    includeKeys.add(key);
                }
            }
            // Includes are applied in string order, so "include.10" comes before "include.2".
            // Later files override values loaded earlier.
            Collections.sort(includeKeys);
            for (String key : includeKeys) {
                String include = properties.getProperty(key);
                LOG.debug("getProperties: include: " + include);
                // A "property." include names a system property that holds a URL. A "resource."
                // include names a classpath resource or a file path. Keys matching neither are
                // dropped without loading anything.
                if (key.contains("property.")) {
                    loadConfigFile(properties, include, null);
                } else if (key.contains("resource.")) {
                    loadConfigFile(properties, null, include);
                }
                // Include keys are removed so that they do not show up as configuration values.
                properties.remove(key);
            }
            LOG.debug(describeProperties(properties));
        }
        return properties;
    }

    /**
     * Load configuration properties file.
     * 
     * @param properties Configuration
     * @param systemPropertyKey Key from which URL should be looked up from
     *            system properties
     * @param resourceName Resource from which content should be read
     * @return <tt>true</tt> if file identified by parameters was found and
     *         loaded
     */
    private static boolean loadConfigFile(final Properties properties, final String systemPropertyKey,
                                          final String resourceName) {
        Reader reader = null;
        try {
            reader = resolveConfigReader(null, systemPropertyKey, resourceName);
            if (reader != null) {
                // The reader may pull from a URL, the classpath or the file system. Any failure is
                // logged and reported as not loaded, which lets the caller try its fallback.
                properties.load(reader);
                return true;
            }
            LOG.warn("The configuration file is missing!");
        } catch (final Exception e) {
            LOG.error("Could not load configuration!", e);
        } finally {
            Stream.closeCloseable(reader);
        }
        return false;
    }

    public static String describeProperties(final Properties props) {
        final StringWriter sw = new StringWriter();
        sw.append("-- " + props.size() + " keys ");
        try {
            props.store(sw, null);
        } catch (final Exception e) {
            props.list(new PrintWriter(sw));
        }
        return sw.toString();
    }

    /**
     * Resolve resource reader for the following parameters.
     * 
     * @param configKey Key from which content should be read
     * @param systemPropertyKey Key from which URL should be looked up from
     *            system properties
     * @param resourceName Resource from which content should be read
     * @return Reader if any of the parameters was used to locate resource
     *         content
     * @throws IOException If error occurs while trying to locate resource
     */
    private static Reader resolveConfigReader(final String configKey, final String systemPropertyKey,
                                              final String resourceName) throws IOException {
        Reader input;
        // Sources are tried in a fixed order: inline content stored under a configuration key,
        // then a URL taken from a system property, then a classpath resource, then a file with the
        // same name. Null or empty arguments skip their step.
        if (configKey != null && configKey.length() != 0) {
            LOG.debug("resolveResource: try configKey: " + configKey);
            final String content = getProperty(configKey, null);
            if (content != null) {
                LOG.debug("resolveResource: using configKey: " + configKey);
                input = new StringReader(content);
                return input;
            }
        }
        if (systemPropertyKey != null && systemPropertyKey.length() != 0) {
            LOG.debug("resolveResource: try systemPropertyKey: " + systemPropertyKey);
            final String url = System.getProperty(systemPropertyKey, null);
            if (url != null) {
                LOG.debug("resolveResource: using systemPropertyKey: " + systemPropertyKey + "=" + url);
                final URL urlLocal = new URL(url);
                // The reader uses the platform default charset, and so do the resource and file
                // readers below.
                input = new InputStreamReader(urlLocal.openStream());
                return input;
            }
        }
        if (resourceName != null && resourceName.length() != 0) {
            LOG.debug("resolveResource: try resourceName: " + resourceName);
            InputStream is = GalroliaConfiguration.class.getResourceAsStream(resourceName);
            if (is != null) {
                input = new InputStreamReader(is);
                return input;
            }
            // When the name is not found on the classpath, the same string is tried as a file
            // system path.
            final File file = new File(resourceName);
            if (file.exists() && file.isFile()) {
                input = new FileReader(file);
                return input;
            }
        }
        return null;
    }

    /**
     * Returns file where certificates, cache and temporary files are stored.
     * 
     * @return .galrolia directory in the user's home directory.
     */
    public static File getDeploymentHome() {
        // The ".galrolia" subdirectory is not created here.
        return new File(resolveUserHome(), ".galrolia");
    }

    /**
     * Returns (and creates if it doesn't exist) the directory safe for writing.
     * 
     * @return User's home directory or its substitute directory.
     */
    private static synchronized File resolveUserHome() {
        if (userHomeDir == null) {
            // The resolved directory is cached, so a later change to the home setting has no
            // effect.
            userHomeDir = resolveHomeDirectory();
        }
        return userHomeDir;
    }

    private static File resolveHomeDirectory() {
        File home;
        // Candidates are user.home, then USERPROFILE, then the temp directory. The first one that
        // exists or can be created, and that accepts a new file, is used.
        home = validateDirectory(System.getProperty("user.home"));
        if (home != null) {
            return home;
        }
        home = validateDirectory(System.getenv("USERPROFILE"));
        if (home != null) {
            return home;
        }
        home = validateDirectory(getTempDirPath());
        if (home != null) {
            return home;
        }
        throw new RuntimeException("Could not resolve user home directory!");
    }

    private static File validateDirectory(String path) {
        LOG.debug("validateUserHome: path: " + path);
        if (path == null || path.length() == 0) {
            return null;
        }
        try {
            final File file = new File(path);
            LOG.debug("validateUserHome: file: " + file.getAbsolutePath());
            if (!file.exists() && !file.mkdirs()) {
                LOG.debug("validateUserHome: could not mkdirs: " + path);
                return null;
            }
            if (!file.isDirectory()) {
                return null;
            }
            // Proves the directory is writable by creating and deleting a probe file. Any
            // exception rejects the candidate.
            final File tempFile = File.createTempFile("temp", ".tmp", file);
            tempFile.delete();
            return file;
        } catch (final Exception e) {
            LOG.error(e.getMessage(), e);
            return null;
        }
    }
    
    public static String getUserName() {
        return getProperty(ConfigManager.KEY_USER_NAME, System.getProperty("user.name"));
    }
    
    private static int[] parseVersion(String version) throws NumberFormatException {
        String[] s = version.split("\\.");
        final int[] versionInts = new int[s.length];
        for (int i = 0; i < s.length; ++i) {
            // Each dot-separated part must be a plain integer, otherwise NumberFormatException is
            // thrown.
            versionInts[i] = Integer.parseInt(s[i]);
        }
        return versionInts;
    }
    
    /**
     * Loads the implementation version of this library.
     * @return Version of the implementation.
     */
    protected static String loadImplVersion() {
        // The resource name has no leading slash, so it is looked up in this class's package. A
        // missing resource makes load throw, which is caught and turned into the failure below.
        InputStream is = null;
        try {
            is = GalroliaConfiguration.class.getResourceAsStream("version.properties");
            final Properties prop = new Properties();
            prop.load(is);
            String version = prop.getProperty("lib.version");
            if (version != null && version.length() != 0) {
                LOG.info("version: " + version);
                return version;
            }
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        } finally {
            Stream.closeCloseable(is);
        }
        throw new RuntimeException("Failed to detect the implementation version!");
    }
    
    private static int licenseCheckCounter = 0;
    private static boolean licenseCheckEnabled = true;
    
    /**
     * Does nothing; calling it loads and initializes this class.
     */
    public static void init() {
    }
    
    /**
     * Checks whether clients' use of galroLia Java Libraries is not violating the agreed contract.
     * <p>
     * Agreement is contained in the license file galrolia.license (or edoc.license).
     * </p>
     * <p>
     * The license is verified on the first call and then on every 100th call.
     * </p>
     */
    public static void checkLicense() {
        synchronized (GalroliaConfiguration.class) {
            if (!licenseCheckEnabled) {
                return;
            }
            // The check runs on calls 1, 101, 201 and so on. If verification throws, the counter
            // is not advanced, so the next call verifies again.
            if (licenseCheckCounter == 0 || licenseCheckCounter >= 100) {
                verifyLicense();
                licenseCheckCounter = 0;
            }
            ++licenseCheckCounter;
        }
    }

    private static void verifyLicense() {

        License license = readLicense();

        LOG.info(license.toString());

        if (!ConfigManager.PRODUCT_NAME.equals(license.getProductName())) {
            throw new RuntimeException("Invalid galroLia Java Libraries license: " + license.getProductName());
        }

        // This is a prefix test: a license version "2" accepts an implementation version "2.5.0".
        if (!ConfigManager.IMPL_VERSION.startsWith(license.getVersion())) {
            throw new RuntimeException("Invalid galroLia Java Libraries license version: " + license.getVersion());
        }

        // All three known types currently apply the same period check. Any other type is rejected.
        if ("Evaluation".equals(license.getType())) {
            checkLicensePeriod(license);
        } else if ("Development".equals(license.getType())) {
            checkLicensePeriod(license);
        } else if ("Standard".equals(license.getType())) {
            checkLicensePeriod(license);
        } else {
            throw new RuntimeException("Unknown galroLia Java Libraries license type: " + license.getType());
        }
    }

    private static void checkLicensePeriod(License license) {
        // A license with no expiry date passes and switches off all later checks. An expired date
        // throws on every check.
        if (license.getExpiryDate() != null) {
            if (license.getExpiryDate().before(new Date())) {
                throw new RuntimeException(license.getType() + " license period has expired: " + license.getExpiryDate());
            }
        } else {
            // disable subsequent license checks
            licenseCheckEnabled = false;
        }
    }
    
    private static License readLicense() {
        
        Reader reader = null;
        
        try {
            
            // The galrolia license is preferred. For each name the inline property,
            // system-property URL, classpath resource and file are tried in that order.
            reader = resolveConfigReader("galrolia.license", "galrolia.license.url", "/galrolia.license");
            
            if (reader == null) {
                reader = resolveConfigReader("edoc.license", "edoc.license.url", "/edoc.license");
            }

            if (reader == null) {
                throw new RuntimeException("The galroLia Java Libraries license file is missing!");
            }

            // Base64 X.509 SubjectPublicKeyInfo of the RSA key that the license signature is
            // checked against.
            final String KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAptSOxy9w7BRu47FHpFHrCgbzO7eNvhwjl3nqNIUOhd7jN3IZXwxqjXTkAGXCCoEfrNywmMwzthem+GC/qDjB+h2WNNCt3Ojz4p31yPh47qxP9ydLBePjyqAyLS7WLEEQufz+iUPqnL6gIPnxqOzcI7YSk1iy5uABm+KaMGdWx6FpPNMR98WF67mikzMb2knFjIIs7M6vYMFPJ3Rw0pcEAMVJUtRmgafdbFBmAm81Wnmhj9qCinO014CbQImLSO2+NNeVf/HSGcxe9uFjovjure5yXr40NzwC8PEcACGDaaGDEZVbTbzL6M5i6yvbYbLs7f/hbYa6pJolnAbEiPLF2QIDAQAB";
            final byte[] encodedKey = Base64.decode(KEY);
            final KeyFactory factory = KeyFactory.getInstance("RSA");
            final X509EncodedKeySpec keySpec = new X509EncodedKeySpec(encodedKey);
            final RSAPublicKey publicKey = (RSAPublicKey) factory.generatePublic(keySpec);
            
            final License license = lv.eme.license.LicenseReader.read(publicKey, reader);
            
            return license;
            
        } catch (Exception e) {
            
            LOG.error(e.getMessage(), e);
            
            // Every failure, including a missing file, reaches the caller as one RuntimeException
            // with the cause attached.
            throw new RuntimeException("Could not load galroLia Java Libraries license!", e);
            
        } finally {
            
            Stream.closeCloseable(reader);
            
        }

    }
    
    /**
     * Init XML Security & Signature.
     */
    public static synchronized void initXmlSecurity() {
        LOG.debug("initXmlSecurity");
        try {
            // The default is set only when the property is absent, so a value given on the JVM
            // command line wins. It is set before Init.init() is called.
            if (System.getProperty(KEY_XML_SECURITY_MAX_REFERENCES) == null) {
                System.setProperty(KEY_XML_SECURITY_MAX_REFERENCES, "200");
            }
            Init.init();
        } catch (final Exception e) {
            LOG.warn(e.getMessage(), e);
            throw new RuntimeException(e.getMessage());
        }
    }

}
