/*
 * Registers a JCA provider whose SHA1withRSA Signature service splits signing into two passes.
 * Signing with a PreparedPrivateKey that has no signature value hashes the fed data with SHA-1,
 * stores the DER DigestInfo in that key and throws DigestRequiredException; the caller reads
 * getEncodedDigestInfo, gets the RSA signature elsewhere, then signs again with a key built from
 * that value, which sign() returns unchanged. Verification buffers the data and hands it to a
 * Signature obtained by the same algorithm name.
 */
package lv.pasts.eme.provider;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.util.Arrays;
import java.util.List;

import lv.galrolia.org.bouncycastle.v170.asn1.ASN1Encoding;
import lv.galrolia.org.bouncycastle.v170.asn1.oiw.OIWObjectIdentifiers;
import lv.galrolia.org.bouncycastle.v170.asn1.x509.AlgorithmIdentifier;
import lv.galrolia.org.bouncycastle.v170.asn1.x509.DigestInfo;

public final class PreparedSignatureProvider extends Provider {

	private static final String PROVIDER_NAME = "EME-INTERNAL-PreparedSignatureProvider";
	
	private static final String SIGNATURE_TYPE = "Signature";
	private static final String ALGORITHM = "SHA1withRSA";
	private static final String[] ALIASES = {
		"SHA1withRSAEncryption",
		"SHA1/RSA",
		"SHA-1/RSA",
		"SHA1WITHRSA",
		"SHA1WITHRSAENCRYPTION"};
	
	public PreparedSignatureProvider() {
		super(
			PROVIDER_NAME,
			1.0,
			PROVIDER_NAME
		);
		
		// The custom Service builds PreparedSignature itself in newInstance, because it is an
		// inner class that needs this provider as its enclosing instance.
		putService(new ProviderService(this
			, SIGNATURE_TYPE
			, ALGORITHM
			, PreparedSignature.class
			, Arrays.asList(ALIASES)));
	}
	
	public static void registerProvider() {
		try {
			// Only one instance is added under this name, so repeated calls are harmless.
			if (Security.getProvider(PROVIDER_NAME) == null)
				Security.addProvider(new PreparedSignatureProvider());
		} catch (Exception exc) {
			// Any failure, such as a refused addProvider, is rethrown as an unchecked
			// ProviderException.
			throw new ProviderException(exc.getMessage());
		}
	}
	
	
	private final class ProviderService extends Provider.Service {
		
		public ProviderService(Provider provider, String type, String algorithm, Class serviceClass, List<String> aliases) {
			super(provider, type, algorithm, serviceClass.getName(), aliases, null);
		}

		@Override
		public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {
			String serviceType = getType();
			if (SIGNATURE_TYPE.equals(serviceType))
				return new PreparedSignature(getAlgorithm());
			throw new NoSuchAlgorithmException("Unknown type: " + serviceType);
		}

		@Override
		public boolean supportsParameter(Object parameter) {
			// Only PreparedPrivateKey is accepted, so key-based provider selection picks this
			// service just for those keys and leaves other keys to other providers.
			if (parameter != null && parameter instanceof PreparedPrivateKey)
				return true;
			return false;
		}
		
	}
	
	
	public static final class PreparedPrivateKey implements PrivateKey {
		
		private byte[] encodedDigestInfo;
		private byte[] signatureValue;
		
		/**
		 * A null value marks the first pass, where signing yields the DigestInfo instead of a
		 * signature.
		 */
		public PreparedPrivateKey(byte[] signatureValue) {
			this.signatureValue = signatureValue;
		}

		@Override
		public String getAlgorithm() {
			return "RSA";
		}

		@Override
		public byte[] getEncoded() {
			return null;
		}

		@Override
		public String getFormat() {
			return null;
		}
		
		public byte[] getEncodedDigestInfo() {
			return encodedDigestInfo;
		}
		
		public byte[] getSignatureValue() {
			return signatureValue;
		}
        
	}
	
	
	public final class PreparedSignature extends SignatureSpi {

		private String algorithm;
		private MessageDigest digest;
		private PreparedPrivateKey privateKey;
		private PublicKey publicKey;
		private byte[] buffer;
		
