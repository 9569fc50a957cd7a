package lv.valderia.edoc.signing.kavis;

import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Set;

import javax.xml.bind.DatatypeConverter;

import lv.eme.pkcs11.CryptoToken;
import lv.eme.pkcs11.CryptoTokenStore;
import lv.pasts.eme.client.Installer;
import lv.pasts.eme.security.KeyAccessor;
import lv.pasts.eme.smartcard.CardAccessor;
import lv.pasts.eme.tsp.TSPException;
import lv.pasts.eme.tsp.TimeStamp;
import lv.pasts.eme.tsp.TimeStampGenerator;

/**
 * Signature creation helper class, which is used to prepare, check and create
 * signature for particular signature to be signed.
 *
 */
public class CommonSigner {

    /**
     * Default signature algorithm to use.
     */
    private static final String DEFAULT_SIGNATURE_METHOD_ALGORITHM = "SHA-256";
    /**
     * To track current signature algorithm used.
     */
    private String _signAlgorithm = DEFAULT_SIGNATURE_METHOD_ALGORITHM;
    /**
     * Class to handle logins to cards, e.g. PIN entry
     */
    private SignatureCardAccessorCallback cardAccessorCallback;
    /**
     * Accessing key which accesses smart card using it's driver api like through PKCS#11
     */
    private KeyAccessor keyAccessor;
    /**
     * Alias of key (certificate) which is selected for signature generation
     */
    private String signAlias;

    /**
     * Static, so the last message is shared by every instance and outlives a signer that Main
     * replaces; getMessage returns it. The generic-prompt flag below is per instance.
     */
    private static String _previousMessage = null;
    private boolean _showGenericMessage = true;

    /**
     * Error lines on stdout start with this prefix and results with Main.RESPONSE_PREFIX. Details
     * go to stderr, so stdout carries at most a user-facing text after the prefix.
     */
    public static final String ERROR_PREFIX = "--->";
    public static final String DEFAULT_ERROR_MESSAGE = "Kļūda parakstīšanas procesā!";


    /**
     * Create instance of signer
     * @param personCode - signer's personCode
     */
    public CommonSigner(String personCode) {
        // On failure the callback stays null: prepareForSigning then returns at once and
        // getSignatureValue ends in its IllegalStateException branch, returning null.
        try {
            this.cardAccessorCallback = new SignatureCardAccessorCallback(personCode);
        } catch (Exception exc) {
            System.out.println(ERROR_PREFIX + DEFAULT_ERROR_MESSAGE);
            System.err.println(this.getClass().getName() + " exception " + exc.getMessage());
        }
    }

    /**
     * Prepare for document signing process: obtains the key accessor if it is not
     * prepared yet and selects the document signing certificate
     */
    public void prepareForSigning() {
        try {
            if (this.cardAccessorCallback == null) {
                return;
            }
            // The accessor is kept across calls. When none is obtained, the PKCS#11 library is
            // deployed and the lookup retried once before giving up with a message.
            if (keyAccessor == null) {
                keyAccessor = CardAccessor.getInstance(this.cardAccessorCallback);
            }
            if (keyAccessor == null) {                
                Installer.deployPKCS11Library();
                keyAccessor = CardAccessor.getInstance(this.cardAccessorCallback);
            }
            if (keyAccessor == null) {
                showNotPreparedMessage(this.cardAccessorCallback.getMessage());
                return;
            }
            this.signAlias = this.keyAccessor.selectDocumentSigningCertificate();
            // With no usable signing alias, redeploy and fetch a fresh accessor, but keep the old
            // one if the new lookup gives null, then try selecting once more.
            if (this.signAlias == null || this.signAlias.trim().isEmpty()) {
                Installer.deployPKCS11Library();
                KeyAccessor newKeyAccessor = CardAccessor.getInstance(this.cardAccessorCallback);
                if (newKeyAccessor != null) {
                    this.keyAccessor = newKeyAccessor;
                }
                this.signAlias = this.keyAccessor.selectDocumentSigningCertificate();
            }
            // After the second failure only a message is recorded; isPrepared then reports false.
            if (this.signAlias == null || this.signAlias.trim().isEmpty()) {
                showNotPreparedMessage(this.cardAccessorCallback.getMessage());
            }
        } catch (Exception exc) {
            System.out.println(ERROR_PREFIX);
            System.err.println("prepareForSigning exception " + exc.getMessage());
        }
    }

