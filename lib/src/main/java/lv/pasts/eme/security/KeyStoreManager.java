package lv.pasts.eme.security;

import java.security.KeyStore;

/**
 * Operating system key stores
 */
public final class KeyStoreManager {

    private KeyStoreManager() {
    }

    /**
     * Loads the Windows trusted root certificate store (SunMSCAPI "Windows-ROOT")
     * @return Loaded key store
     * @throws Exception If the store is not available (e.g. not on Windows)
     */
    public static KeyStore loadWindowsTrustStore() throws Exception {
        final KeyStore keyStore = KeyStore.getInstance("Windows-ROOT");
        keyStore.load(null, null);
        return keyStore;
    }
}
