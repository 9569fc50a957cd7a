package lv.eme.pkcs11;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.State;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenInfo;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.PKCS11Object;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;
import iaik.pkcs.pkcs11.wrapper.Functions;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECKey;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lv.galrolia.org.bouncycastle.v170.asn1.ASN1Encoding;
import lv.galrolia.org.bouncycastle.v170.asn1.ASN1ObjectIdentifier;
import lv.galrolia.org.bouncycastle.v170.asn1.DERNull;
import lv.galrolia.org.bouncycastle.v170.asn1.nist.NISTObjectIdentifiers;
import lv.galrolia.org.bouncycastle.v170.asn1.oiw.OIWObjectIdentifiers;
import lv.galrolia.org.bouncycastle.v170.asn1.x509.AlgorithmIdentifier;
import lv.galrolia.org.bouncycastle.v170.asn1.x509.DigestInfo;
import lv.galrolia.util.AlgorithmUtils;
import lv.pasts.eme.util.Base64;
import lv.pasts.eme.util.StringUtilities;
import stubs.pkcs11.Pkcs11PinBridge;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * iaik.pkcs.pkcs11.Token wrapper
 */
final class Pkcs11Token implements CryptoToken {

    /** Log4j logger */
    private static final Logger log = LogManager.getLogger(Pkcs11Token.class);

    /** Generic lock object */
    private static final Object LOCK = new Object();

    /** PKCS#11 Token */
    private final Token token;

    /** Token ID */
    private final int tokenId;

    /** PKCS#11 module name */
    private final String moduleName;

    /** Token label */
    private String tokenLabel;

    /** Token serial number */
    private String tokenSerial;

    /** Slot description */
    private String slotDescription;

    /**
     * Creates new Pkcs11Token
     * @param token PKCS #11 Token instance, must not be null
     * @param tokenId Token ID
     * @param moduleName PKCS #11 driver file name
     */
    Pkcs11Token(Token token, int tokenId, String moduleName) {
        this.token = token;
        this.tokenId = tokenId;
        this.moduleName = moduleName;
    }

    /**
     * Returns PKCS #11 Token instance
     * @return PKCS #11 Token instance or null
     */
    Token getToken() {
        return token;
    }

    /**
     * Returns token ID
     * @return Token ID
     */
    int getTokenId() {
        return tokenId;
    }

    /**
     * Returns PKCS#11 driver module name
     * @return PKCS#11 driver module name
     */
    @Override
    public String getModuleName() {
        return moduleName;
    }

    /**
     * @see lv.eme.pkcs11.CryptoToken#getTokenLabel()
     */
    @Override
    public String getTokenLabel() {
        return tokenLabel;
    }

    /**
     * Set Token Label
     * @param tokenLabel Token Label
     */
    void setTokenLabel(String tokenLabel) {
        this.tokenLabel = tokenLabel;
    }

    /**
     * @see lv.eme.pkcs11.CryptoToken#getTokenSerial()
     */
    @Override
    public String getTokenSerial() {
        return tokenSerial;
    }

    /**
     * Set Token Serial Number
     * @param tokenSerial Token serial number
     */
    void setTokenSerial(String tokenSerial) {
        this.tokenSerial = tokenSerial;
    }

    /**
     * Returns Slot Description
     * @return Slot Description
     */
    public String getSlotDescription() {
        return slotDescription;
    }

    /**
     * Set Slot Description
     * @param slotDescription Slot Description
     */
    void setSlotDescription(String slotDescription) {
        this.slotDescription = slotDescription;
    }

    /**
     * @see lv.eme.pkcs11.CryptoToken#getTokenInfo()
     */
    @Override
    public CryptoTokenInfo getTokenInfo() throws CryptoTokenException {
        try {
            return new CryptoTokenInfo(token.getTokenInfo(), tokenLabel);
        }
        catch (TokenException exc) {
            log.warn(exc.getMessage(), exc);
            throw CryptoTokenException.fromException(exc, 32, tokenLabel);
        }
    }

