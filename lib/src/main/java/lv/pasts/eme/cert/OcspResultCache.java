/*
 * Keeps recent OCSP results in one process-wide, size-bounded map keyed by the certificate IDs
 * they answer. putCachedResult stores a result; getCachedResult first purges entries older than
 * five minutes and then looks up the key. Both methods synchronize on the map itself.
 */
package lv.pasts.eme.cert;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lv.galrolia.org.bouncycastle.v170.cert.ocsp.CertificateID;
import lv.pasts.eme.util.StringUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * OCSP result cache.
 */
final class OcspResultCache {
    
    private static final Logger LOG = LogManager.getLogger(OcspResultCache.class);
    
    private static final int MAX_ENTRIES = 1000;

    /**
     * The map keeps insertion order, so when a put pushes the size past 1000 the oldest stored
     * entry is dropped; the 1001st put evicts the first.
     */
    private static final Map<String, CertValidatorResult.OCSPResult> cache = new LinkedHashMap<String, CertValidatorResult.OCSPResult>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CertValidatorResult.OCSPResult> eldest) {
            return size() > MAX_ENTRIES;
        }
    };

    static CertValidatorResult.OCSPResult getCachedResult(List<CertificateID> idList) {
        synchronized (cache) {
            Set<String> expired = new HashSet<>();
            for (String key : cache.keySet()) {
                CertValidatorResult.OCSPResult cached = cache.get(key);
                // Age comes from System.nanoTime, so it does not shift with wall-clock changes.
                // Integer division truncates, so an entry younger than 1 ms has age 0 and is
                // purged by the check below.
                long lifetimeMillis = (System.nanoTime() - cached.createdNanos) / 1_000_000;                
                long ocspResultLifetime = 5 * 60 * 1000; // 5 minutes

                if (lifetimeMillis <= 0 || lifetimeMillis > ocspResultLifetime) {
                    LOG.info("remove cached OCSPResult generated at: " + cached.getResponseDate() + ", lifetime: " + lifetimeMillis);
                    expired.add(key);
                }
            }
            // Removal happens after the scan because removing entries while iterating keySet would
            // throw ConcurrentModificationException.
            for (String key : expired) {
                cache.remove(key);
            }
            return cache.get(buildCacheKey(idList));
        }
    }

    static void putCachedResult(List<CertificateID> idList, CertValidatorResult.OCSPResult result) {
        synchronized (cache) {
            cache.put(buildCacheKey(idList), result);
        }
    }

    /**
     * Concatenates the serial number, issuer key hash and issuer name hash in hex for each ID, so
     * the same IDs in a different order form a different key.
     */
    private static String buildCacheKey(List<CertificateID> idList) {
        String key = "";
        for (CertificateID id : idList) {
            key += StringUtilities.hex(id.getSerialNumber());
            key += StringUtilities.hex(id.getIssuerKeyHash());
            key += StringUtilities.hex(id.getIssuerNameHash());
        }
        return key;
    }

}