    public boolean isPrepared(){
        // The same two conditions are rechecked by getSignCertificate and
        // getSignatureMethodAlgorithm before using the key.
        return (this.keyAccessor != null && this.signAlias != null && !this.signAlias.trim().isEmpty());
    }

    /**
     * Stores the message with ERROR_PREFIX in the shared field instead of printing it. A null or
     * blank message falls back to the insert-card prompt, but only once per instance until
     * resetMessages; a second blank call leaves the stored text unchanged.
     */
    public void showNotPreparedMessage(String message){
        if (message != null && message.equals(_previousMessage)) {
            return;
        }
        if (message == null || message.trim().isEmpty()) {
            if (!_showGenericMessage) {
                return;
            }
            message = "Lūdzu, ievietojiet lasītājā e-paraksta kartiņu.";
        }
        _previousMessage = ERROR_PREFIX + message;
        _showGenericMessage = false;
    }

    public void resetMessages() {
        // Clears the shared last message and lets this instance show the generic prompt again.
        _previousMessage = null;
        _showGenericMessage = true;
    }

    /**
     * @return signing certificate encoded in BASE64
     */
    public String getSignCertificate() {
        try {
            if (this.signAlias == null || this.signAlias.trim().isEmpty()) {
                System.out.println(ERROR_PREFIX);
                System.err.println("getSignCertificate: signAlias missing");
                return null;
            }
            if (this.keyAccessor == null) {
                System.out.println(ERROR_PREFIX);
                System.err.println("getSignCertificate: keyAccessor is null");
                return null;
            }
            X509Certificate signCertificate = this.keyAccessor.getCertificate(this.signAlias);
            // Base64 of the certificate's DER encoding, with no line breaks, so it fits on one
            // response line.
            return DatatypeConverter.printBase64Binary(signCertificate.getEncoded());
        } catch (Exception exc) {
            System.out.println(ERROR_PREFIX);
            System.err.println("getSignCertificate exception " + exc.getMessage());
            return null;
        }
    }

    /**
     * Returns signature method algorithm what should be used for signing hash value.
     * Returned algorithm depends on signature method algorithms in card. If card supports SHA1withRSA
     * but not SHA256withRSA, then SHA1 algorithm is returned. SHA256 algorithm is returned otherwise.
     * @return string representation of signature method algorithm
     */
    public String getSignatureMethodAlgorithm() {
        try {
            if (this.signAlias == null || this.signAlias.trim().isEmpty()) {
                System.out.println(ERROR_PREFIX);
                System.err.println("getSignCertificate: signAlias missing");
                return null;
            }
            if (this.keyAccessor == null) {
                System.out.println(ERROR_PREFIX);
                System.err.println("getSignCertificate: keyAccessor is null");
                return null;
            }
            // The values here are "SHA256" or "SHA1", without the hyphen used by
            // DEFAULT_SIGNATURE_METHOD_ALGORITHM. Only a CardAccessor consults the token's
            // algorithm list. A missing token or algorithm set also gives SHA256.
            String signatureMethod = "SHA256";            
            if (this.keyAccessor instanceof CardAccessor) {
                CryptoTokenStore tokenStore = CryptoTokenStore.getInstance();
                CryptoToken token = tokenStore.getToken(this.signAlias);
                if (token != null) {
                    Set<String> signatureAlgorithms = token.getSignatureAlgorithms();
                    if (signatureAlgorithms != null) {
                        if (signatureAlgorithms.contains("SHA1withRSA") && !signatureAlgorithms.contains("SHA256withRSA")) {
                            signatureMethod = "SHA1";
                        }
                    }
                }
            }
            return signatureMethod;
        } catch (Exception exc) {
            System.out.println(ERROR_PREFIX);
            System.err.println("getSignatureMethodAlgorithm exception " + exc.getMessage());
            return null;
        }
    }