    /**
     * @see lv.eme.pkcs11.CryptoToken#getCertificates()
     */
    @Override
    public List<CryptoTokenCertificate> getCertificates() throws CryptoTokenException {
        // The lock is static, so every Pkcs11Token instance shares it. Session work is serialized
        // across all tokens in the process, because the login state set by one session also
        // applies to other sessions on the same token.
        synchronized (LOCK) {
            Session session = null;
            try {
                // This opens a read-only session and never logs in, so only objects that are
                // visible without a user login can be found here.
                session = openSession(false);
                return new TokenObjects(session).getCertificates(tokenId);
            }
            catch (Exception exc) {
                log.warn(exc.getMessage(), exc);
                throw CryptoTokenException.fromException(exc, 33, tokenLabel);
            }
            finally {
                closeSession(session);
            }
        }
    }

    /**
     * @see lv.eme.pkcs11.CryptoToken#getPrivateKey(CryptoTokenCertificate, CryptoTokenCallback)
     */
    @Override
    public CryptoTokenPrivateKey getPrivateKey(CryptoTokenCertificate tokenCert, CryptoTokenCallback callback) throws CryptoTokenException {
        // The arguments are checked before taking the lock or opening a session. A bad argument
        // therefore never touches the token.
        if (tokenCert == null || tokenCert.getKeyId() == null) {
            throw new IllegalArgumentException("CryptoTokenCertificate must be provided!");
        }
        if (callback == null) {
            throw new IllegalArgumentException("CryptoTokenCallback must be provided!");
        }
        synchronized (LOCK) {
            Session session = null;
            try {
                session = openSession(false);
                final X509Certificate cert = tokenCert.getCertificate();
                // The PIN is null here, so login always asks the callback for the PIN. The private
                // key objects are searched only after this login.
                login(session, false, cert, null, callback);
                final TokenObjects tokenObjects = new TokenObjects(session);
                // The certificate's public key type decides whether an EC or an RSA private key
                // object is looked up.
                final boolean ecKey = cert.getPublicKey() instanceof ECKey;
                PKCS11Object object;
                if (ecKey) {
                    object = tokenObjects.findEcPrivateKey(tokenCert.getKeyId());
                }
                else {
                    object = tokenObjects.findRsaPrivateKey(tokenCert.getKeyId());
                }
                if (object == null) {
                    // A missing key yields null rather than an exception, so callers must check
                    // the result.
                    return null;
                }
                // The key ID is read back from the found token object instead of reusing the one
                // from the certificate.
                final byte[] keyId = ((Key)object).getId().getByteArrayValue();
                if (ecKey) {
                    // The returned key holds only IDs, the certificate and the callback. The
                    // session is closed below, so each later signing opens a new session and logs
                    // in again through the callback.
                    return new CryptoTokenPrivateKeyEC(keyId, tokenId, cert, callback);
                }
                else {
                    return new CryptoTokenPrivateKeyRSA(keyId, tokenId, cert, callback);
                }
            }
            catch (Exception exc) {
                log.warn(exc.getMessage(), exc);
                throw CryptoTokenException.fromException(exc, 33, tokenLabel);
            }
            finally {
                closeSession(session);
            }
        }
    }

    /**
     * Digest data and sign it with the key of the given certificate
     * @param data Data to sign, must not be null
     * @param algorithm Signature algorithm name
     * @param tokenCert Token certificate, must not be null
     * @param pin Token PIN
     * @return Signature
     * @throws CryptoTokenException If signing failed
     */
    public byte[] signDataWithCertificate(byte[] data, String algorithm, CryptoTokenCertificate tokenCert, char[] pin) throws CryptoTokenException {
        if (tokenCert == null || tokenCert.getKeyId() == null) {
            throw new IllegalArgumentException("CryptoTokenCertificate must be provided!");
        }
        // The PIN is passed without a callback, so a wrong PIN is not retried and fails at once.
        return digestAndSign(data, algorithm, tokenCert.getKeyId(), tokenCert.getCertificate(), pin, null);
    }

