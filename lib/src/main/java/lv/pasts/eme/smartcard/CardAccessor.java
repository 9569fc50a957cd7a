/*
 * Finds the smart cards in the PC/SC readers and maps each card's ATR to a configured PKCS#11
 * module. It loads that module's tokens and keeps every certificate found in two maps keyed by
 * alias: one holds token certificate handles for key access, the other holds selection entries.
 * getInstance repeats this scan, asking the callback to insert a card, until at least one
 * certificate is found. The selection methods filter entries by key usage and let the callback
 * pick one, and getPrivateKey then logs in to the token with a PIN prompt routed to the callback.
 * getKeyStoreBuilder exposes one alias as a read-only key store with a single entry, whose key is
 * fetched from the card only when it is requested.
 */
package lv.pasts.eme.smartcard;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

import lv.eme.pkcs11.CryptoToken;
import lv.eme.pkcs11.CryptoTokenCallback;
import lv.eme.pkcs11.CryptoTokenCertificate;
import lv.eme.pkcs11.CryptoTokenException;
import lv.eme.pkcs11.CryptoTokenStore;
import lv.galrolia.conf.GalroliaConfiguration;
import lv.pasts.eme.security.CertificateEntry;
import lv.pasts.eme.security.KeyAccessor;
import lv.pasts.eme.util.StringUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keys and certificates of the smart cards in the PC/SC readers. The PKCS#11 module of a card is
 * found by its ATR (card.ATR.pkcs11.module, pkcs11.module.NAME.OSARCH); the aliases are
 * {@link CryptoTokenStore} aliases.
 */
public final class CardAccessor implements KeyAccessor {

    private static final Logger LOG = LogManager.getLogger(CardAccessor.class);

    /** User interaction */
    private final CardAccessorCallback callback;

    /** Token certificates by alias */
    private final Map<String, CryptoTokenCertificate> tokenCertificates = new LinkedHashMap<String, CryptoTokenCertificate>();

    /** Certificate entries by alias */
    private final Map<String, CertificateEntry> entries = new LinkedHashMap<String, CertificateEntry>();

    /**
     * Private, so instances come only from getInstance, which fills the maps.
     */
    private CardAccessor(CardAccessorCallback callback) {
        this.callback = callback;
    }

    /**
     * Reads the certificates of the cards present. While none is found, the callback is asked to
     * insert a card.
     * @param callback User interaction, must not be null
     * @return CardAccessor, or null if no card with certificates was found and the user gave up
     */
    public static CardAccessor getInstance(CardAccessorCallback callback) {
        while (true) {
            // A fresh accessor is made on each pass, so maps from a failed scan are not carried
            // over. The loop ends only when certificates were read or insertCard returns false.
            final CardAccessor accessor = new CardAccessor(callback);
            accessor.readCards();
            if (!accessor.entries.isEmpty()) {
                return accessor;
            }
            LOG.info("getInstance: no card certificates found");
            if (!callback.insertCard()) {
                return null;
            }
        }
    }

    /**
     * Finds the PKCS#11 modules of the cards present and reads the certificates of their tokens
     */
    private void readCards() {
        // module path -> module name
        final Map<String, String> modules = new LinkedHashMap<String, String>();
        try {
            // Only terminals with a card present are listed. If listing fails, the catch below is
            // reached with the module map still empty, and no tokens are loaded.
            for (CardTerminal terminal : TerminalFactory.getDefault().terminals().list(CardTerminals.State.CARD_PRESENT)) {
                try {
                    // Any protocol is accepted. The connection only reads the ATR and is closed
                    // with disconnect(false), which does not reset the card.
                    final Card card = terminal.connect("*");
                    final String atr = StringUtilities.hex(card.getATR().getBytes());
                    card.disconnect(false);
                    final String moduleName = GalroliaConfiguration.getCardPkcs11ModuleName(atr);
                    // An ATR with no configured module, or a module with no configured path, is
                    // skipped. Keying by path means two cards that use the same module produce one
                    // map entry and one load.
                    final String modulePath = moduleName == null ? null : GalroliaConfiguration.getPkcs11ModulePath(moduleName);
                    LOG.debug("readCards: " + terminal.getName() + ": ATR " + atr + ", module " + moduleName + ": " + modulePath);
                    if (modulePath != null) {
                        modules.put(modulePath, moduleName);
                    }
                }
                catch (CardException exc) {
                    // A card that fails to connect is logged, and the remaining terminals are
                    // still read.
                    LOG.warn("readCards: " + terminal.getName() + ": " + exc.getMessage(), exc);
                }
            }
        }
        catch (CardException exc) {
            LOG.warn("readCards: " + exc.getMessage(), exc);
        }
        final CryptoTokenStore store = CryptoTokenStore.getInstance();
        for (Map.Entry<String, String> module : modules.entrySet()) {
            try {
                // A module that fails to load its tokens is logged and skipped. Both maps receive
                // the same aliases. A repeated alias overwrites the earlier value but keeps its
                // first position in iteration order.
                for (CryptoToken token : store.loadTokens(module.getValue(), module.getKey())) {
                    for (CryptoTokenCertificate tokenCert : token.getCertificates()) {
                        final String alias = tokenCert.getAlias();
                        tokenCertificates.put(alias, tokenCert);
                        entries.put(alias, new CertificateEntry(alias, tokenCert.getCertificate(), token.getTokenSerial()));
                    }
                }
            }
            catch (CryptoTokenException exc) {
                LOG.warn("readCards: " + module.getKey() + ": " + exc.getMessage(), exc);
            }
        }
    }