		PreparedSignature(String algorithm) {
			this.algorithm = algorithm;
		}

		@Override
		protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
			if (privateKey == null)
				throw new InvalidKeyException("PrivateKey can not be null");
			if (privateKey instanceof PreparedPrivateKey) {
				this.privateKey = (PreparedPrivateKey) privateKey;
				try {
					// A fresh digest per initSign drops data from earlier use, and its being
					// non-null makes the update methods hash instead of buffer.
					digest = MessageDigest.getInstance("SHA-1");
				} catch (NoSuchAlgorithmException exc) {
					throw new InvalidKeyException(exc.getMessage());
				}
			} else {
				throw new InvalidKeyException("Invalid PrivateKey: " + privateKey.getClass().getName());
			}
		}

		@Override
		protected byte[] engineSign() throws SignatureException {
			// For example, with a null value the digest of the fed data becomes a 20-byte SHA-1
			// value wrapped in a DigestInfo with the OIW SHA-1 identifier, stored in the key
			// before the exception.
			if (privateKey.signatureValue == null) {
				byte[] digestValue = digest.digest();

				AlgorithmIdentifier algorithmIdentifier = new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1);

				DigestInfo digestInfo = new DigestInfo(algorithmIdentifier, digestValue);
				try {
					privateKey.encodedDigestInfo = digestInfo.getEncoded(ASN1Encoding.DER);
				} catch (Exception exc) {
					throw new SignatureException(exc.getMessage(), exc);
				}
				// Signals the caller that the DigestInfo is now ready on the key; no signature
				// bytes are returned.
				throw new DigestRequiredException();
			}
			// The prepared value is returned as is; data hashed in this pass does not influence
			// it.
			return privateKey.signatureValue;
		}

		@Override
		protected void engineUpdate(byte b) throws SignatureException {
			if (digest != null) {
				digest.update(b);
			} else {
				// Verify mode keeps the raw bytes, since verification needs the full message for
				// the delegate.
				buffer = appendBytes(buffer, new byte[] {b}, 0, 1);
			}
		}

		@Override
		protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
			if (digest != null) {
				digest.update(b, off, len);
			} else {
				buffer = appendBytes(buffer, b, off, len);
			}
		}
		
		/**
		 * Builds a new array holding the old bytes then the slice, e.g. 3 buffered bytes plus len
		 * 2 gives a 5-byte array; a null data counts as empty.
		 */
		private byte[] appendBytes(byte[] data, byte[] b, int off, int len) {
			int dataLength = data == null ? 0 : data.length;
			byte[] result = new byte[dataLength + len];
			if (dataLength > 0) {
				System.arraycopy(data, 0, result, 0, dataLength);
			}
			System.arraycopy(b, off, result, dataLength, len);
			return result;
		}

		@Override
		protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
			if (publicKey == null)
				throw new InvalidKeyException("PublicKey can not be null");
			this.publicKey = publicKey;
			// Clearing the digest routes later updates into the buffer.
			digest = null;
		}

		@Override
		protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
			try {
				// The buffered message and the public key are handed to a separate Signature
				// instance; any failure there surfaces as SignatureException with the cause
				// attached.
				Signature signature = Signature.getInstance(algorithm);
				signature.initVerify(publicKey);
				signature.update(buffer);
				return signature.verify(sigBytes);
			} catch (Exception exc) {
				throw new SignatureException(exc.getMessage(), exc);
			}
		}

		@Deprecated
		@Override
		protected Object engineGetParameter(String param) throws InvalidParameterException {
			// Both deprecated parameter methods reject every call.
			throw new UnsupportedOperationException("engineSetParameter unsupported");
		}

		@Deprecated
		@Override
		protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
			throw new UnsupportedOperationException("engineSetParameter unsupported");
		}
		
		
	}
	
	/*
	 * This exception is thrown when no prepared signature value is
	 * available yet; the DER encoded DigestInfo is then stored in the
	 * private key so that the signature can be calculated elsewhere.
	 */
	public final class DigestRequiredException extends SignatureException {
		
		/**
		 * Private, so only this provider raises it.
		 */
		private DigestRequiredException() {
			super("digest");
		}
		
	}
	
}