    /**
     * Sign hash with the key of the given certificate
     * @param hash Hash to sign, must not be null
     * @param tokenCert Token certificate, must not be null
     * @param pin Token PIN
     * @return Signature
     * @throws CryptoTokenException If signing failed
     */
    public byte[] signHashWithCertificate(byte[] hash, CryptoTokenCertificate tokenCert, char[] pin) throws CryptoTokenException {
        if (tokenCert == null || tokenCert.getKeyId() == null) {
            throw new IllegalArgumentException("CryptoTokenCertificate must be provided!");
        }
        return signWithKey(hash, tokenCert.getKeyId(), tokenCert.getCertificate(), pin, null);
    }

    /**
     * @see lv.eme.pkcs11.CryptoToken#signData(byte[], String, CryptoTokenPrivateKey)
     */
    @Override
    public byte[] signData(byte[] data, String algorithm, CryptoTokenPrivateKey tokenKey) throws CryptoTokenException {
        if (tokenKey == null || tokenKey.getKeyId() == null) {
            throw new IllegalArgumentException("CryptoTokenPrivateKey must be provided!");
        }
        // No PIN is passed here. The key's callback supplies it, and wrong-PIN errors are retried
        // through that callback.
        return digestAndSign(data, algorithm, tokenKey.getKeyId(), tokenKey.getCertificate(), null, tokenKey.getCallback());
    }

    /**
     * @see lv.eme.pkcs11.CryptoToken#signHash(byte[], CryptoTokenPrivateKey)
     */
    @Override
    public byte[] signHash(byte[] hash, CryptoTokenPrivateKey tokenKey) throws CryptoTokenException {
        if (tokenKey == null || tokenKey.getKeyId() == null) {
            throw new IllegalArgumentException("CryptoTokenPrivateKey must be provided!");
        }
        return signWithKey(hash, tokenKey.getKeyId(), tokenKey.getCertificate(), null, tokenKey.getCallback());
    }

    /**
     * Digest data and sign hash
     * @param data Data to sign, must not be null
     * @param algorithm Hash algorithm name
     * @param keyId Secret key ID, must not be null
     * @param cert User certificate that identifies the private key, must not be null
     * @param pin Token PIN, may be null
     * @param callback Callback for user PIN request, may be null
     * @return Signature, DER encoded if applicable
     * @throws CryptoTokenException If signing failed
     */
    private byte[] digestAndSign(byte[] data, String algorithm, byte[] keyId, X509Certificate cert, char[] pin, CryptoTokenCallback callback) throws CryptoTokenException {
        try {
            String digestAlg = null;
            // The RSA path signs with CKM_RSA_PKCS, which adds only PKCS#1 v1.5 padding, so the
            // DigestInfo must be built here. ECDSA signs the bare digest.
            boolean digestInfoEncoded = true;
            log.debug("signData: algorithm: " + algorithm);
            if ("SHA1withRSA".equals(algorithm)) {
                digestAlg = OIWObjectIdentifiers.idSHA1.getId();
            }
            else if ("SHA224withRSA".equals(algorithm)) {
                digestAlg = NISTObjectIdentifiers.id_sha224.getId();
            }
            else if ("SHA256withRSA".equals(algorithm)) {
                digestAlg = NISTObjectIdentifiers.id_sha256.getId();
            }
            else if ("SHA384withRSA".equals(algorithm)) {
                digestAlg = NISTObjectIdentifiers.id_sha384.getId();
            }
            else if ("SHA512withRSA".equals(algorithm)) {
                digestAlg = NISTObjectIdentifiers.id_sha512.getId();
            }
            else if ("SHA256withECDSA".equals(algorithm)) {
                digestAlg = NISTObjectIdentifiers.id_sha256.getId();
                digestInfoEncoded = false;
            }
            else if ("SHA384withECDSA".equals(algorithm)) {
                digestAlg = NISTObjectIdentifiers.id_sha384.getId();
                digestInfoEncoded = false;
            }
            else if ("SHA512withECDSA".equals(algorithm)) {
                digestAlg = NISTObjectIdentifiers.id_sha512.getId();
                digestInfoEncoded = false;
            }
            else {
                // This is thrown inside the try block, so the catch below wraps it again with the
                // same code 61.
                throw new CryptoTokenException("Invalid algorithm: " + algorithm, 61, tokenLabel);
            }
            log.debug("signData: digestAlg: " + digestAlg);
            // The digest is requested by its OID string, which relies on the installed providers
            // accepting OIDs as algorithm names.
            final MessageDigest engine = MessageDigest.getInstance(digestAlg);
            byte[] digest = engine.digest(data);
            // For SHA-256, the 32-byte digest becomes a 51-byte DER DigestInfo: a 19-byte prefix
            // with the OID and a NULL parameter, followed by the digest.
            if (digestInfoEncoded) {
                ASN1ObjectIdentifier algorithmId = new ASN1ObjectIdentifier(digestAlg);
                AlgorithmIdentifier algorithmIdentifier = new AlgorithmIdentifier(algorithmId, DERNull.INSTANCE);
                DigestInfo digestInfo = new DigestInfo(algorithmIdentifier, digest);
                digest = digestInfo.getEncoded(ASN1Encoding.DER);
            }
            return signWithKey(digest, keyId, cert, pin, callback);
        }
        catch (Exception exc) {
            log.warn(exc.getMessage(), exc);
            throw CryptoTokenException.fromException(exc, 61, tokenLabel);
        }
    }

