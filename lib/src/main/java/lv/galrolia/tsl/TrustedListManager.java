package lv.galrolia.tsl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;

import lv.galrolia.conf.ConfigManager;
import lv.galrolia.conf.GalroliaConfiguration;
import lv.galrolia.util.XmlDocument;

/**
 * Loads the EU trusted lists: the list of trusted lists (LOTL) at {@code tsl.lotl.url} and, through
 * its pointers, the trusted list of each territory asked for. Every list downloaded is kept as a file
 * in the cache directory and read from there while it is fresh, or whenever the server cannot be
 * reached.
 * <p>
 * Settings:
 * <ul>
 * <li>{@code tsl.lotl.url}: the LOTL address (required)</li>
 * <li>{@code tsl.cache.dir}: the cache directory (required)</li>
 * <li>{@code tsl.cache.interval}: minutes a cached list stays fresh; unset, every update downloads</li>
 * <li>{@code tsl.cache.lotl.refresh}: false if the LOTL is downloaded only when no copy is cached
 * (default true: a stale LOTL is downloaded again, like the other lists)</li>
 * <li>{@code tsl.proxy.url}: an HTTP proxy, {@code http://host:port}, for the downloads</li>
 * </ul>
 */
public class TrustedListManager {

    private static final Logger LOG = LogManager.getLogger(TrustedListManager.class);

    private static final int TIMEOUT_MILLIS = 30000;

    private static final String LOTL_FILE = "lotl.xml";

    private static TrustedListManager instance;

    /** The lists read, keyed by cache file, with the modification time of the file they were read from. */
    private final Map<File, TrustedList> lists = new HashMap<>();
    private final Map<File, Long> listsModified = new HashMap<>();

    /** The results of the updates, keyed by upper-case territory. */
    private final Map<String, TrustedListResult> results = new HashMap<>();

    TrustedListManager() {
    }

    /**
     * @return the manager shared by the whole JVM
     */
    public static synchronized TrustedListManager getInstance() {
        if (instance == null) {
            instance = new TrustedListManager();
        }
        return instance;
    }

    /**
     * Brings the territory's trusted list up to date: the LOTL and then the list it points to for
     * the territory are each read from the cache while fresh, else downloaded (and cached), and read
     * from the cache, however old, when the download fails. A territory the LOTL has no pointer for
     * gets no result.
     *
     * @param territory the territory code, e.g. LV
     * @throws Exception when a list can neither be downloaded nor read from the cache
     */
    public synchronized void update(String territory) throws Exception {
        String key = territory.toUpperCase();
        File cacheDir = getCacheDir();
        boolean lotlRefresh = Boolean.parseBoolean(GalroliaConfiguration.getProperty(ConfigManager.KEY_TSL_CACHE_LOTL_REFRESH, "true"));
        String lotlUrl = GalroliaConfiguration.getRequiredProperty(ConfigManager.KEY_TSL_LOTL_URL);
        File lotlFile = new File(cacheDir, LOTL_FILE);
        TrustedList lotl = load(lotlUrl, lotlFile, lotlRefresh || !lotlFile.isFile(), null);
        String location = lotl.getPointer(key);
        if (location == null) {
            LOG.debug("update: the LOTL has no trusted list for " + key);
            results.remove(key);
            return;
        }
        TrustedList trustedList = load(location, new File(cacheDir, key + ".xml"), true, lotl);
        results.put(key, new TrustedListResult(trustedList));
    }

    /**
     * @param territory the territory code, e.g. LV
     * @param lotl      the LOTL the list must have been reached through; null for any
     * @return the territory's list as of the last {@link #update(String)}, or null when there is none
     */
    public synchronized TrustedListResult getTrustedListResult(String territory, LotlId lotl) {
        TrustedListResult result = results.get(territory.toUpperCase());
        if (result != null && lotl != null && lotl != result.getTrustedList().getLotlId()) {
            return null;
        }
        return result;
    }

    /**
     * Reads a list from its cache file, downloading it first when the file is stale and download is
     * true. A LOTL is read when lotl is null, else a trusted list reached through that LOTL. The file
     * is parsed again only when it has changed since it was last read.
     */
    private TrustedList load(String url, File file, boolean download, TrustedList lotl) throws Exception {
        if (download && !isFresh(file)) {
            try {
                TrustedList list = download(url, file, lotl);
                remember(file, list);
                return list;
            } catch (Exception exc) {
                if (!file.isFile()) {
                    throw exc;
                }
                LOG.warn("load: " + url + ": " + exc.getMessage() + "; using the cached copy " + file);
            }
        }
        TrustedList list = lists.get(file);
        // A trusted list is read again too when its LOTL was, so that it points to the LOTL in use.
        if (list == null || listsModified.get(file) != file.lastModified() || (lotl != null && list.getLotl() != lotl)) {
            LOG.debug("load: reading " + file);
            list = parse(file, lotl);
            remember(file, list);
        }
        return list;
    }

    private static TrustedList parse(File file, TrustedList lotl) throws Exception {
        Document document = XmlDocument.parseDocument(file);
        return (lotl == null) ? TrustedList.parseLotl(document) : TrustedList.parse(document, lotl);
    }

    private void remember(File file, TrustedList list) {
        lists.put(file, list);
        listsModified.put(file, file.lastModified());
    }

    private static boolean isFresh(File file) {
        long minutes = Long.parseLong(GalroliaConfiguration.getProperty(ConfigManager.KEY_TSL_CACHE_INTERVAL, "0").trim());
        return file.isFile() && System.currentTimeMillis() - file.lastModified() < minutes * 60000L;
    }

    /**
     * GETs the list into a temporary file beside the cache file, reads it and only then puts it in
     * the cache file's place, so a failed download or a file that is not a trusted list leaves the
     * cached copy as it was.
     */
    private static TrustedList download(String url, File file, TrustedList lotl) throws Exception {
        LOG.debug("download: " + url);
        Proxy proxy = getProxy();
        URLConnection connection = (proxy != null) ? new URL(url).openConnection(proxy) : new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        if (connection instanceof HttpURLConnection) {
            int responseCode = ((HttpURLConnection) connection).getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + responseCode + ": " + url);
            }
        }
        File temp = File.createTempFile(file.getName(), ".tmp", file.getParentFile());
        try {
            try (InputStream in = connection.getInputStream()) {
                Files.copy(in, temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            TrustedList list = parse(temp, lotl);
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return list;
        } finally {
            Files.deleteIfExists(temp.toPath());
        }
    }

    /**
     * @return the proxy of {@code tsl.proxy.url}, or null (the JVM's proxy settings apply) when unset
     */
    private static Proxy getProxy() {
        String proxyUrl = GalroliaConfiguration.getProperty(ConfigManager.KEY_TSL_PROXY_URL, null);
        if (proxyUrl == null || proxyUrl.trim().isEmpty()) {
            return null;
        }
        URI uri = URI.create(proxyUrl.trim());
        return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(uri.getHost(), uri.getPort() != -1 ? uri.getPort() : 80));
    }

    private static File getCacheDir() throws IOException {
        File dir = new File(GalroliaConfiguration.getRequiredProperty(ConfigManager.KEY_TSL_CACHE_DIR));
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Could not create the trusted list cache directory: " + dir);
        }
        return dir;
    }
}
