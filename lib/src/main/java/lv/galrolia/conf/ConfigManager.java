package lv.galrolia.conf;

import java.io.File;

import org.apache.xml.security.signature.Manifest;

/**
 * Config manager.
 * 
 */
public final class ConfigManager {
    
    /**
     * Computed while this class is initialized. If version.properties is missing or has no
     * lib.version, the class fails to initialize and every use of ConfigManager fails.
     */
    public static final String IMPL_VERSION = GalroliaConfiguration.loadImplVersion();

    /**
     * Must equal the product name in the license, otherwise verifyLicense rejects it.
     */
    public static final String PRODUCT_NAME = "galroLia Java Libraries";
    
    /**
     * Local CRL directory.
     */
    public static final String KEY_CRL_LOCAL_DIR = "crl.local.dir";

    /**
     * OCSP responder URI.
     */
    public static final String KEY_OCSP_RESPONDER_URL = "ocsp.responder.url";
    
    /**
     * TSP server url.
     */
    public static final String KEY_TSP_RESPONDER_URL = "tsp.responder.url";
    
    /**
     * LDAP provider URL.
     */
    public static final String KEY_LDAP_PROVIDER_URL = "ldap.provider.url";
    
    /**
     * JKS Java Keystore for trusted certificates.
     */
    public static final String KEY_CERT_TRUSTSTORE_JKS = "cert.truststore.jks";
    
    /**
     * Key prefix of the accredited root certificate properties.
     */
    public static final String KEY_CERT_ACCREDITED_ROOT = "cert.accredited.root";
    
    /**
     * Certificate truststore cache directory.
     */
    public static final String KEY_CERT_TRUSTSTORE_CACHE_DIR = "cert.truststore.cache.dir"; 
    
    /**
     * EU List Of Trusted Lists URL.
     */
    public static final String KEY_TSL_LOTL_URL = "tsl.lotl.url";
    
    /**
     * EU Trusted List cache directory.
     */
    public static final String KEY_TSL_CACHE_DIR = "tsl.cache.dir";
    
    /**
     * EU Trusted List cache refresh interval.
     */
    public static final String KEY_TSL_CACHE_INTERVAL = "tsl.cache.interval";
    
    /**
     * Whether the EU LOTL list is refreshed on EU Trusted List cache refresh.
     */
    public static final String KEY_TSL_CACHE_LOTL_REFRESH = "tsl.cache.lotl.refresh";
    
    /**
     * EU Trusted List proxy settings
     */
    public static final String KEY_TSL_PROXY_URL = "tsl.proxy.url";
    
    /**
     * Temporary directory.
     */
    public static final String KEY_TEMP_DIR = "edoc.temp.dir";
    
    /**
     * EDoc user name (auto-detected if not set)
     */
    public static final String KEY_USER_NAME = "edoc.user.name";
    
    /**
     * ZIP implementation.
     */
    public static final String KEY_ZIP_IMPL = "zip.impl";
    
    public static final String KEY_EDOC_FORMAT_VERSION = "edoc.format.version";
    
    public static final String KEY_PKCS11_WRAPPER_LIBPATH = "pkcs11wrapper.libpath";
    
    /**
     * Set JAXP Transformer implementation to be used.
     */
    public static final String KEY_XML_TRANSFORM_TRANSFORMERFACTORY_IMPL = "xml.transform.TransformerFactory.impl";
    
    /**
     * Set JAXP DocumentBuilder implementation to be used.
     */
    public static final String KEY_XML_PARSERS_DOCUMENTBUILDERFACTORY_IMPL = "xml.parsers.DocumentBuilderFactory.impl";
    
    public static final String KEY_GALROLIA_PRODUCT_TYPE = "galrolia.product.type";
    public static final String KEY_GALROLIA_PRODUCT_VERSION = "galrolia.product.version";

    /**
     * Path to the SHA-1DC library.
     */
    public static final String KEY_SHA1DC_LIBPATH = "sha1dc.libpath";
    
    /**
     * Custom CRL base URL.
     */
    public static final String KEY_CRL_BASE_URL = "crl.base.url";
    
    /**
     * Custom certificate base URL.
     */
    public static final String KEY_CERT_BASE_URL = "cert.base.url";
    
    /**
     * Hosts allowed to connect (if set) 
     */
    public static final String KEY_HTTP_ALLOWED_HOSTS = "http.allowed.hosts";
    
    /**
     * Ports allowed to connect (if set) 
     */
    public static final String KEY_HTTP_ALLOWED_PORTS = "http.allowed.ports";
    
    /**
     * Validate in previous PDF revisions.
     */
    public static final String KEY_PDF_VALIDATION_CHECK_REVISION = "pdf.validation.check.revision";
    
    /**
     * Returns configuration property.
     * 
     * @param key property key
     * @param def default value
     * @return value if found or default value if not found.
     */
    public static String getProperty(final String key, final String def) {
        // Thin delegate that shares the single cached configuration with GalroliaConfiguration.
        return GalroliaConfiguration.getProperty(key, def);
    }
    
    /**
     * Override or set the configuration property value.
     * @param key Property key.
     * @param value Property value.
     */
    public static void setProperty(final String key, final String value) {
        // The value is changed in memory only, and every later reader sees it.
        GalroliaConfiguration.setProperty(key, value);
    }
    
    /**
     * Get temporary directory.
     * @return EDoc temporary directory.
     */
    public static File getTempDir() {
        return GalroliaConfiguration.getTempDir();
    }

    
    /**
     * Returns the home of galroLia Java Libraries in user's home directory.
     * @return The home of galroLia Java Libraries in user's home directory.
     */
    public static File getDeploymentHome() {
        return GalroliaConfiguration.getDeploymentHome();
    }
    
    public static int getXmlSecurityMaxReferences() {
        // Initialization runs first so the property has its default of 200 unless it was set
        // earlier.
        GalroliaConfiguration.initXmlSecurity();
        try {
            // A value that is not numeric falls back to 30, not to the 200 default.
            return Integer.parseInt(System.getProperty(GalroliaConfiguration.KEY_XML_SECURITY_MAX_REFERENCES));
        } catch (Exception e) {
            return Manifest.MAXIMUM_REFERENCE_COUNT;
        }
    }

}