    /**
     * Sign hash
     * @param hash Raw data hash value to sign, must not be null
     * @param keyId Secret key ID, must not be null
     * @param cert User certificate that identifies the private key, must not be null
     * @param pin Token PIN, may be null
     * @param callback Callback for user PIN request, may be null
     * @return Raw/DER hash signature value
     * @throws CryptoTokenException If signing failed
     */
    private byte[] signWithKey(byte[] hash, byte[] keyId, X509Certificate cert, char[] pin, CryptoTokenCallback callback) throws CryptoTokenException {
        synchronized (LOCK) {
            Session session = null;
            try {
                // The session is read-only, and signing needs no write access.
                session = openSession(false);
                // Either the pin or the callback must be non-null, or login fails with code 57
                // wrapped as 42.
                login(session, false, cert, pin, callback);
                final TokenObjects tokenObjects = new TokenObjects(session);
                final boolean ecKey = cert.getPublicKey() instanceof ECKey;
                PKCS11Object object;
                if (ecKey) {
                    object = tokenObjects.findEcPrivateKey(keyId);
                }
                else {
                    object = tokenObjects.findRsaPrivateKey(keyId);
                }
                log.debug("signHash: initialize...");
                // Both mechanisms sign input that is already hashed. Any hashing is done in Java
                // beforehand, in digestAndSign.
                long mechanismCode = ecKey ? PKCS11Constants.CKM_ECDSA : PKCS11Constants.CKM_RSA_PKCS;
                session.signInit(Mechanism.get(mechanismCode), (Key)object);
                log.debug("signHash: " + StringUtilities.hex(hash));
                byte[] signature = session.sign(hash);
                // CKM_ECDSA returns r and s concatenated raw, for example 64 bytes on a 256-bit
                // curve. Callers get a DER SEQUENCE of two INTEGERs instead.
                if (ecKey) {
                    // The curve order from the certificate's key is given to the conversion, so it
                    // does not depend on the signature length alone.
                    final BigInteger order = ((ECKey)cert.getPublicKey()).getParams().getOrder();
                    signature = AlgorithmUtils.ecdsaSignatureValueRawToDer(order, signature);
                }
                log.debug("signHash: signature: " + Base64.encode(signature));
                return signature;
            }
            catch (Exception exc) {
                log.warn(exc.getMessage(), exc);
                throw CryptoTokenException.fromException(exc, 62, tokenLabel);
            }
            finally {
                closeSession(session);
            }
        }
    }

