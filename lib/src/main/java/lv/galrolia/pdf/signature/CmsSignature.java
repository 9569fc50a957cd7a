/*
 * Wraps a CMS SignedData structure parsed from bytes and reads the first signer's signed
 * attributes, signing time, certificates, CRLs, timestamp token and embedded OCSP responses. Two
 * methods rewrite it: one inserts an externally computed signature value and one attaches a
 * timestamp token as an unsigned attribute. Each rewrite replaces the signedData field with a
 * newly built object and sets the modified flag, and every reader consults whatever object the
 * field currently holds. Nearly every method works on the first signer returned by the signer
 * store and throws if the structure has no signer.
 */
package lv.galrolia.pdf.signature;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import lv.galrolia.org.bouncycastle.v170.asn1.ASN1Encodable;
import lv.galrolia.org.bouncycastle.v170.asn1.ASN1GeneralizedTime;
import lv.galrolia.org.bouncycastle.v170.asn1.ASN1InputStream;
import lv.galrolia.org.bouncycastle.v170.asn1.ASN1ObjectIdentifier;
import lv.galrolia.org.bouncycastle.v170.asn1.ASN1Sequence;
import lv.galrolia.org.bouncycastle.v170.asn1.ASN1Set;
import lv.galrolia.org.bouncycastle.v170.asn1.ASN1TaggedObject;
import lv.galrolia.org.bouncycastle.v170.asn1.ASN1UTCTime;
import lv.galrolia.org.bouncycastle.v170.asn1.DEROctetString;
import lv.galrolia.org.bouncycastle.v170.asn1.DERSet;
import lv.galrolia.org.bouncycastle.v170.asn1.cms.Attribute;
import lv.galrolia.org.bouncycastle.v170.asn1.cms.AttributeTable;
import lv.galrolia.org.bouncycastle.v170.asn1.cms.CMSAttributes;
import lv.galrolia.org.bouncycastle.v170.asn1.cms.SignerInfo;
import lv.galrolia.org.bouncycastle.v170.asn1.ocsp.BasicOCSPResponse;
import lv.galrolia.org.bouncycastle.v170.asn1.ocsp.OCSPObjectIdentifiers;
import lv.galrolia.org.bouncycastle.v170.asn1.pkcs.PKCSObjectIdentifiers;
import lv.galrolia.org.bouncycastle.v170.cert.X509CRLHolder;
import lv.galrolia.org.bouncycastle.v170.cert.X509CertificateHolder;
import lv.galrolia.org.bouncycastle.v170.cert.jcajce.JcaX509CertificateConverter;
import lv.galrolia.org.bouncycastle.v170.cert.ocsp.BasicOCSPResp;
import lv.galrolia.org.bouncycastle.v170.cert.ocsp.OCSPException;
import lv.galrolia.org.bouncycastle.v170.cert.ocsp.OCSPResp;
import lv.galrolia.org.bouncycastle.v170.cert.ocsp.OCSPRespBuilder;
import lv.galrolia.org.bouncycastle.v170.cms.CMSException;
import lv.galrolia.org.bouncycastle.v170.cms.CMSProcessableByteArray;
import lv.galrolia.org.bouncycastle.v170.cms.CMSSignedData;
import lv.galrolia.org.bouncycastle.v170.cms.CMSSignedDataGenerator;
import lv.galrolia.org.bouncycastle.v170.cms.SignerInfoGenerator;
import lv.galrolia.org.bouncycastle.v170.cms.SignerInfoGeneratorBuilder;
import lv.galrolia.org.bouncycastle.v170.cms.SignerInformation;
import lv.galrolia.org.bouncycastle.v170.cms.SignerInformationStore;
import lv.galrolia.org.bouncycastle.v170.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import lv.galrolia.org.bouncycastle.v170.operator.DigestCalculatorProvider;
import lv.galrolia.org.bouncycastle.v170.operator.OperatorCreationException;
import lv.galrolia.org.bouncycastle.v170.operator.bc.BcDigestCalculatorProvider;
import lv.galrolia.org.bouncycastle.v170.util.Store;
import lv.pasts.eme.cert.CertValidator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CmsSignature {
	private static final Logger logger = LogManager.getLogger(CmsSignature.class);

	/**
	 * Key of the unsigned attribute written by addTimestamp and read back by getTimestampToken.
	 */
	public static final ASN1ObjectIdentifier timestampAttributeOid = PKCSObjectIdentifiers.id_aa_signatureTimeStampToken;
	public static final ASN1ObjectIdentifier messageDigestOid = new ASN1ObjectIdentifier("1.2.840.113549.1.9.4");
	/**
	 * Looked up among the first signer's signed attributes by getOcspResponses, whose value is
	 * expected to be a sequence of tagged entries.
	 */
	public static final ASN1ObjectIdentifier revocationInfoArchivalOid =
			new ASN1ObjectIdentifier("1.2.840.113583.1.1.8");

	/**
	 * Never edited in place; rewriting methods assign a newly generated structure here.
	 */
	private CMSSignedData signedData;
	/**
	 * False after construction; both rewriting methods set it to true, and only setModified clears
	 * it again.
	 */
	private boolean modified;

	/**
	 * Parsing happens eagerly, so malformed bytes fail here with CMSException.
	 */
	public CmsSignature(byte[] signedDataBytes) throws CMSException {
		signedData = new CMSSignedData(signedDataBytes);
		modified = false;
	}

	public CMSSignedData getSignedData() {
		return signedData;
	}

	public boolean isModified() {
		return modified;
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}

	/**
	 * Rebuilds the structure so the first signer keeps its identifier, algorithms, signed and
	 * unsigned attributes, but carries the given bytes as its signature value.
	 */
	public synchronized void replaceSignatureValue(byte[] signatureValue)
			throws OperatorCreationException, CMSException {

		DigestCalculatorProvider digestCalculatorProvider = new BcDigestCalculatorProvider();

		SignerInfoGeneratorBuilder signerInfoGeneratorBuilder = new SignerInfoGeneratorBuilder(digestCalculatorProvider);
		// The built generator only supplies the digest and certificate plumbing that
		// CMSSignedDataGenerator expects; the SignerInfo it would produce is replaced by the
		// override below.
		signerInfoGeneratorBuilder.setDirectSignature(false);

		Store store = signedData.getCertificates();
		Collection<SignerInformation> signers = signedData.getSignerInfos().getSigners();

		// Only the first signer is used; an empty signer collection makes next() throw
		// NoSuchElementException.
		SignerInformation signerInformation = signers.iterator().next();
		logger.debug(signerInformation.getEncryptionAlgOID());
		// The signer's certificate must be in the embedded store, otherwise next() throws.
		X509CertificateHolder signingCertificateHolder =
				(X509CertificateHolder) store.getMatches(signerInformation.getSID()).iterator().next();

		// The existing signer's digest and encryption algorithm OIDs are passed on so the rebuilt
		// generator uses the same algorithms.
		SignerInfoGenerator signerInfoGenerator = signerInfoGeneratorBuilder.build(
				new SignatureAlgorithms(signerInformation.getDigestAlgOID(),
						signerInformation.getEncryptionAlgOID()),
				signingCertificateHolder);

		// The override ignores contentType and returns the first signer's existing fields with
		// only the signature octets swapped; it runs during generate below, while signedData still
		// holds the old structure.
		signerInfoGenerator = new SignerInfoGenerator(signerInfoGenerator, null, null) {

			@Override
			public SignerInfo generate(ASN1ObjectIdentifier contentType) throws CMSException {
				SignerInformationStore store = signedData.getSignerInfos();
				SignerInformation information = store.getSigners().iterator().next();
				SignerInfo info = information.toASN1Structure();

				return new SignerInfo(
						info.getSID(),
						info.getDigestAlgorithm(),
						info.getAuthenticatedAttributes(),
						info.getDigestEncryptionAlgorithm(),
						new DEROctetString(signatureValue),
						info.getUnauthenticatedAttributes());
			}
		};

		final CMSSignedDataGenerator signedDataGenerator = new CMSSignedDataGenerator();
		signedDataGenerator.addSignerInfoGenerator(signerInfoGenerator);
		// Certificates from the current structure are carried over into the rebuilt one.
		signedDataGenerator.addCertificates(signedData.getCertificates());

		// The single-argument generate produces detached content, so the empty byte array is not
		// embedded; the result holds exactly one signer because one generator was added.
		signedData = signedDataGenerator.generate(new CMSProcessableByteArray(new byte[0]));

		modified = true;
	}

	/**
	 * Throws CMSException if the token does not parse as CMS SignedData.
	 */
	public void addTimestamp(byte[] timestampToken) throws CMSException {
		Collection<SignerInformation> signers = signedData.getSignerInfos().getSigners();

		Hashtable<ASN1ObjectIdentifier, Attribute> unsignedAttributes = new Hashtable<ASN1ObjectIdentifier, Attribute>();
		final Attribute timestampAttr =
				new Attribute(timestampAttributeOid,
						new DERSet(new CMSSignedData(timestampToken).toASN1Structure()));
		// The table holds only this attribute, so any unsigned attributes the first signer had are
		// replaced, not merged.
		unsignedAttributes.put(timestampAttr.getAttrType(), timestampAttr);

		SignerInformation signerInformation = SignerInformation.replaceUnsignedAttributes(signers.iterator().next(),
				new AttributeTable(unsignedAttributes));

		// The new signer store is a singleton, so only the first signer survives in the result.
		signedData =
				CMSSignedData.replaceSigners(signedData, new SignerInformationStore(Collections.singletonList(signerInformation)));

		modified = true;
	}

	/**
	 * Returns the DER encoding of the value that addTimestamp stored, or null when the first
	 * signer has no unsigned attributes or no timestamp attribute.
	 */
	public byte[] getTimestampToken() throws IOException {
		Collection<SignerInformation> signers = signedData.getSignerInfos().getSigners();

		SignerInformation signerInformation = signers.iterator().next();
		if (signerInformation != null) {
			AttributeTable unsignedAttrs = signerInformation.getUnsignedAttributes();
			if (unsignedAttrs != null) {
				Attribute attr = unsignedAttrs.get(timestampAttributeOid);
				if (attr != null) {
					// Only the first value of the attribute set is returned.
					return attr.getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded();
				}
			}
		}

		return null;
	}

	/**
	 * Returns a one-element list holding the first OCSP response that can be extracted from a
	 * tag-1 entry, or null, not an empty list, when the attribute is absent or nothing is found.
	 */
	public List<byte[]> getOcspResponses() throws IOException, OCSPException {
		AttributeTable table = getSignedAttributes();
		if (table != null) {
			Attribute revocationInfoAttr = table.get(revocationInfoArchivalOid);
			if (revocationInfoAttr != null) {
				ASN1Set set = revocationInfoAttr.getAttrValues();
				ASN1Sequence seq = (ASN1Sequence) set.getObjectAt(0);
				for (int i = 0; i < seq.size(); i++) {
					// Every entry is cast to a tagged object, so an untagged entry throws
					// ClassCastException.
					ASN1TaggedObject tagged = (ASN1TaggedObject) seq.getObjectAt(i);
					if (tagged.getTagNo() == 1) {
						ASN1Sequence seqin = (ASN1Sequence) tagged.getBaseObject();
						byte[] bytes = extractOcspResponse(seqin);
						if (bytes != null) {
							return Collections.singletonList(bytes);
						}
					}
				}
			}
		}

		return null;
	}

	/**
	 * Walks down the structure until a sequence starts with the basic OCSP response OID, then
	 * re-wraps that response as a complete OCSP response encoding. For SEQUENCE { ENUMERATED, [0]
	 * SEQUENCE { OID, OCTET STRING } } the first pass skips the enumerated value, descends into
	 * the [0] sequence, whose first element is the OID, and the loop ends.
	 */
	private byte[] extractOcspResponse(ASN1Sequence seq) throws IOException, OCSPException {
		boolean noSequenceFound = false;
		// descend through nested sequences and tagged objects until the basic OCSP response type is reached
		while (!(seq.getObjectAt(0) instanceof ASN1ObjectIdentifier) ||
				!((ASN1ObjectIdentifier) seq.getObjectAt(0)).getId().equals(
						OCSPObjectIdentifiers.id_pkix_ocsp_basic.getId())) {

			noSequenceFound = true;
			// Children are scanned in order and the first sequence, or tagged object wrapping a
			// sequence, becomes the next level; a tagged object wrapping anything else ends the
			// search with null.
			for (int k = 0; k < seq.size(); k++) {
				if (seq.getObjectAt(k) instanceof ASN1Sequence) {
					seq = (ASN1Sequence) seq.getObjectAt(k);
					noSequenceFound = false;
					break;
				} else if (seq.getObjectAt(k) instanceof ASN1TaggedObject) {
					ASN1TaggedObject tag = (ASN1TaggedObject) seq.getObjectAt(k);
					if (tag.getBaseObject() instanceof ASN1Sequence) {
						seq = (ASN1Sequence) tag.getBaseObject();
						noSequenceFound = false;
						break;
					}
					else return null;
				}
			}
			// No child could be descended into, so there is nothing left to search.
			if (noSequenceFound) {
				return null;
			}
		}

		// The element after the OID must be an octet string whose content is a DER-encoded basic
		// response.
		DEROctetString os = (DEROctetString) seq.getObjectAt(1);
		ASN1InputStream inp = new ASN1InputStream(os.getOctets());
		BasicOCSPResponse resp = BasicOCSPResponse.getInstance(inp.readObject());

		// The builder wraps the basic response with a successful status, so callers receive an
		// outer OCSP response rather than the inner basic structure.
		OCSPResp ocspResp = new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, new BasicOCSPResp(resp));
		inp.close();

		return ocspResp.getEncoded();
	}

	/**
	 * Result may be null when the first signer carries no signed attributes; getOcspResponses and
	 * getSigningTime both rely on this null.
	 */
	public AttributeTable getSignedAttributes() {
		Collection<SignerInformation> signers = signedData.getSignerInfos().getSigners();
		SignerInformation signerInformation = signers.iterator().next();
		if (signerInformation != null) {
			return signerInformation.getSignedAttributes();
		}

		return null;
	}

	/**
	 * Verifies the first signer over the streamed content using only its certificate's public key,
	 * so the certificate itself is not validated here.
	 */
	public boolean verifySignature(InputStream dataStream, String jcaProvider)
			throws CMSException, CertificateException, OperatorCreationException, IOException {

		// The held structure has detached content, so it is re-parsed from its encoding together
		// with the streamed data, letting verify compute the digest over those bytes.
		CMSSignedData cmsCopy = new CMSSignedData(new StreamProcessable(dataStream), signedData.getEncoded());
		Store store = cmsCopy.getCertificates();
		Collection<SignerInformation> signers = cmsCopy.getSignerInfos().getSigners();

		SignerInformation signerInformation = signers.iterator().next();
		X509CertificateHolder signingCertificateHolder =
				(X509CertificateHolder) store.getMatches(signerInformation.getSID()).iterator().next();
		X509Certificate signingCertificate =
				new JcaX509CertificateConverter().getCertificate(signingCertificateHolder);

		JcaSimpleSignerInfoVerifierBuilder builder = new JcaSimpleSignerInfoVerifierBuilder();
		// With null the builder keeps its default provider.
		if (jcaProvider != null) {
			builder.setProvider(jcaProvider);
		}

		return signerInformation.verify(builder.build(signingCertificate.getPublicKey()));

	}

	/**
	 * Returns null when there are no signed attributes, no signing-time attribute, or a value of
	 * another type.
	 */
	public Date getSigningTime() throws ParseException {
		AttributeTable table = getSignedAttributes();
		if (table != null) {
			Attribute signingTimeAttr = table.get(CMSAttributes.signingTime);
			if (signingTimeAttr != null) {
				ASN1Encodable signingTime = signingTimeAttr.getAttrValues().getObjectAt(0);
				if (signingTime instanceof ASN1UTCTime) {
					// getAdjustedDate expands the two-digit year, e.g. 49 becomes 2049 and 50
					// becomes 1950.
					return ((ASN1UTCTime) signingTime).getAdjustedDate();
				} else if (signingTime instanceof ASN1GeneralizedTime) {
					return ((ASN1GeneralizedTime) signingTime).getDate();
				}
			}
		}

		return null;
	}

	public X509Certificate getSigningCertificate() throws CertificateException, IOException {
		X509CertificateHolder signingCertificateHolder = findSigningCertificateHolder();

		// Throws NoSuchElementException through findSigningCertificateHolder when no certificate
		// matches the signer.
		return CertValidator.parse(signingCertificateHolder.getEncoded());
	}

	private X509CertificateHolder findSigningCertificateHolder() {
		Store store = signedData.getCertificates();
		Collection<SignerInformation> signers = signedData.getSignerInfos().getSigners();

		SignerInformation signerInformation = signers.iterator().next();
		return (X509CertificateHolder)
				store.getMatches(signerInformation.getSID()).iterator().next();
	}

	/**
	 * Passing null to getMatches returns every certificate; holders equal to the signing
	 * certificate are skipped, so the list is empty when the store holds only that one.
	 */
	public List<byte[]> getOtherCertificates() throws CertificateException, IOException {
		List<byte[]> list = new ArrayList<byte[]>();

		X509CertificateHolder signingCertificateHolder = findSigningCertificateHolder();

		Store store = signedData.getCertificates();
		Iterator iterator = store.getMatches(null).iterator();
		while (iterator.hasNext()) {
			X509CertificateHolder certificateHolder = (X509CertificateHolder) iterator.next();
			if (!certificateHolder.equals(signingCertificateHolder)) {
				list.add(certificateHolder.getEncoded());
			}
		}

		return list;
	}

	/**
	 * Returns null, not an empty list, when the structure carries no CRLs, since the list is
	 * created only on the first CRL.
	 */
	public List<byte[]> getCrls() throws IOException {
		List<byte[]> list = null;
		Store store = signedData.getCRLs();
		Iterator iterator = store.getMatches(null).iterator();
		while (iterator.hasNext()) {
			X509CRLHolder holder = (X509CRLHolder) iterator.next();
			if (list == null) {
				list = new ArrayList<byte[]>();
			}

			list.add(holder.getEncoded());
		}

		return list;
	}

}
