/*
 * Buffers the bytes given to update in memory and, on sign, hands them to the token behind a
 * CryptoTokenPrivateKey as part of a JCA Signature engine. For NONEwithRSA and NONEwithECDSA the
 * buffered bytes are signed as a ready-made hash; any other name is passed on with the data.
 * Verification never uses the token: it builds a fresh Signature for the same algorithm name and
 * feeds it the buffer. initSign or initVerify must come first, and sign and verify clear the
 * buffer afterwards, on success or failure.
 */
package lv.eme.pkcs11;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Pkcs11 JCA Signature Engine Implementation
 */
final class Pkcs11Signature extends SignatureSpi {

    /** Log4j logger */
    private static final Logger log = LogManager.getLogger(Pkcs11Signature.class);

    /** Algorithm */
    private String algorithm;

    /** Used in case of engineInitSign */
    private CryptoTokenPrivateKey privateKey;

    /** Used in case of engineInitVerify */
    private PublicKey publicKey;

    /** Accumulated data, passed to signData or signHash */
    private byte[] data;

    /**
     * Creates new Pkcs11Signature
     * @param algorithm Algorithm
     */
    Pkcs11Signature(String algorithm) {
        super();
        // The name is not checked here; it is first used in engineSign or engineVerify.
        this.algorithm = algorithm;
    }

    /**
     * @see java.security.SignatureSpi#engineInitVerify(java.security.PublicKey)
     */
    @Override
    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
        if (publicKey == null) {
            throw new InvalidKeyException("PublicKey can not be null");
        }
        this.publicKey = publicKey;
        // Drops bytes buffered before this init, so they are not mixed into the next result.
        this.data = null;
    }

    /**
     * @see java.security.SignatureSpi#engineInitSign(java.security.PrivateKey)
     */
    @Override
    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
        if (privateKey == null) {
            throw new InvalidKeyException("PrivateKey can not be null");
        }
        // Only token-backed keys fit, because engineSign needs getToken(); any other key fails
        // here with its class name in the message.
        if (privateKey instanceof CryptoTokenPrivateKey) {
            this.privateKey = (CryptoTokenPrivateKey)privateKey;
            this.data = null;
        }
        else {
            throw new InvalidKeyException("Invalid PrivateKey: " + privateKey.getClass().getName());
        }
    }

    /**
     * @see java.security.SignatureSpi#engineUpdate(byte)
     */
    @Override
    protected void engineUpdate(byte b) throws SignatureException {
        // Wraps the byte in a one-element array so both update forms share one buffer path.
        engineUpdate(new byte[] { b }, 0, 1);
    }

    /**
     * @see java.security.SignatureSpi#engineUpdate(byte[], int, int)
     */
    @Override
    protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
        log.debug("engineUpdate: b.length = " + b.length + ", off = " + off + ", len = " + len);
        // A null buffer counts as empty. Each call builds a new array holding the old bytes and
        // then the new ones: 10 buffered bytes plus off 2, len 5 give 15 bytes, with b[2..6] at
        // positions 10..14.
        final int dataLength = data == null ? 0 : data.length;
        final byte[] result = new byte[dataLength + len];
        if (dataLength > 0) {
            System.arraycopy(data, 0, result, 0, dataLength);
        }
        System.arraycopy(b, off, result, dataLength, len);
        data = result;
    }

    /**
     * @see java.security.SignatureSpi#engineSign()
     */
    @Override
    protected byte[] engineSign() throws SignatureException {
        log.debug("engineSign: data.length = " + (data == null ? 0 : data.length) + ", algorithm: " + algorithm);
        try {
            final Pkcs11Token token = privateKey.getToken();
            byte[] signature = null;
            // Pkcs11Token.signData hashes the data itself and accepts only the SHA-based RSA and
            // ECDSA names it lists; any other name ends in an exception.
            if ("NONEwithRSA".equals(algorithm) || "NONEwithECDSA".equals(algorithm)) { // Data is already a hash
                signature = token.signHash(data, privateKey);
            }
            else {
                signature = token.signData(data, algorithm, privateKey);
            }
            return signature;
        }
        catch (Exception exc) {
            // Every failure, including a null key when only initVerify was called, is rethrown as
            // SignatureException with its message and cause.
            log.warn(exc.getMessage(), exc);
            throw new SignatureException(exc.getMessage(), exc);
        }
        finally {
            // The next operation starts from no data, as after initSign or initVerify.
            data = null;
        }
    }

    /**
     * @see java.security.SignatureSpi#engineVerify(byte[])
     */
    @Override
    protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
        try {
            // A fresh instance is used on every call. If only initSign was called, publicKey is
            // null and initVerify fails inside this try.
            final Signature signature = Signature.getInstance(algorithm);
            signature.initVerify(publicKey);
            signature.update(data);
            return signature.verify(sigBytes);
        }
        catch (Exception exc) {
            log.warn(exc.getMessage(), exc);
            throw new SignatureException(exc.getMessage(), exc);
        }
        finally {
            // The next operation starts from no data, as after initSign or initVerify.
            data = null;
        }
    }

    /**
     * @see java.security.SignatureSpi#engineSetParameter(String, Object)
     */
    @Override
    @Deprecated
    protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
        // Parameters are never stored, and this unchecked exception is thrown for every name.
        throw new UnsupportedOperationException("engineSetParameter unsupported");
    }

    /**
     * @see java.security.SignatureSpi#engineGetParameter(String)
     */
    @Override
    @Deprecated
    protected Object engineGetParameter(String param) throws InvalidParameterException {
        throw new UnsupportedOperationException("engineGetParameter unsupported");
    }
}