    /**
     * @see lv.eme.pkcs11.CryptoToken#changePIN(char[], char[])
     */
    @Override
    public boolean changePIN(char[] oldPIN, char[] newPIN) throws CryptoTokenException {
        synchronized (LOCK) {
            Session session = null;
            try {
                // A read/write session is required for C_SetPIN.
                session = openSession(true);
                // This logs in as the normal user with the old PIN. There is no callback, so a
                // wrong old PIN fails without a retry.
                login(session, false, null, oldPIN, null);
                Pkcs11PinBridge.setPIN(CryptoTokenStore.getModulePath(session.getModule()), session.getSessionHandle(), oldPIN, newPIN, rv -> new TokenException(Functions.errorCodeToString(rv)));
                log.debug("changePIN: success");
                // The explicit logout clears the login state before the session is closed, because
                // that state is shared with other sessions.
                session.logout();
                return true;
            }
            catch (Exception exc) {
                log.warn(exc.getMessage(), exc);
                throw CryptoTokenException.fromException(exc, 52, tokenLabel);
            }
            finally {
                closeSession(session);
            }
        }
    }

    /**
     * @see lv.eme.pkcs11.CryptoToken#unlockPIN(char[], char[])
     */
    @Override
    public boolean unlockPIN(char[] puk, char[] pin) throws CryptoTokenException {
        synchronized (LOCK) {
            Session session = null;
            try {
                // A read/write session is required for C_InitPIN.
                session = openSession(true);
                // This logs in as the security officer with the PUK. InitPIN then sets a new user
                // PIN.
                login(session, true, null, puk, null);
                Pkcs11PinBridge.initPIN(CryptoTokenStore.getModulePath(session.getModule()), session.getSessionHandle(), pin, rv -> new TokenException(Functions.errorCodeToString(rv)));
                log.debug("unlockPIN: success");
                session.logout();
                return true;
            }
            catch (Exception exc) {
                log.warn(exc.getMessage(), exc);
                throw CryptoTokenException.fromException(exc, 51, tokenLabel);
            }
            finally {
                closeSession(session);
            }
        }
    }

    /**
     * Opens token session
     * @param rwSession Read/write session required
     * @return Token session
     * @throws CryptoTokenException If session opening failed
     */
    private Session openSession(boolean rwSession) throws CryptoTokenException {
        try {
            // The first argument requests a serial session, a flag that PKCS#11 requires on every
            // C_OpenSession call.
            final Session session = token.openSession(true, rwSession, null, null);
            final State sessionState = session.getSessionInfo().getState();
            log.debug("openSession: " + sessionState.toString());
            return session;
        }
        catch (Exception exc) {
            log.warn(exc.getMessage(), exc);
            throw CryptoTokenException.fromException(exc, 41, tokenLabel);
        }
    }