    /**
     * Will create signature value based on input string to be signed
     *
     * @param signable input string from calling code, will be base64 decoded, and
     * signature will be created on these bytes
     * @param signatureMethodAlgorithm algorithm to use for calculating signature, SHA-256 by default
     * @return signature value in base64 encoded form
     */
    public String getSignatureValue(String signable, String signatureMethodAlgorithm) {
        try {
            if (this.cardAccessorCallback == null) {
                throw new IllegalStateException("cardAccessorCallback is null");
            }

            if (signable == null || signable.trim().isEmpty()) {
                System.out.println(ERROR_PREFIX);
                System.err.println("getSignatureValue: signable missing");
                return null;
            }
            if (signatureMethodAlgorithm == null || signatureMethodAlgorithm.trim().isEmpty()) {
                // Blank input is replaced here; an unrecognised name is replaced below.
                signatureMethodAlgorithm = DEFAULT_SIGNATURE_METHOD_ALGORITHM;
                System.err.println("getSignatureValue: signatureMethodAlgorithm not known, so using default");
            }
            _signAlgorithm = signatureMethodAlgorithm;
            Signature signature = null;
            try {
                // An unknown name falls back to the default once. If the default is unavailable
                // too, the exception reaches the outer catch and null is returned.
                signature = Signature.getInstance(signatureMethodAlgorithm);
            } catch (NoSuchAlgorithmException exc) {
                System.err.println("getSignatureValue: Incorrect signatureMethodAlgorithm name, so using default");
                signature = Signature.getInstance(DEFAULT_SIGNATURE_METHOD_ALGORITHM);
                _signAlgorithm = DEFAULT_SIGNATURE_METHOD_ALGORITHM;
            }
            // A null keyAccessor, left when preparation failed, throws here and ends in the outer
            // catch with the callback's message.
            PrivateKey privateKey = this.keyAccessor.getPrivateKey(this.signAlias);
            if (privateKey == null) {
                String errorMessage = cardAccessorCallback.getMessage();
                if (errorMessage != null && !errorMessage.isEmpty()) {
                    System.out.println(ERROR_PREFIX + errorMessage);
                } else {
                    System.out.println(ERROR_PREFIX);
                }
                System.err.println("getSignatureValue: privateKey is null");
                return null;
            }
            signature.initSign(privateKey);
            // The Base64 text is decoded and the raw bytes are hashed by the Signature algorithm.
            // Main joins all chunks before calling, so only the full text is decoded.
            signature.update(DatatypeConverter.parseBase64Binary(signable));
            return DatatypeConverter.printBase64Binary(signature.sign());
        } catch (Exception exc) {
            String exceptionMessage = exc.getMessage();
            // PKCS#11 return codes are matched as substrings of the exception message. Other
            // failures show the callback's message, if any. The null check covers the
            // IllegalStateException raised above.
            if (exceptionMessage != null && exceptionMessage.contains("CKR_PIN_LOCKED")) {
                System.out.println(ERROR_PREFIX + "E-paraksta kartiņas PIN ir bloķēts!");
            } else if (exceptionMessage != null && exceptionMessage.contains("CKR_DEVICE_ERROR")) {
                System.out.println(ERROR_PREFIX + "Kļūda piekļūstot E-paraksta kartiņai.");
            } else {
                String errorMessage = cardAccessorCallback != null ? cardAccessorCallback.getMessage() : null;
                if (errorMessage != null && !errorMessage.isEmpty()) {
                    System.out.println(ERROR_PREFIX + errorMessage);
                } else {
                    System.out.println(ERROR_PREFIX);
                }
            }
            System.err.println("getSignatureValue exception " + exceptionMessage);
            return null;
        }
    }

