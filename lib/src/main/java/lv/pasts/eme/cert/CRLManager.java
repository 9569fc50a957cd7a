/*
 * Fetches CRLs for a certificate. getCRLs asks getFirstCRL to try the certificate's distribution
 * points in order and keep the first that yields a parsed CRL, then repeats this on the base CRL's
 * freshest-CRL points to add a delta. For each point, getCRL skips unsupported schemes and reuses
 * a cached file while isCurrent accepts it; otherwise it fetches the CRL by HTTP(S) or LDAP,
 * parses it and rewrites the cache file. A failure at one point is logged and the next point is
 * tried, so getCRLs returns an empty list when no point worked. The cache directory is read from
 * configuration on every call.
 */
package lv.pasts.eme.cert;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import lv.galrolia.conf.ConfigManager;
import lv.galrolia.conf.GalroliaConfiguration;
import lv.galrolia.util.Stream;
import lv.pasts.eme.util.X509ExtensionInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Fetches the CRLs of a certificate from its CRL distribution points (http, https, ldap), with
 * the delta CRLs named by the base CRL's freshest CRL extension.
 * <p>
 * Configuration: <tt>crl.local.dir</tt> is a directory where downloaded CRLs are kept and reused
 * until their next publish (or next update) time; <tt>ldap.provider.url</tt> is the LDAP server
 * for ldap distribution points that name none.
 * </p>
 */
final class CRLManager {

    private static final Logger LOG = LogManager.getLogger(CRLManager.class);

    /**
     * Used as both the connect and the read timeout, for URL connections and for JNDI LDAP alike,
     * so a slow point can cost one connect plus one read timeout before the next point is tried.
     */
    private static final int TIMEOUT_MILLIS = 10000;

    private CRLManager() {
    }

    /**
     * @return the first base CRL obtainable from the certificate's distribution points, followed by
     *         the first delta CRL obtainable from the base CRL's freshest CRL extension, if any; an
     *         empty list when no CRL could be fetched
     */
    static List<CRLData> getCRLs(X509Certificate cert) throws Exception {
        List<CRLData> result = new ArrayList<>();
        // The delta lookup runs only when a base CRL was found, and its points come from the base
        // CRL rather than from the certificate.
        CRLData baseCRL = getFirstCRL(X509ExtensionInfo.getCRLDistributionPoints(cert));
        if (baseCRL != null) {
            result.add(baseCRL);
            CRLData deltaCRL = getFirstCRL(X509ExtensionInfo.getFreshestCRLDistributionPoints(baseCRL.getCRL()));
            if (deltaCRL != null) {
                result.add(deltaCRL);
            }
        }
        return result;
    }