    /**
     * Login into token
     * @param session Token session
     * @param adminSession Request admin session
     * @param cert User certificate that identifies the private key, may be null
     * @param pin Token PIN, may be null
     * @param callback Callback for user PIN request, may be null
     * @throws CryptoTokenException If login failed
     */
    private void login(Session session, boolean adminSession, X509Certificate cert, char[] pin, CryptoTokenCallback callback) throws CryptoTokenException {
        try {
            State sessionState = session.getSessionInfo().getState();
            // Login state is per token, not per session, so an existing user or SO login is
            // cleared first. Without this, C_Login could fail as already logged in or log in as
            // the other user type.
            if (sessionState.equals(State.RO_USER_FUNCTIONS) ||
                sessionState.equals(State.RW_USER_FUNCTIONS) ||
                sessionState.equals(State.RW_SO_FUNCTIONS)) { // Session has active login state, logout required
                log.debug("loginSession: request logout");
                session.logout();
            }
            log.debug("loginSession: adminSession: " + adminSession);
            long userType = adminSession ? PKCS11Constants.CKU_SO : PKCS11Constants.CKU_USER;
            boolean pinRetry = false;
            while (true) {
                // The callback is asked only while no PIN is known. If both a PIN and a callback
                // are given, the given PIN is tried first.
                if (pin == null && callback != null) {
                    final TokenInfo tokenInfo = token.getTokenInfo();
                    log.debug("loginSession: token:\r\n" + tokenInfo);
                    final CryptoTokenInfo info = new CryptoTokenInfo(tokenInfo, tokenLabel);
                    // This ID is the object's hash code, so it is the same for every login on this
                    // instance and is not a PKCS#11 session handle.
                    final long sessionId = hashCode();
                    log.debug("loginSession: sessionId: " + sessionId);
                    if (adminSession) {
                        // SO logins cannot use the callback. This exception is caught below and
                        // reported with code 42.
                        throw new IllegalArgumentException("CryptoTokenCallback not supported!");
                    }
                    else {
                        log.debug("loginSession: getUserPIN: " + tokenLabel);
                        pin = callback.getUserPIN(info, sessionId, cert, pinRetry);
                    }
                }
                // This is reached when no PIN was given and either there is no callback or the
                // callback returned null.
                if (pin == null) {
                    throw new CryptoTokenException("PIN must be provided!", 57, tokenLabel);
                }
                try {
                    log.debug("loginSession");
                    session.login(userType, pin);
                    sessionState = session.getSessionInfo().getState();
                    log.debug("loginSession: " + sessionState.toString());
                    return;
                }
                catch (PKCS11Exception exc) {
                    log.debug(exc.getMessage(), exc);
                    // A retry happens only when a callback exists and the error is a PIN error.
                    // The loop keeps asking until the token accepts a PIN, the callback returns
                    // null, or another error occurs.
                    if (callback != null) {
                        final long errorCode = exc.getErrorCode();
                        if (errorCode == PKCS11Constants.CKR_PIN_INCORRECT ||
                            errorCode == PKCS11Constants.CKR_PIN_INVALID || errorCode == PKCS11Constants.CKR_PIN_LEN_RANGE) {
                            // Wrong PIN: ask the user again
                            pin = null;
                            pinRetry = true;
                            continue;
                        }
                    }
                    throw exc;
                }
            }
        }
        catch (PKCS11Exception exc) {
            final long errorCode = exc.getErrorCode();
            // An already-logged-in error is treated as success, and the method returns normally.
            if (errorCode == PKCS11Constants.CKR_USER_ALREADY_LOGGED_IN) {
                log.debug("loginSession: " + exc.getMessage());
            }
            else {
                log.warn(exc.getMessage(), exc);
                throw CryptoTokenException.fromException(exc, 42, tokenLabel);
            }
        }
        catch (Throwable exc) {
            // This also catches the CryptoTokenException for a missing PIN and rewraps it with
            // code 42.
            log.warn(exc.getMessage(), exc);
            throw CryptoTokenException.fromException(exc, 42, tokenLabel);
        }
    }

    /**
     * Closes token Session
     * @param session Token session to close, may be null
     */
    static void closeSession(Session session) {
        // Errors are only logged. This method runs in finally blocks, so a close failure never
        // replaces the exception that is already propagating.
        try {
            if (session != null) {
                log.debug("closeSession");
                session.closeSession();
            }
        }
        catch (Exception exc) {
            log.warn("closeSession: " + exc.getMessage(), exc);
        }
    }

    /**
     * @see lv.eme.pkcs11.CryptoToken#getSignatureAlgorithms()
     */
    @Override
    public Set<String> getSignatureAlgorithms() throws CryptoTokenException {
        try {
            final Set<String> set = new HashSet<String>();
            final Mechanism[] mechanismList = token.getMechanismList();
            log.debug("getSignatureAlgorithms: mechanismList: " + mechanismList.length);
            // Only combined hash-and-sign mechanisms are reported, although signing itself uses
            // CKM_RSA_PKCS or CKM_ECDSA with Java-side hashing. Unlisted mechanisms are ignored.
            for (Mechanism mechanism : mechanismList) {
                final long code = mechanism.getMechanismCode();
                if (code == PKCS11Constants.CKM_SHA1_RSA_PKCS) {
                    set.add("SHA1withRSA");
                }
                else if (code == PKCS11Constants.CKM_SHA256_RSA_PKCS) {
                    set.add("SHA256withRSA");
                }
                else if (code == PKCS11Constants.CKM_SHA384_RSA_PKCS) {
                    set.add("SHA384withRSA");
                }
                else if (code == PKCS11Constants.CKM_SHA512_RSA_PKCS) {
                    set.add("SHA512withRSA");
                }
                else if (code == PKCS11Constants.CKM_ECDSA_SHA256) {
                    set.add("SHA256withECDSA");
                }
                else if (code == PKCS11Constants.CKM_ECDSA_SHA384) {
                    set.add("SHA384withECDSA");
                }
                else if (code == PKCS11Constants.CKM_ECDSA_SHA512) {
                    set.add("SHA512withECDSA");
                }
            }
            // The result is an empty set when the token lists none of these mechanisms.
            return set;
        }
        catch (Exception exc) {
            log.warn(exc.getMessage(), exc);
            throw CryptoTokenException.fromException(exc, 32, tokenLabel);
        }
    }