    /**
     * Check, is program expecting some user interaction, like PIN entering
     * @return boolean indicating, whether program is waiting on user input (also dialog is shown)
     */
    public boolean getIsWaitingOnPinInput() {
        // False both when no callback exists and when the check throws, so callers cannot tell
        // these from "not waiting".
        if (this.cardAccessorCallback == null) {
            return false;
        }
        try {
            return this.cardAccessorCallback.getIsWaitingOnPinInput();
        } catch (Exception exc) {
            System.out.println(ERROR_PREFIX);
            System.err.println("getIsWaitingOnPinInput exception " + exc.getMessage());
            return false;
        }
    }

    /**
     * Check, if PIN entry is canceled by user
     * @return boolean indicating, if PIN input is canceled
     */
    public boolean getIsPinEntryCanceled() {
        if (this.cardAccessorCallback == null) {
            return false;
        }
        try {
            return this.cardAccessorCallback.getIsPinEntryCanceled();
        } catch (Exception exc) {
            System.out.println(ERROR_PREFIX);
            System.err.println("getIsPinEntryCanceled exception " + exc.getMessage());
            return false;
        }
    }

    /**
     * Enables the PIN dialog again
     */
    public void enablePinDialog() {
        if (this.cardAccessorCallback == null) {
            return;
        }
        // Not wrapped in try, unlike the two getters above, so exceptions from the callback reach
        // the caller.
        this.cardAccessorCallback.enablePinDialog();
    }

    /**
     * Get Timestamp content for given signature value digest.
     * @param valueDigest Base64 encoded stream what represents digest of signature value
     * @return Base64 encoded timestamp content
     */
    public String getTimestamp(String valueDigest) {
        try {
            if (valueDigest == null || valueDigest.trim().isEmpty()) {
                System.out.println(ERROR_PREFIX);
                System.err.println("getTimestamp: valueDigest missing");
                return null;
            }
            // The request labels this digest as SHA-256. Its length is not checked here, so the
            // caller must pass a SHA-256 digest of the signature value.
            byte[] decodedValueDigest = DatatypeConverter.parseBase64Binary(valueDigest);
            if (decodedValueDigest == null || decodedValueDigest.length == 0) {
                System.out.println(ERROR_PREFIX);
                System.err.println("getTimestamp: Failed to get decodedValueDigest");
                return null;
            }
            TimeStamp ts = TimeStampGenerator.requestTimeStamp(TimeStampGenerator.DIGEST_ALGORITHM_SHA256, decodedValueDigest, this.keyAccessor);
            return DatatypeConverter.printBase64Binary(ts.getEncoded());
        } catch (TSPException exc) {
            // Only reason 32 gets a specific user message; every other reason prints the bare
            // prefix, with details on stderr.
            if (exc.getReason() == 32) {
                System.out.println(ERROR_PREFIX + "Sistēma KAVIS nevar pieslēgties Latvijas pasta serverim, " +
                        "lūdzu, sazinieties ar administratoru!");
            } else {
                System.out.println(ERROR_PREFIX);
            }
            System.err.println("getTimestamp exception - reason: " + exc.getReason() + " | Message: " + exc.getMessage());
            return null;
        } catch (Exception exc) {
            System.out.println(ERROR_PREFIX);
            System.err.println("getTimestamp exception " + exc.getMessage());
            return null;
        }
    }

    /**
     * Returns last message that was set during processing
     * @return current message
     */
    public String getMessage() {
        // Shared by all instances, already prefixed, and null until a not-prepared message is
        // stored.
        return _previousMessage;
    }
}
