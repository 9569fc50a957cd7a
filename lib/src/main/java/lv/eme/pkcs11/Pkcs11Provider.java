package lv.eme.pkcs11;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * JCA provider whose Signature services sign with token keys ({@link CryptoTokenPrivateKey})
 * through {@link Pkcs11Signature}. Other keys are not supported, so JCA delayed provider selection
 * hands them (and all public keys) to other providers. Registered by {@link CryptoTokenStore}.
 */
final class Pkcs11Provider extends Provider {

    private static final long serialVersionUID = 1L;

    private static final Logger LOG = LogManager.getLogger(Pkcs11Provider.class);

    /** Provider name */
    static final String PROVIDER_NAME = "EME-PKCS11";

    private static final String SIGNATURE_TYPE = "Signature";

    /**
     * Creates new Pkcs11Provider
     */
    Pkcs11Provider() {
        super(PROVIDER_NAME, "1.0", "PKCS#11 token signatures");
        // "SHA-256", "SHA256" and "SHA1" are the names 004's CommonSigner signs with
        putSignature("SHA1withRSA", "SHA1");
        putSignature("SHA256withRSA", "SHA-256", "SHA256");
        putSignature("SHA384withRSA");
        putSignature("SHA512withRSA");
        putSignature("SHA256withECDSA");
        putSignature("SHA384withECDSA");
        putSignature("SHA512withECDSA");
        putSignature("NONEwithRSA");
    }

    /**
     * Adds the provider (once) to the JCA providers
     */
    static void register() {
        if (Security.getProvider(PROVIDER_NAME) == null) {
            final int position = Security.addProvider(new Pkcs11Provider());
            LOG.debug("register: position " + position);
        }
    }

    private void putSignature(String algorithm, String... aliases) {
        putService(new SignatureService(this, algorithm, Arrays.asList(aliases)));
    }

    /**
     * Signature service creating Pkcs11Signature for token keys only
     */
    private static final class SignatureService extends Provider.Service {

        SignatureService(Provider provider, String algorithm, List<String> aliases) {
            super(provider, SIGNATURE_TYPE, algorithm, Pkcs11Signature.class.getName(), aliases,
                Collections.<String, String>emptyMap());
        }

        /**
         * @see java.security.Provider.Service#newInstance(java.lang.Object)
         */
        @Override
        public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {
            return new Pkcs11Signature(getAlgorithm());
        }

        /**
         * @see java.security.Provider.Service#supportsParameter(java.lang.Object)
         */
        @Override
        public boolean supportsParameter(Object parameter) {
            return parameter instanceof CryptoTokenPrivateKey;
        }
    }
}