    /**
     * Returns the document signing certificates (key usage nonRepudiation)
     * @return Certificate entries
     * @throws KeyStoreException If the certificates could not be read
     */
    public CertificateEntry[] getDocumentSigningCertificateEntries() throws KeyStoreException {
        return select(true);
    }

    /**
     * @param nonRepudiation True: nonRepudiation certificates; false: digitalSignature ones without
     *            nonRepudiation
     */
    private CertificateEntry[] select(boolean nonRepudiation) {
        final List<CertificateEntry> result = new ArrayList<CertificateEntry>();
        for (CertificateEntry entry : entries.values()) {
            // getKeyUsage returns null when the certificate has no key usage extension, and such
            // certificates appear in neither list.
            final boolean[] keyUsage = entry.getCertificate().getKeyUsage();
            if (keyUsage == null) {
                continue;
            }
            // Index 0 is digitalSignature and index 1 is nonRepudiation. The ternary binds as
            // nonRepudiation ? ku[1] : (ku[0] && !ku[1]). So usage {true, true} lands only in the
            // signing list, {true, false} only in the authentication list, and {false, false} in
            // neither.
            if (nonRepudiation ? keyUsage[1] : keyUsage[0] && !keyUsage[1]) {
                result.add(entry);
            }
        }
        return result.toArray(new CertificateEntry[result.size()]);
    }

    /**
     * @see lv.pasts.eme.security.KeyAccessor#selectDocumentSigningCertificate()
     */
    @Override
    public String selectDocumentSigningCertificate() throws KeyStoreException {
        // The callback receives only nonRepudiation entries, possibly an empty array. A null
        // choice is returned as null.
        final CertificateEntry entry = callback.selectDocumentSigningCertificate(getDocumentSigningCertificateEntries());
        return entry == null ? null : entry.getAlias();
    }

    /**
     * @see lv.pasts.eme.security.KeyAccessor#selectClientAuthenticationCertificate()
     */
    @Override
    public String selectClientAuthenticationCertificate() throws KeyStoreException {
        final CertificateEntry entry = callback.selectClientAuthenticationCertificate(select(false));
        return entry == null ? null : entry.getAlias();
    }

    /**
     * @see lv.pasts.eme.security.KeyAccessor#getCertificate(java.lang.String)
     */
    @Override
    public X509Certificate getCertificate(String alias) throws KeyStoreException {
        // Only aliases read when this instance was created are known; a card inserted later is not
        // seen by it.
        final CertificateEntry entry = entries.get(alias);
        if (entry == null) {
            throw new KeyStoreException("Unknown alias: " + alias);
        }
        return entry.getCertificate();
    }

    /**
     * Logs in to the card (PIN through the callback) and returns the key of the alias
     * @see lv.pasts.eme.security.KeyAccessor#getPrivateKey(java.lang.String)
     */
    @Override
    public PrivateKey getPrivateKey(String alias) throws KeyStoreException {
        final CryptoTokenCertificate tokenCert = tokenCertificates.get(alias);
        if (tokenCert == null) {
            throw new KeyStoreException("Unknown alias: " + alias);
        }
        // The token is looked up again in the shared store rather than taken from the last scan. A
        // null result, meaning the store no longer holds a token for the alias, is reported as
        // card not present.
        final CryptoToken token = CryptoTokenStore.getInstance().getToken(alias);
        if (token == null) {
            throw new KeyStoreException("Card not present: " + alias);
        }
        // Adapts the token's PIN request to the accessor callback, passing on the token serial,
        // the label, the session, the certificate and the retry indicator.
        final CryptoTokenCallback pinCallback = (tokenInfo, sessionId, cert, pinRetry) ->
            callback.getCardPIN(tokenInfo.getTokenSerial(), tokenInfo.getTokenLabel(), sessionId, cert, pinRetry);
        try {
            return token.getPrivateKey(tokenCert, pinCallback);
        }
        catch (CryptoTokenException exc) {
            // The token's message is kept as the message of the KeyStoreException.
            throw new KeyStoreException(exc.getMessage(), exc);
        }
    }

