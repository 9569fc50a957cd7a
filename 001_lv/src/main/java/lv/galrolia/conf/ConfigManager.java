package lv.galrolia.conf;

import java.io.File;

/**
 * Static facade over LibConfig. Reads and writes act on the same in-memory configuration.
 */
final public class ConfigManager {
	
	/**
	 * This is read during class initialization. If the version resource is missing, ConfigManager
	 * fails to load and none of its constants or methods can be used.
	 */
	public static final String IMPL_VERSION = LibConfig.readImplVersion();
	public static final String PRODUCT_NAME = "galroLia Java Libraries";

	public static final String KEY_CRL_LOCAL_DIR = "crl.local.dir";
	
	public static final String KEY_OCSP_RESPONDER_URL = "ocsp.responder.url";
	
	public static final String KEY_TSP_RESPONDER_URL = "tsp.responder.url";
	
	public static final String KEY_LDAP_PROVIDER_URL = "ldap.provider.url";
	
	public static final String KEY_CERT_TRUSTSTORE_JKS = "cert.truststore.jks";
	
	public static final String KEY_CERT_ACCREDITED_ROOT = "cert.accredited.root";

	public static final String KEY_CERT_TRUSTSTORE_CACHE_DIR = "cert.truststore.cache.dir";
	
	public static final String KEY_TSL_LOTL_URL = "tsl.lotl.url";
	
	public static final String KEY_TSL_CACHE_DIR = "tsl.cache.dir";
	
	public static final String KEY_TSL_CACHE_INTERVAL = "tsl.cache.interval";
	
	public static final String KEY_TSL_CACHE_LOTL_REFRESH = "tsl.cache.lotl.refresh";
	
	public static final String KEY_TSL_PROXY_URL = "tsl.proxy.url";

	public static final String KEY_TEMP_DIR = "edoc.temp.dir";
	
	public static final String KEY_USER_NAME = "edoc.user.name";
	
	public static final String KEY_ZIP_IMPL = "zip.impl";
	
	public static final String KEY_EDOC_FORMAT_VERSION = "edoc.format.version";
	
	public static final String KEY_PKCS11_WRAPPER_LIBPATH = "pkcs11wrapper.libpath";
	public static final String KEY_XML_TRANSFORM_TRANSFORMERFACTORY_IMPL = "xml.transform.TransformerFactory.impl";
	public static final String KEY_XML_PARSERS_DOCUMENTBUILDERFACTORY_IMPL = "xml.parsers.DocumentBuilderFactory.impl";
	public static final String KEY_GALROLIA_PRODUCT_TYPE = "galrolia.product.type";
    public static final String KEY_GALROLIA_PRODUCT_VERSION = "galrolia.product.version";
    public static final String KEY_SHA1DC_LIBPATH = "sha1dc.libpath";
    public static final String KEY_CRL_BASE_URL = "crl.base.url";
    public static final String KEY_CERT_BASE_URL = "cert.base.url";

	/**
	 * Returns defaultValue only when the key is absent from the loaded configuration. JVM system
	 * properties are not consulted.
	 */
	public static String getProperty(String key, String defaultValue) {
		return LibConfig.getProperty2 (key, defaultValue);
	}
	
	public static void setProperty(String key, String value) {
		LibConfig.setProperty2 (key, value);
	}
	
	public static File getTempDir() {
		return LibConfig.getTempDirectory();
	}
	
	public static File getDeploymentHome() {
		return LibConfig.getDeploymentHome();
	}

	/**
	 * initXmlSecurity runs first, so the system property is set (200 unless the caller chose
	 * another value) before it is parsed.
	 */
	public static int getXmlSecurityMaxReferences() {
		LibConfig.initXmlSecurity();
		try {
			return Integer.parseInt(System.getProperty(LibConfig.XML_MAX_REFERENCES_KEY));
		}
		catch (Exception exc) {
			// fallback when the property is not a valid number.
			return 30;
		}
	}
}
