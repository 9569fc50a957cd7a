/*
 * Collects trusted X.509 certificates into one map keyed by SHA-1 thumbprint and answers chain,
 * issuer, anchor and trust questions from it. The map is filled from an optional caller key store,
 * then a process-wide default store loaded once from configuration, optionally the JRE's CA list,
 * and, when trusted lists are enabled, per-country trusted-list entries fetched lazily as
 * certificates from each country are examined. findIssuerCertificate is the core step: it matches
 * issuers by signature verification, caches hits by authority key identifier and falls back to
 * CertificateIssuerFinder; resolveCertificatePath, findTrustAnchor and the root lookups repeat it
 * up the chain. Map access is guarded by locking the map itself, while static state uses the class
 * lock.
 */
package lv.pasts.eme.cert;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

import lv.galrolia.conf.ConfigManager;
import lv.galrolia.conf.GalroliaConfiguration;
import lv.galrolia.org.bouncycastle.v170.asn1.ASN1InputStream;
import lv.galrolia.org.bouncycastle.v170.asn1.x509.SubjectPublicKeyInfo;
import lv.galrolia.tsl.TrustedListManager;
import lv.galrolia.tsl.TrustedListResult;
import lv.galrolia.util.Stream;
import lv.galrolia.util.SystemUtilities;
import lv.pasts.eme.security.KeyStoreManager;
import lv.pasts.eme.util.DigestGenerator;
import lv.pasts.eme.util.StringUtilities;
import lv.pasts.eme.util.X509CertificateInfo;
import lv.pasts.eme.util.X509ExtensionInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * X509 certificate trust store by file (JKS)
 * or dynamic trust store by runtime provided certificates
 * TSL trusted certificates.
 */
public final class TrustStore {
    
    private static final Logger log = LogManager.getLogger(TrustStore.class);

    /**
     * Appended to a store's configuration key to find its password property; keys ending with it
     * are skipped when scanning for extra stores.
     */
    private static final String PASSWORD_SUFFIX = ".password";
    
    /**
     * Chosen for .pfx and .p12 names and for the .jks-to-.pfx fallback, and it triggers the fixed
     * default password when none is configured.
     */
    private static final String PKCS12_TYPE = "pkcs12";
    
    /**
     * Shared by every instance and loaded once under the class lock; stays null after a failed
     * load, so the next construction retries.
     */
    private static KeyStore defaultKeyStore = null;

    /**
     * Keyed by hex SHA-1 thumbprint; a second certificate with the same thumbprint merges its
     * services into the first entry instead of replacing it.
     */
    private final Map<String, TrustedCertificate> certificates;
    
    /**
     * Fixed at construction; when false, no territory is ever loaded and the trusted-list early
     * stops in chain walking never apply.
     */
    private final boolean trustedListEnabled;
    
    // keep list of requested territories
    private Set<String> loadedTerritories = null;
    
    // keep list of authority key identifiers -> ca certificates
    private Map<String, X509Certificate> caCache = new HashMap();
    
    /**
     * Filled from configuration on first use and kept for the JVM lifetime.
     */
    private static Set<String> accreditedRootThumbprints = null;

    /**
     * The caller's store is added before the default store, so when both hold the same
     * certificate, the caller's entry object is the one kept.
     */
    private TrustStore(KeyStore keyStore, 
            boolean useTrustedList) throws KeyStoreException {
        this.certificates = new HashMap<String, TrustedCertificate>();
        this.trustedListEnabled = useTrustedList;
        if (keyStore != null) {
            addKeyStoreCertificates(keyStore);
        }
        // The default store is merged even when no store is given, so a failure loading it makes
        // every getInstance call fail.
        addKeyStoreCertificates(TrustStore.getDefaultTrustStore());
    }
    
    private void addKeyStoreCertificates(KeyStore keyStore) throws KeyStoreException {
        try {
            // One digest is reused across entries; digest() resets it after each call, so each
            // thumbprint covers only its own certificate.
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            Enumeration<String> en = keyStore.aliases();
            while (en.hasMoreElements()) {
                String alias = en.nextElement();
                // Every entry is cast to X509Certificate; a non-X.509 entry or any encoding error
                // ends in the KeyStoreException below.
                X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
                String thumbprintSHA1 = StringUtilities.hex(md.digest(cert.getEncoded()));
                addCertificate(new TrustedCertificate(cert, thumbprintSHA1));
            }
        } catch (Exception e) {
            // The original exception is logged here because only its message is carried into the
            // rethrown KeyStoreException.
            log.warn(e.getMessage(), e);
            throw new KeyStoreException(e.getMessage());
        }
    }
    
