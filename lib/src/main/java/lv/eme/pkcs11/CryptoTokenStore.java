package lv.eme.pkcs11;

import iaik.pkcs.pkcs11.DefaultInitializeArgs;
import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Loads the tokens of PKCS#11 modules and finds them again by ID or by certificate alias
 * ({@link CryptoTokenCertificate#getAlias()}). Each module is loaded and initialized once per
 * process. Creating the store registers the JCA provider that signs with token keys.
 */
public final class CryptoTokenStore {

    private static final Logger LOG = LogManager.getLogger(CryptoTokenStore.class);

    private static CryptoTokenStore instance;

    /** Initialized modules by path */
    private final Map<String, Module> modules = new HashMap<String, Module>();

    /** Token IDs by "path#slotId#serial" */
    private final Map<String, Integer> tokenIds = new HashMap<String, Integer>();

    /** Present tokens by token ID */
    private final Map<Integer, Pkcs11Token> tokens = new HashMap<Integer, Pkcs11Token>();

    private CryptoTokenStore() {
        Pkcs11Provider.register();
    }

    /**
     * Returns the store
     * @return CryptoTokenStore instance
     */
    public static synchronized CryptoTokenStore getInstance() {
        if (instance == null) {
            instance = new CryptoTokenStore();
        }
        return instance;
    }

    /**
     * Loads the module (once) and returns the initialized tokens present in its slots now.
     * Tokens of this module that are gone are forgotten.
     * @param moduleName PKCS#11 module name
     * @param modulePath PKCS#11 module file path
     * @return Present tokens
     * @throws CryptoTokenException If the module or its slots could not be read
     */
    public synchronized List<CryptoToken> loadTokens(String moduleName, String modulePath) throws CryptoTokenException {
        try {
            Module module = modules.get(modulePath);
            if (module == null) {
                LOG.debug("loadTokens: loading " + modulePath);
                module = Module.getInstance(modulePath);
                module.initialize(new DefaultInitializeArgs());
                modules.put(modulePath, module);
            }
            final List<CryptoToken> result = new ArrayList<CryptoToken>();
            final Set<Integer> present = new HashSet<Integer>();
            for (Slot slot : module.getSlotList(true)) {
                final Token token = slot.getToken();
                final TokenInfo info = token.getTokenInfo();
                if (!info.isTokenInitialized()) {
                    LOG.debug("loadTokens: slot " + slot.getSlotID() + ": token not initialized");
                    continue;
                }
                final String serial = info.getSerialNumber().trim();
                final String key = modulePath + "#" + slot.getSlotID() + "#" + serial;
                Integer tokenId = tokenIds.get(key);
                if (tokenId == null) {
                    tokenId = Integer.valueOf(tokenIds.size() + 1);
                    tokenIds.put(key, tokenId);
                }
                final Pkcs11Token pkcs11Token = new Pkcs11Token(token, tokenId.intValue(), moduleName);
                pkcs11Token.setTokenLabel(info.getLabel().trim());
                pkcs11Token.setTokenSerial(serial);
                pkcs11Token.setSlotDescription(slot.getSlotInfo().getSlotDescription().trim());
                LOG.debug("loadTokens: token " + tokenId + ": " + pkcs11Token.getTokenLabel() + " / " + serial);
                tokens.put(tokenId, pkcs11Token);
                present.add(tokenId);
                result.add(pkcs11Token);
            }
            for (Map.Entry<String, Integer> entry : tokenIds.entrySet()) {
                if (entry.getKey().startsWith(modulePath + "#") && !present.contains(entry.getValue())) {
                    tokens.remove(entry.getValue());
                }
            }
            return result;
        }
        catch (Exception exc) {
            LOG.warn(exc.getMessage(), exc);
            throw CryptoTokenException.fromException(exc, 31, null);
        }
    }

    /**
     * Returns the token of a certificate alias
     * @param alias Alias from {@link CryptoTokenCertificate#getAlias()}
     * @return Token, or null if the alias is unknown or its token is gone
     */
    public synchronized CryptoToken getToken(String alias) {
        final int colon = alias == null ? -1 : alias.indexOf(':');
        if (colon <= 0) {
            return null;
        }
        try {
            return tokens.get(Integer.valueOf(alias.substring(0, colon)));
        }
        catch (NumberFormatException exc) {
            return null;
        }
    }

    /**
     * Returns a present token by ID
     * @param tokenId Token ID
     * @return Token
     * @throws CryptoTokenException If the token is not present
     */
    synchronized Pkcs11Token getToken(int tokenId) throws CryptoTokenException {
        final Pkcs11Token token = tokens.get(Integer.valueOf(tokenId));
        if (token == null) {
            throw new CryptoTokenException("Token not present: " + tokenId, 33);
        }
        return token;
    }

    /**
     * Returns the file path a loaded module was opened with
     * @param module Module of a token session
     * @return Module path, or null if the module was not loaded by this store
     */
    static String getModulePath(Module module) {
        final CryptoTokenStore store = getInstance();
        synchronized (store) {
            for (Map.Entry<String, Module> entry : store.modules.entrySet()) {
                if (entry.getValue() == module) {
                    return entry.getKey();
                }
            }
        }
        return null;
    }
}