    /**
     * @see lv.eme.pkcs11.CryptoToken#recertify(CryptoTokenPrivateKey, X509Certificate)
     */
    @Override
    public boolean recertify(CryptoTokenPrivateKey tokenKey, X509Certificate newCert) throws CryptoTokenException {
        // Passing false makes newCert mandatory, so recertify always installs a replacement
        // certificate.
        return replaceCertificate(tokenKey, newCert, false);
    }

    /**
     * Removes old certificate and adds new or only remove old certificate
     * @param tokenKey Existing secret key, must not be null
     * @param newCert New public key certificate, may be null if 'newCertOptional = true'
     * @param newCertOptional New public key certificate is optional - only old certificate removal
     * @return Certificate replacement success
     * @throws CryptoTokenException If certificate replacement failed or in case of invalid arguments
     */
    private boolean replaceCertificate(CryptoTokenPrivateKey tokenKey, X509Certificate newCert, boolean newCertOptional) throws CryptoTokenException {
        // These argument errors carry no token label, unlike errors from token access.
        if (newCert == null && !newCertOptional) {
            throw new CryptoTokenException("New certificate must be provided!", 63);
        }
        final X509Certificate oldCert = tokenKey.getCertificate();
        // The new certificate must carry the same public key, so it stays matched to the existing
        // private key and key ID.
        if (newCert != null && !Arrays.equals(oldCert.getPublicKey().getEncoded(), newCert.getPublicKey().getEncoded())) {
            throw new CryptoTokenException("Invalid PublicKey!", 63);
        }
        synchronized (LOCK) {
            Session session = null;
            try {
                // A read/write session is needed to destroy and create objects.
                session = openSession(true);
                login(session, false, tokenKey.getCertificate(), null, tokenKey.getCallback());
                final TokenObjects tokenObjects = new TokenObjects(session);
                
                // Remove old certificate object
                final X509PublicKeyCertificate oldCertObject = tokenObjects.findCertificate(tokenKey.getKeyId());
                // The old label is kept so it can be given to the new certificate object.
                final char[] oldCertLabel = oldCertObject.getLabel().getCharArrayValue();
                log.debug("recertify: oldCertObject: " + String.valueOf(oldCertLabel));
                session.destroyObject(oldCertObject);
                log.debug("recertify: oldCertObject destroyed");

                // Add new certificate object
                if (newCert != null) {
                    // The new object reuses the old key ID and label, so lookups by key ID find it
                    // in the same way as before.
                    final X509PublicKeyCertificate newCertObject = TokenObjects.createCertificateObject(tokenKey.getKeyId(), newCert, oldCertLabel);
                    log.debug("recertify: newCertObject: " + String.valueOf(newCertObject.getLabel().getCharArrayValue()));
                    session.createObject(newCertObject);
                    log.debug("recertify: newCertObject created");
                }
                
                session.logout();
                return true;
            }
            catch (Exception exc) {
                log.warn(exc.getMessage(), exc);
                throw CryptoTokenException.fromException(exc, 63, tokenLabel);
            }
            finally {
                closeSession(session);
            }
        }
    }
}