    static X509CRL parseCRL(InputStream in) throws CertificateException, CRLException {
        // The X.509 factory returns an X509CRL, so the cast holds; bytes that are not a CRL raise
        // a CRLException instead.
        return (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(in);
    }

    private static CRLData getFirstCRL(List<URI> distributionPoints) {
        for (URI uri : distributionPoints) {
            try {
                // A null result (an unsupported scheme) moves on quietly, while an exception is
                // logged with its stack trace before moving on, so this method itself never
                // throws.
                CRLData crl = getCRL(uri);
                if (crl != null) {
                    return crl;
                }
            } catch (Exception exc) {
                LOG.warn("getCRL: " + uri + ": " + exc.getMessage(), exc);
            }
        }
        return null;
    }

    private static CRLData getCRL(URI uri) throws Exception {
        // String.valueOf turns a missing scheme into "null", which then fails the scheme check
        // below instead of throwing a NullPointerException.
        String scheme = String.valueOf(uri.getScheme()).toLowerCase();
        if (!scheme.equals("http") && !scheme.equals("https") && !scheme.equals("ldap")) {
            LOG.info("getCRL: unsupported distribution point skipped: " + uri);
            return null;
        }
        String localDir = GalroliaConfiguration.getProperty(ConfigManager.KEY_CRL_LOCAL_DIR, null);
        File file = (localDir == null || localDir.isEmpty()) ? null
            : new File(localDir, uri.toString().replaceAll("[^A-Za-z0-9._-]", "_"));
        if (file != null && file.isFile()) {
            // A cached file that fails to parse throws out of this method, so nothing is
            // downloaded for this point and getFirstCRL moves on to the next one; a stale file is
            // simply overwritten below.
            X509CRL cached = readCRL(file);
            if (isCurrent(cached)) {
                LOG.debug("getCRL: cached: " + file);
                return new CRLData(cached, file);
            }
        }

        byte[] data = scheme.equals("ldap") ? readLdap(uri) : download(uri.toString());
        // The data is parsed before it is written, so bytes that are not a CRL never replace the
        // cache file.
        X509CRL crl = parseCRL(new ByteArrayInputStream(data));
        if (file != null) {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), data);
        }
        return new CRLData(crl, file);
    }

    private static X509CRL readCRL(File file) throws IOException, CertificateException, CRLException {
        try (InputStream in = new FileInputStream(file)) {
            return parseCRL(in);
        }
    }

    /**
     * A cached CRL is current until its next publish time, or else its next update time.
     */
    private static boolean isCurrent(X509CRL crl) {
        // A nextPublish value overrides nextUpdate. E.g. with nextUpdate tomorrow and nextPublish
        // in one hour, the cache counts as current for one hour; with neither value the cache is
        // never current and the CRL is always fetched again.
        Date until = crl.getNextUpdate();
        try {
            Date nextPublish = X509ExtensionInfo.getCRLNextPublish(crl);
            if (nextPublish != null) {
                until = nextPublish;
            }
        } catch (Exception exc) {
            LOG.debug(exc.getMessage());
        }
        return until != null && new Date().before(until);
    }

    /**
     * HTTP(S) GET of the location, which must answer with status 200.
     */
    static byte[] download(String location) throws IOException {
        LOG.debug("download: " + location);
        URLConnection connection = new URL(location).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        // Only HTTP(S) connections have their status checked, and getResponseCode is what sends
        // the request; any other URL scheme is read without a check.
        if (connection instanceof HttpURLConnection) {
            int responseCode = ((HttpURLConnection) connection).getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + responseCode + ": " + location);
            }
        }
        return Stream.readStream(connection.getInputStream());
    }

    /**
     * Reads the CRL attribute of the entry an ldap URI names (RFC 4516:
     * <tt>ldap://host/dn?attribute</tt>), by JNDI.
     */
    private static byte[] readLdap(URI uri) throws NamingException {
        // The server comes from the URI's host part; only a URI with no host falls back to the
        // configured provider URL.
        String providerURL = (uri.getRawAuthority() != null) ? "ldap://" + uri.getRawAuthority()
            : GalroliaConfiguration.getProperty(ConfigManager.KEY_LDAP_PROVIDER_URL, null);
        if (providerURL == null) {
            throw new NamingException("No LDAP server for: " + uri);
        }
        String dn = uri.getPath().startsWith("/") ? uri.getPath().substring(1) : uri.getPath();
        String query = uri.getQuery();
        // The attribute defaults when the query is empty or starts with '?' (no attribute given).
        // E.g. the query certificateRevocationList;binary?base gives
        // certificateRevocationList;binary.
        String attribute = (query == null || query.isEmpty() || query.startsWith("?")) ? "certificateRevocationList;binary"
            : query.split("\\?")[0];
        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, providerURL);
        // The property gets the name without the ;binary option, so JNDI returns the value as a
        // byte array rather than a String.
        env.put("java.naming.ldap.attributes.binary", attribute.split(";")[0]);
        env.put("com.sun.jndi.ldap.connect.timeout", String.valueOf(TIMEOUT_MILLIS));
        env.put("com.sun.jndi.ldap.read.timeout", String.valueOf(TIMEOUT_MILLIS));
        LOG.debug("readLdap: " + providerURL + ", dn: " + dn + ", attribute: " + attribute);
        DirContext context = new InitialDirContext(env);
        try {
            NamingEnumeration<? extends Attribute> attributes = context.getAttributes(dn, new String[] { attribute }).getAll();
            // Only the first value of the first returned attribute is used; when there is none, or
            // it is not a byte array, the NamingException below is thrown, and the finally block
            // closes the context either way.
            if (attributes.hasMore()) {
                Object value = attributes.next().get();
                if (value instanceof byte[]) {
                    return (byte[]) value;
                }
            }
            throw new NamingException("No " + attribute + " at: " + uri);
        } finally {
            context.close();
        }
    }
}