    /**
     * Key store with the one key entry of the alias (certificate chain: the certificate only)
     * @see lv.pasts.eme.security.KeyAccessor#getKeyStoreBuilder(java.lang.String)
     */
    @Override
    public KeyStore.Builder getKeyStoreBuilder(String alias) throws KeyStoreException {
        final X509Certificate cert = getCertificate(alias);
        // KeyStore's constructor is protected, hence the empty anonymous subclass. No provider is
        // given, and the type string is what getType reports.
        final KeyStore keyStore = new KeyStore(new AliasKeyStoreSpi(alias, cert), null, "CardAccessor") {
        };
        try {
            // A KeyStore rejects most operations until load has been called. Loading this SPI does
            // nothing, so the call only marks the store as initialized.
            keyStore.load(null, null);
        }
        catch (IOException | NoSuchAlgorithmException | CertificateException exc) {
            throw new KeyStoreException(exc.getMessage(), exc);
        }
        // The empty password is never checked, because engineGetKey ignores it and fetches the key
        // from the card. PIN entry therefore happens when the key is requested through this store,
        // not when the builder is made.
        return KeyStore.Builder.newInstance(keyStore, new KeyStore.PasswordProtection(new char[0]));
    }

    /**
     * Read-only key store of one alias; the key is taken from the card when asked for
     */
    private final class AliasKeyStoreSpi extends KeyStoreSpi {

        private final String alias;

        private final X509Certificate cert;

        AliasKeyStoreSpi(String alias, X509Certificate cert) {
            this.alias = alias;
            this.cert = cert;
        }

        @Override
        public Key engineGetKey(String name, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
            // Any other name is not in this store and gets null, as for a missing alias.
            if (!alias.equals(name)) {
                return null;
            }
            try {
                return getPrivateKey(alias);
            }
            catch (KeyStoreException exc) {
                // engineGetKey cannot throw KeyStoreException, so the failure is carried in an
                // UnrecoverableKeyException. Its constructor takes only a message, so the cause is
                // attached with initCause.
                final UnrecoverableKeyException uke = new UnrecoverableKeyException(exc.getMessage());
                uke.initCause(exc);
                throw uke;
            }
        }

        @Override
        public Certificate[] engineGetCertificateChain(String name) {
            // The chain holds only the end-entity certificate; no issuers are added.
            return alias.equals(name) ? new Certificate[] {cert} : null;
        }

        @Override
        public Certificate engineGetCertificate(String name) {
            return alias.equals(name) ? cert : null;
        }

        @Override
        public Date engineGetCreationDate(String name) {
            // No creation date is kept for card keys.
            return null;
        }

        @Override
        public void engineSetKeyEntry(String name, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            // Every mutator rejects changes, because the single entry is fixed by the constructor.
            throw new KeyStoreException("Read-only key store");
        }

        @Override
        public void engineSetKeyEntry(String name, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Read-only key store");
        }

        @Override
        public void engineSetCertificateEntry(String name, Certificate certificate) throws KeyStoreException {
            throw new KeyStoreException("Read-only key store");
        }

        @Override
        public void engineDeleteEntry(String name) throws KeyStoreException {
            throw new KeyStoreException("Read-only key store");
        }

        @Override
        public Enumeration<String> engineAliases() {
            // Exactly one alias, matching engineSize.
            return Collections.enumeration(Collections.singletonList(alias));
        }

        @Override
        public boolean engineContainsAlias(String name) {
            return alias.equals(name);
        }

        @Override
        public int engineSize() {
            return 1;
        }

        @Override
        public boolean engineIsKeyEntry(String name) {
            return alias.equals(name);
        }

        @Override
        public boolean engineIsCertificateEntry(String name) {
            // The only entry is a key entry, so no name is a certificate-only entry.
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate certificate) {
            // The reverse lookup matches by certificate equality.
            return cert.equals(certificate) ? alias : null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) throws IOException {
            throw new IOException("Read-only key store");
        }

        /**
         * Nothing is read and the stream and password are ignored, since the alias and certificate
         * are already set; load(null, null) ends here.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }
}