    /**
     * Adds the certificate authorities trusted by the JRE.
     * 
     * @throws KeyStoreException 
     */
    public void addJreCaCerts() throws KeyStoreException {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            TrustManagerFactory factory = TrustManagerFactory.getInstance("PKIX");
            // Initialising with a null KeyStore makes the factory use the JRE's default trusted
            // certificates.
            factory.init((KeyStore) null);
            for (TrustManager trustManager : factory.getTrustManagers()) {
                // Only X509TrustManager instances contribute, through their accepted issuers.
                if (trustManager instanceof X509TrustManager) {
                    X509TrustManager cacerts = (X509TrustManager) trustManager;
                    for (X509Certificate cert : cacerts.getAcceptedIssuers()) {
                        String thumbprintSHA1 = StringUtilities.hex(md.digest(cert.getEncoded()));
                        addCertificate(new TrustedCertificate(cert, thumbprintSHA1));
                    }
                }
            }
        } catch (Exception e) {
            log.warn(e.getMessage(), e);
            throw new KeyStoreException(e.getMessage());
        }
    }
    
    /**
     * Try to resolve trusted country and load requested trusted certificates.
     * 
     * @param cert 
     */
     private void loadIssuerAndSubjectTerritories(X509Certificate cert) {
         // The issuer country is loaded first, then the subject country when its raw value
         // differs; e.g. issuer "lv" and subject "LV" both become "LV", and the second call is
         // skipped by the loaded-territory set.
         if (this.trustedListEnabled) {
            String issuerTerritory = X509CertificateInfo.getDistinguishedName(cert.getIssuerX500Principal(), "C");
            if (issuerTerritory != null) {
                addTrustedCertificates(issuerTerritory.toUpperCase());
            } else {
                log.warn("loadTrustedCertificates: could not resolve issuer territory: "+X509CertificateInfo.describeCert(cert));
            }
            String subjectTerritory = X509CertificateInfo.getDistinguishedName(cert.getSubjectX500Principal(), "C");
            if (subjectTerritory != null) {
                // The comparison runs before upper-casing, so values differing only in case both
                // reach addTrustedCertificates, which then loads the territory only once.
                if (!subjectTerritory.equals(issuerTerritory)) {
                    addTrustedCertificates(subjectTerritory.toUpperCase());
                }
            } else {
                log.warn("loadTrustedCertificates: could not resolve subject territory: "+X509CertificateInfo.describeCert(cert));
            }
         }
     }
    
    /**
     * Load requested country trusted certificates from TSL secure cache manager.
     * 
     * @param territories 
     */
    public synchronized void addTrustedCertificates(String...territories) {
        // Each territory is fetched at most once per instance; the method lock keeps two threads
        // from loading the same territory together.
        if (this.trustedListEnabled) {
            try {
                if (this.loadedTerritories == null) {
                    this.loadedTerritories = new HashSet<String>();
                }
                TrustedListManager manager = TrustedListManager.getInstance();
                for (String territory : territories) {
                    if (!this.loadedTerritories.contains(territory)) {
                        log.debug("addTrustedCertificates: "+territory);
                        // The manager is updated before the result is read, so the list used is
                        // the refreshed one.
                        manager.update(territory);
                        TrustedListResult trustedListResult = manager.getTrustedListResult(territory, null);
                        // A missing result or list still marks the territory loaded below, so it
                        // is not fetched again.
                        if (trustedListResult != null 
                                && trustedListResult.getTrustedList() != null) {
                            List<TrustedCertificate> trustedCertificates = trustedListResult.getTrustedList().getTrustedCertificates();
                            log.debug("addTrustedCertificates: "+territory+", size: "+trustedCertificates.size());
                            for (TrustedCertificate trustedCertificate : trustedCertificates) {
                                addCertificate(trustedCertificate);
                            }
                        }
                        // Reached only after a successful fetch; an exception skips this and the
                        // remaining territories, which are then retried on a later call.
                        this.loadedTerritories.add(territory);
                    }
                }
            } catch (Exception e) {
                // Failures are logged and swallowed, so lookups continue with whatever
                // certificates are already loaded.
                log.warn(e.getMessage(), e);
            }
        }
    }

    /**
     * Duplicates, such as a certificate in both the key store and a trusted list, keep one entry
     * whose services are the union of both.
     */
    private void addCertificate(TrustedCertificate trustedCertificate) {
        synchronized (this.certificates) {
            String key = trustedCertificate.getThumbprintSHA1();
            TrustedCertificate existing = this.certificates.get(key);
            if (existing != null) {
                existing.addServices(trustedCertificate.getServices());
            } else {
                this.certificates.put(key, trustedCertificate);
            }
        }
    }
    
    /**
     * @return new trust store without TSL lists
     * @throws KeyStoreException if call of method fails.
     */
    public static TrustStore getInstance() throws KeyStoreException {
        // Builds a fresh instance holding only the default store, with trusted lists off; every
        // deprecated static method goes through this.
        return getInstance(false);
    }

    public static TrustStore getInstance(
            boolean useTrustedList) throws KeyStoreException {
        return new TrustStore(null, useTrustedList);
    }

    public static TrustStore getInstance(KeyStore keyStore) throws KeyStoreException {
        return getInstance(keyStore, false);
    }

    public static TrustStore getInstance(KeyStore keyStore,
            boolean useTrustedList) throws KeyStoreException {
        return new TrustStore(keyStore, useTrustedList);
    }

    public boolean useTrustedList() {
        return this.trustedListEnabled;
    }

    /**
     * The map is copied under its lock, then a new in-memory JKS is built with aliases "0", "1", …
     * in the map's iteration order.
     */
    public KeyStore getKeyStore() throws KeyStoreException {
        List<X509Certificate> list = new ArrayList();
        synchronized (this.certificates) {
            for (TrustedCertificate trustedCertificate : this.certificates.values()) {
                list.add(trustedCertificate.getCertificate());
            }
        }
        return loadStore(list);
    }
    
    @Deprecated
    public static X509Certificate findTrustedCert(String subject, BigInteger serial) throws KeyStoreException {
        return getInstance().findTrustedCertificate(subject, serial);
    }
    
    @Deprecated
    public static X509Certificate findTrustedCert(String subject, String subjectKeyIdentifier) throws KeyStoreException {
        return getInstance().findTrustedCertificate(subject, subjectKeyIdentifier);
    }
    
    public X509Certificate findTrustedCertificate(String subject, String subjectKeyIdentifier) throws KeyStoreException {
        try {
            // A malformed subject string makes X500Principal throw IllegalArgumentException, which
            // is not caught here.
            X500Principal subjectPrincipal = new X500Principal(subject);
            byte[] nameHash = DigestGenerator.digestSHA1(subjectPrincipal.getEncoded());
            // The identifier is matched in findCertificateByHash either against the SHA-1 of the
            // key bits or against the subject key identifier extension, so both forms of key
            // identifier are accepted.
            byte[] keyHash = StringUtilities.hexToBytes(subjectKeyIdentifier);
            return findCertificateByHash(nameHash, keyHash, "SHA-1", true);
        } catch (KeyStoreException e) {
            throw e;
        } catch (NoSuchAlgorithmException e) {
            log.warn(e.getMessage(), e);
            throw new KeyStoreException(e.getMessage(), e);
        }
    }
    
    @Deprecated
    public static X509Certificate findCertCA(X509Certificate cert) throws KeyStoreException {
        return getInstance().findCertificateCA(cert);
    }
    
    public X509Certificate findCertificateCA(X509Certificate cert) throws KeyStoreException {
        // Uses the authority-key-identifier cache, so repeated lookups for certificates from the
        // same issuer skip the search.
        return findIssuerCertificate(cert, true);
    }

    @Deprecated
    public static X509Certificate findCertRootCA(X509Certificate cert) throws KeyStoreException {
        return getInstance().findCertificateRootCA(cert);
    }
    
    public X509Certificate findCertificateRootCA(X509Certificate cert) throws KeyStoreException {
        // With an anchor requested, the trusted-list early stop is bypassed and the self-signed
        // root is appended, so the last element is the root.
        boolean addTrustAnchor = true;
        List<X509Certificate> list = resolveCertificatePath(cert, addTrustAnchor, true);
        // For a chain leaf L ← intermediate I ← root R the list is [L, I, R] and R is returned; a
        // missing issuer throws before this line.
        return list.get(list.size() - 1);
    }
    
    @Deprecated
    public static CertPath generateCertPath(X509Certificate cert) throws KeyStoreException, CertificateException {
        return getInstance().generateCertificatePath(cert, false);
    }
    
    @Deprecated
    public static CertPath generateCertPath(X509Certificate cert, 
            boolean addTrustAnchor) throws KeyStoreException, CertificateException {
        // Unlike the one-argument form, this builds the path with the issuer cache on.
        return getInstance().generateCertificatePath(cert, addTrustAnchor, true);
    }

    public CertPath generateCertificatePath(X509Certificate cert, 
            boolean addTrustAnchor) throws KeyStoreException, CertificateException {
        return generateCertificatePath(cert, addTrustAnchor, true);
    }

    public CertPath generateCertificatePath(X509Certificate cert, 
            boolean addTrustAnchor, boolean useCache) throws KeyStoreException, CertificateException {
        // The list runs from the given certificate upward, which is the order CertificateFactory
        // expects for a cert path.
        List<X509Certificate> list = resolveCertificatePath(cert, addTrustAnchor, useCache);
        log.debug("generateCertificatePath: size: "+list.size());
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        return factory.generateCertPath(list);
    }
    
    public static Set<TrustAnchor> findTrustAnchors(X509Certificate cert) throws KeyStoreException {
        // Uses a fresh instance without trusted lists, so only the default store decides the
        // anchor.
        return Collections.singleton(getInstance().findTrustAnchor(Collections.singletonList(cert)));
    }
    
    public Set<TrustAnchor> findTrustAnchors(CertPath certPath) throws KeyStoreException {
        List<X509Certificate> list = new ArrayList();
        for (Certificate cert : certPath.getCertificates()) {
            // Every element is cast, so a non-X.509 path fails with ClassCastException.
            list.add((X509Certificate) cert);
        }
        return Collections.singleton(findTrustAnchor(list));
    }
    
    /**
     * First searches the given list for the issuer chain of its first element; only if no
     * self-signed root is reached there does it walk issuers through the store.
     */
    public TrustAnchor findTrustAnchor(List<X509Certificate> certPath) throws KeyStoreException {
        // check for existing root certificate
        X509Certificate topCert = certPath.get(0);
        for (int i=0; i<certPath.size(); i++) {
            if (isCertIssuedByCA(topCert, certPath.get(i))) {
                topCert = certPath.get(i);
                // A self-signed root inside the given list must itself be trusted; otherwise the
                // anchor is refused rather than searched for elsewhere.
                if (isRootCert(topCert)) {
                    if (isTrustedCertificate(topCert)) {
                        return new TrustAnchor(topCert, null);
                    } else {
                        throw new KeyStoreException("RCA certificate is not trusted: "+X509CertificateInfo.describeCert(topCert));
                    }
                } else {
                    // Resetting restarts the scan for the new topCert's issuer; after the loop
                    // increment the next pass begins at index 1.
                    i = 0;
                }
            }
        }
        // else find root by issuer certificates
        log.debug("findTrustAnchor: topCert: "+topCert.getSubjectX500Principal());
        // From the highest certificate found in the list, issuers are fetched until a self-signed
        // root or, with trusted lists on, a certificate carrying trusted-list services.
        X509Certificate certCA = findIssuerCertificate(topCert, true);
        while (certCA != null && !isRootCert(certCA)) {
            if (this.trustedListEnabled) {
                // Looking the certificate up also loads its issuer and subject territories, so
                // trusted-list entries for its country are present before the check.
                TrustedCertificate trustedCertificate = getTrustedCertificate(certCA);
                if (trustedCertificate != null) {
                    if (trustedCertificate.hasTrustedListServices()) {
                        // check for tsl certificate
                        log.debug("findTrustAnchor: found TSL certificate, return");
                        break;
                    }
                }
            }
            certCA = findIssuerCertificate(certCA, true);
        }
        // findIssuerCertificate throws rather than returning null, so certCA is set whenever this
        // is reached.
        log.debug("findTrustAnchor: found: "+certCA.getSubjectX500Principal());
        // subjectDN, caPublicKey, nameCertConstraints
        return new TrustAnchor(certCA, null);
    }
    
    /**
     * @param cert not null
     * @return resolved list of certificates (from entered one to root ca)
     * @throws KeyStoreException if call of method fails.
     */
    private List<X509Certificate> resolveCertificatePath(X509Certificate cert, 
            boolean addTrustAnchor, boolean useCache) throws KeyStoreException {
        // The chain must start from a real certificate; a null start is rejected before any
        // lookup.
        if (cert == null) {
            throw new NullPointerException("certificate must be provided");
        }

        // create list from top to down certificates
        List<X509Certificate> list = new ArrayList();
        
        while (cert != null) {
            list.add(cert);

            // Throws when no issuer is found, so an incomplete chain ends in an exception, not a
            // partial list.
            X509Certificate certCA = findIssuerCertificate(cert, useCache);
            // exit on first service type = CA/TSL or add root certificate
            if (this.trustedListEnabled && !addTrustAnchor) {
                TrustedCertificate trustedCertificate = getTrustedCertificate(certCA);
                if (trustedCertificate != null) {
                    if (trustedCertificate.hasTrustedListServices()) {
                        // check for tsl certificate
                        log.debug("resolveCertPath: found TSL certificate, return");
                        break;
                    }
                }
            }
            // A self-signed issuer ends the walk; for L ← I ← R without an anchor the result is
            // [L, I], with one it is [L, I, R].
            if (isRootCert(certCA)) {
                if (addTrustAnchor) {
                    list.add(certCA);
                }
                log.debug("resolveCertPath: found ROOT CA certificate, return");
                break;
            }
            cert = certCA;
        }

        return list;
    }
    
    public static boolean isCertIssuedByCA(X509Certificate cert, X509Certificate ca) {
        // A name match alone is not enough; the signature must also verify with the candidate's
        // public key.
        if (cert.getIssuerX500Principal().equals(ca.getSubjectX500Principal())) {
            try {
                // Any verification failure, including an unsupported algorithm, counts as not
                // issued and is only logged at debug level.
                cert.verify(ca.getPublicKey());
                return true;
            } catch (Exception e) {
                // ignore exception
                // required to understand what is issue
                String certInfo = X509CertificateInfo.describeCert(cert);
                String caCertInfo = X509CertificateInfo.describeCert(ca);
                log.debug("isCertIssuedByCA: unable to verify certificate ["+certInfo+"] with CA certificate ["+caCertInfo+"]");
            }
        }
        return false;
    }
    
    public static boolean isRootCert(X509Certificate cert) {
        // Root means self-signed: the issuer name equals the subject name and the signature
        // verifies with the certificate's own key.
        if (isCertIssuedByCA(cert, cert)) {
            return true;
        }
        return false;
    }
    
    @Deprecated
    public static boolean isTrustedCert(X509Certificate cert) throws KeyStoreException {
        return getInstance().isTrustedCertificate(cert);
    }

    public boolean isTrustedCertificate(X509Certificate cert) throws KeyStoreException {
        log.debug("isTrustedCert: "+X509CertificateInfo.describeCert(cert));
        // Trust is membership of the thumbprint map, checked after the certificate's territories
        // have been loaded.
        return getTrustedCertificate(cert) != null;
    }

    public TrustedCertificate getTrustedCertificate(X509Certificate cert) {
        if (cert == null) {
            return null;
        }
        // check if certificate is loaded to trusted certificates
        // by checking SHA1 thumbprint
        loadIssuerAndSubjectTerritories(cert);
        String thumbprintSHA1 = X509CertificateInfo.getThumbprintSHA1(cert);
        TrustedCertificate certificate;
        synchronized (this.certificates) {
            // The read is taken under the map lock because territory loading on other threads may
            // be inserting entries.
            certificate = this.certificates.get(thumbprintSHA1);
        }
        return certificate;
    }
    
    @Deprecated
    public static boolean isTrustedRootCert(X509Certificate cert) throws KeyStoreException {
        return getInstance().isTrustedRootCertificate(cert);
    }

    public boolean isTrustedRootCertificate(X509Certificate cert) throws KeyStoreException {
        // Both conditions must hold: a trusted intermediate is not a trusted root, and an
        // untrusted self-signed certificate is rejected.
        if (isTrustedCertificate(cert)) {
            if (isRootCert(cert)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * The thumbprint set is read from GalroliaConfiguration on the first call and kept for the JVM lifetime.
     * Static synchronization guards that lazy read.
     */
    public static synchronized boolean isAccreditedRoot(X509Certificate cert) throws KeyStoreException {
        if (accreditedRootThumbprints == null) {
            accreditedRootThumbprints = GalroliaConfiguration.getAccreditedRoots();
            log.debug("isAccreditedRoot: list: " + accreditedRootThumbprints);
        }
        // Membership is tested with the thumbprint as formatted by X509CertificateInfo, matching
        // the form of the configured set.
        String sha1 = X509CertificateInfo.getThumbprintSHA1(cert);
        log.debug("isAccreditedRoot: check: " + sha1);
        return accreditedRootThumbprints.contains(sha1);
    }

    X509Certificate findCertificateByHash(byte[] nameHash, byte[] keyHash, 
            String hashAlg, boolean skiExtension) 
            throws KeyStoreException {
        try {
            // The same digest instance hashes both subject names and key bits, so nameHash and
            // keyHash must use the algorithm named here.
            MessageDigest messageDigest = MessageDigest.getInstance(hashAlg);
            synchronized (this.certificates) {
                for (TrustedCertificate trustedCertificate : this.certificates.values()) {
                    X509Certificate trustedCert  = trustedCertificate.getCertificate();
                    X500Principal principal = trustedCert.getSubjectX500Principal();
                    // Names are compared as hashes of the DER-encoded subject, so the caller must
                    // hash the same encoding.
                    byte[] certNameHash = messageDigest.digest(principal.getEncoded());
                    if (Arrays.equals(nameHash, certNameHash)) {
                        byte[] certKey = trustedCert.getPublicKey().getEncoded();
                        // With no key hash, the first certificate whose subject name hash matches
                        // is returned, in map iteration order.
                        if (keyHash == null) {
                            return trustedCert;
                        }
                        ASN1InputStream asn1 = new ASN1InputStream(certKey);
                        SubjectPublicKeyInfo publicKeyInfo = SubjectPublicKeyInfo.getInstance(asn1.readObject());
                        // Hashes only the public key bit string from SubjectPublicKeyInfo, not the
                        // whole encoded structure.
                        byte[] certKeyHash = messageDigest.digest(publicKeyInfo.getPublicKeyData().getBytes());
                        asn1.close();
                        if (Arrays.equals(keyHash, certKeyHash)) {
                            return trustedCert;
                        }
                        // When the key bits do not match, the subject key identifier extension is
                        // tried as a second form of the same identifier.
                        if (skiExtension) {
                            byte[] certKeyIdentifier = X509ExtensionInfo.getSubjectKeyIdentifier(trustedCert);
                            if (Arrays.equals(keyHash, certKeyIdentifier)) {
                                return trustedCert;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.warn(e.getMessage(), e);
            throw new KeyStoreException(e.getMessage());
        }
        // Reached only when no entry matched; errors inside the search were already wrapped above.
        throw new KeyStoreException("unable to find valid trusted certificate: nameHash: "
                + StringUtilities.hex(nameHash));
    }
    
    public X509Certificate findTrustedCertificate(String subject, BigInteger serial) throws KeyStoreException {
        X500Principal subjectPrincipal = new X500Principal(subject);
        log.debug("findTrustedCert: "+subjectPrincipal.getName("RFC2253"));
        synchronized (this.certificates) {
            for (TrustedCertificate trustedCertificate : this.certificates.values()) {
                X509Certificate trustedCert  = trustedCertificate.getCertificate();
                // X500Principal equality compares the names in canonical form, so differences in
                // case or spacing of the subject do not prevent a match.
                if (trustedCert.getSubjectX500Principal().equals(subjectPrincipal)) {
                    // A null serial never equals a certificate serial, so it always ends in the
                    // exception below, with "null" in its message.
                    if (trustedCert.getSerialNumber().equals(serial)) {
                        return trustedCert;
                    }
                }
            }
        }
        String sn = (serial == null) ? null :StringUtilities.hex(serial);
        throw new KeyStoreException("unable to find valid trusted certificate: "
                + subjectPrincipal + ", serial: " + sn);
    }
    
    private X509Certificate findIssuerCertificate(X509Certificate cert, boolean useCache) throws KeyStoreException {
        log.debug("findCertCA: cer: "+X509CertificateInfo.describeCert(cert));
        String authorityKeyIdentifier = null;
        // The cache is keyed by the certificate's authority key identifier in hex; without it, or
        // if it cannot be read, nothing is cached or looked up.
        if (useCache) {
            try {
                byte[] aki = X509ExtensionInfo.getAuthorityKeyIdentifier(cert);
                authorityKeyIdentifier = (aki == null) ? null : StringUtilities.hex(aki);
            } catch (Exception ex) {
                // ignore exception
            }
        }
        if (authorityKeyIdentifier != null) {
            synchronized (this.caCache) {
                // A cache hit returns before territory loading, so repeated issuer lookups cost no
                // further trusted-list fetches.
                if (this.caCache.containsKey(authorityKeyIdentifier)) {
                    return this.caCache.get(authorityKeyIdentifier);
                }
            }
        }
        // Territories are loaded before scanning so issuers from the certificate's country's
        // trusted list can be matched.
        loadIssuerAndSubjectTerritories(cert);
        
        // list of available ca certificates
        // link by name to issuer
        X509Certificate certCA = null;
        synchronized (this.certificates) {
            for (TrustedCertificate trustedCertificate : this.certificates.values()) {
                X509Certificate trustedCert  = trustedCertificate.getCertificate();
                // The first trusted certificate whose signature verifies is taken; with several
                // valid issuers, map iteration order decides which.
                if (isCertIssuedByCA(cert, trustedCert)) {
                    certCA = trustedCert;
                    break;
                }
            }
        }
        // Only when no stored certificate verifies is the external finder asked, and its result is
        // used without a trust check here.
        if (certCA == null) {
            // combined lookup and issuer finder
            certCA = CertificateIssuerFinder.findIssuer(cert);
        }
        if (certCA != null) {
            // Only non-null results are stored, so a cached value is never null and later misses
            // are searched again.
            if (authorityKeyIdentifier != null) {
                synchronized (this.caCache) {
                    this.caCache.put(authorityKeyIdentifier, certCA);
                }
            }
            log.debug("findCertCA: res: "+X509CertificateInfo.describeCert(certCA));
            return certCA;
        }
        String issuerPrincipal = cert.getIssuerX500Principal().toString();
        throw new KeyStoreException("unable to find valid trusted CA certificate: " + issuerPrincipal);
    }
    
    @Deprecated
    public static KeyStore getTrustStore() throws KeyStoreException {
        return getInstance().getKeyStore();
    }
    
    /**
     * Lazily loads the shared default trust store.
     */
    private static KeyStore getDefaultTrustStore() throws KeyStoreException {
        // Uses the class lock, shared with isAccreditedRoot, so the store is loaded at most once
        // even under concurrent construction.
        synchronized (TrustStore.class) {
            if (defaultKeyStore == null) {
                defaultKeyStore = loadDefaultTrustStore();
            }
            return defaultKeyStore;
        }
    }

    private static KeyStore loadDefaultTrustStore() throws KeyStoreException {
        GalroliaConfiguration.init();    
        try {
            String defaultKey = ConfigManager.KEY_CERT_TRUSTSTORE_JKS;
            String resource = GalroliaConfiguration.getRequiredProperty(defaultKey);
            KeyStore trustStore = null;
            // The value "windows" selects the operating-system store, and extended keys are then
            // ignored.
            if ("windows".equalsIgnoreCase(resource)) {
                trustStore = KeyStoreManager.loadWindowsTrustStore();
            } else {
                trustStore = loadStoreByConfigKey(defaultKey);
                // load by extended configuration
                // and merge to same key store
                for (String key : GalroliaConfiguration.getPropertyNames()) {
                    // Every extra key under the main key is merged, e.g. key K plus K.extra, whose
                    // password comes from K.extra.password.
                    if (key.startsWith(defaultKey + ".") && !key.endsWith(PASSWORD_SUFFIX)) {
                        KeyStore extendedStore = loadStoreByConfigKey(key);
                        Enumeration<String> aliases = extendedStore.aliases();
                        while (aliases.hasMoreElements()) {
                            String alias = aliases.nextElement();
                            // Entries are copied into the main store in memory only; an alias
                            // already present is overwritten by the extra store's certificate.
                            trustStore.setCertificateEntry(alias, extendedStore.getCertificate(alias));
                        }
                    }
                }
            }
            if (log.isDebugEnabled()) {
                log.debug("loadTrustStore: "+describeKeyStore(trustStore));
            }
            return trustStore;
        } catch (KeyStoreException e) {
            // rethrow
            throw e;
        } catch (Throwable e) {
            log.warn(e.getMessage(), e);
            throw new KeyStoreException(e.getMessage(), e);
        }
    }

    private static KeyStore loadStoreByConfigKey(String key) throws Exception {
        log.debug("loadStoreByConfigKey: "+key);
        String resource = GalroliaConfiguration.getRequiredProperty(key);
        // The password is optional; without it loadStore either loads with null or, for PKCS12,
        // uses its fixed default.
        String password = GalroliaConfiguration.getProperty(key + PASSWORD_SUFFIX, null);
        return loadStore(resource, null, (password != null) ? password.toCharArray() : null);
    }

    public static KeyStore loadStore(String resource, String type, char[] password) throws Exception {
        InputStream resourceStream = null;
        String resourceLower = resource.toLowerCase();
        try {
            if (type == null) {
                // Type is inferred from the name only when not given: .pfx or .p12 means PKCS12,
                // anything else JKS.
                type = (resourceLower.endsWith(".pfx") || resourceLower.endsWith(".p12")) 
                        ? PKCS12_TYPE : "jks";
            }
            resourceStream = openResourceStream(resource);
            // A missing .jks resource is retried with the same base name and .pfx, e.g.
            // certs/trust.jks becomes certs/trust.pfx, and the type is forced to PKCS12 even if
            // one was given.
            if (resourceStream == null && resourceLower.endsWith(".jks")) {
                String pfxResource = resource.substring(0, resource.length() - 4) + ".pfx";
                resourceStream = openResourceStream(pfxResource);
                type = PKCS12_TYPE;
            }
            if (resourceStream == null) {
                throw new KeyStoreException("could not get resource: " + resource);
            }
            KeyStore keyStore = KeyStore.getInstance(type);
            // A PKCS12 store without a configured password is loaded with a fixed default
            // password.
            if (password == null && type.equalsIgnoreCase(PKCS12_TYPE)) {
                // must have password otherwise PKCS12 can not be correctly loaded
                password = "changeit".toCharArray();
            }
            keyStore.load(resourceStream, password);
            log.debug("loadStore: loaded "+keyStore.getType() + ", size: "+keyStore.size());
            return keyStore;
        } finally {
            // The stream is closed on success and on failure.
            Stream.closeCloseable(resourceStream);
        }
    }

    private static InputStream openResourceStream(String resource) throws Exception {
        log.debug("loadStore: resource: " + resource);
        // The classpath is tried first, resolved relative to this class's package unless the name
        // starts with "/"; then a file path.
        InputStream resourceStream = TrustStore.class.getResourceAsStream(resource);
        if (resourceStream == null) {
            // SystemUtilities.getEnvPath turns the name into the file path that is checked; null
            // is returned if no regular file exists there.
            String filepath = SystemUtilities.getEnvPath(resource);
            log.debug("loadStore: filepath: " + filepath);
            File resourceFile = new File(filepath);
            if (resourceFile.isFile()) {
                resourceStream = new FileInputStream(resourceFile);
            }
        }
        return resourceStream;
    }
    
    public static boolean isTestingEnvironment(X509Certificate cert) {
        try {
            // The root is resolved with a fresh instance without trusted lists, so only the
            // default store's chain counts.
            X509Certificate rca = getInstance().findCertificateRootCA(cert);
            byte[] ski = X509ExtensionInfo.getSubjectKeyIdentifier(rca);
            String testingEnvironmentRoot = "478c19fd2b893ecac8b343ae0049ea55de19a5aa";
            // Only a root whose subject key identifier, in hex, equals this fixed value is treated
            // as the testing environment.
            if (!testingEnvironmentRoot.equals(StringUtilities.hex(ski))) {
                return false;
            }
        } catch (Exception e) {
            log.warn(e.getMessage(), e);
            return false;
        }
        return true;
    }
    
    public static KeyStore loadStore(List<X509Certificate> list) throws KeyStoreException {
        try {
            KeyStore trustStore = KeyStore.getInstance("JKS");
            // Loading with null input initialises an empty store; without it setCertificateEntry
            // fails because the store is not initialised.
            trustStore.load(null, null);
            for (int i=0; i<list.size(); i++) {
                // Aliases are list indices, so each certificate gets a distinct alias even when
                // several share a subject.
                trustStore.setCertificateEntry(String.valueOf(i), list.get(i));
            }
            return trustStore;
        } catch (KeyStoreException e) {
            throw e;
        } catch (Exception e) {
            log.warn(e.getMessage(), e);
            throw new KeyStoreException(e.getMessage(), e);
        }
    }
    
    /**
     * Used for debug logging; on any failure it returns the exception message instead of throwing.
     */
    private static String describeKeyStore(KeyStore keyStore) {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("size: "+keyStore.size());
            Enumeration<String> en = keyStore.aliases();
            while (en.hasMoreElements()) {
                String alias = en.nextElement();
                sb.append("\r\n"+alias+": "+X509CertificateInfo.describeCert((X509Certificate) keyStore.getCertificate(alias)));
            }
            return sb.toString();
        } catch (Exception e) {
            log.warn(e.getMessage(), e);
            return e.getMessage();
        }
    }
}
