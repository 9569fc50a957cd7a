/*
 * Builds a detached CMS signed-data container with Bouncy Castle in which the signature value is
 * left empty. The anonymous ContentSigner hands Bouncy Castle a buffer to write to, and Bouncy
 * Castle writes the DER-encoded signed attributes into it. The attribute generator replaces the
 * default signed attributes with exactly three: content type, message digest and signing
 * certificate v2. Only after the container is generated is the buffer copied into signableBytes,
 * so getSignableBytes gives a result only after sign has returned normally.
 */
package lv.galrolia.pdf.signature;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Map;

import lv.galrolia.org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface;
import lv.galrolia.org.bouncycastle.v170.asn1.ASN1EncodableVector;
import lv.galrolia.org.bouncycastle.v170.asn1.ASN1ObjectIdentifier;
import lv.galrolia.org.bouncycastle.v170.asn1.DEROctetString;
import lv.galrolia.org.bouncycastle.v170.asn1.DERSet;
import lv.galrolia.org.bouncycastle.v170.asn1.cms.Attribute;
import lv.galrolia.org.bouncycastle.v170.asn1.cms.AttributeTable;
import lv.galrolia.org.bouncycastle.v170.asn1.cms.CMSAttributes;
import lv.galrolia.org.bouncycastle.v170.asn1.ess.ESSCertIDv2;
import lv.galrolia.org.bouncycastle.v170.asn1.ess.SigningCertificateV2;
import lv.galrolia.org.bouncycastle.v170.asn1.pkcs.PKCSObjectIdentifiers;
import lv.galrolia.org.bouncycastle.v170.asn1.x509.AlgorithmIdentifier;
import lv.galrolia.org.bouncycastle.v170.asn1.x509.GeneralName;
import lv.galrolia.org.bouncycastle.v170.asn1.x509.GeneralNames;
import lv.galrolia.org.bouncycastle.v170.asn1.x509.IssuerSerial;
import lv.galrolia.org.bouncycastle.v170.cert.X509CertificateHolder;
import lv.galrolia.org.bouncycastle.v170.cert.jcajce.JcaX509CertificateHolder;
import lv.galrolia.org.bouncycastle.v170.cms.CMSAttributeTableGenerator;
import lv.galrolia.org.bouncycastle.v170.cms.CMSException;
import lv.galrolia.org.bouncycastle.v170.cms.CMSSignedDataGenerator;
import lv.galrolia.org.bouncycastle.v170.cms.SignerInfoGenerator;
import lv.galrolia.org.bouncycastle.v170.cms.SignerInfoGeneratorBuilder;
import lv.galrolia.org.bouncycastle.v170.operator.ContentSigner;
import lv.galrolia.org.bouncycastle.v170.operator.DefaultSignatureAlgorithmIdentifierFinder;
import lv.galrolia.org.bouncycastle.v170.operator.OperatorCreationException;
import lv.galrolia.org.bouncycastle.v170.operator.bc.BcDigestCalculatorProvider;

/**
 * Builds the CMS container (CAdES, detached) of a new PDF signature for an external signer. The
 * PDF writer passes the signed byte ranges to {@link #sign(InputStream)}; the container gets the
 * signed attributes (content type, message digest, signing certificate v2) and an empty
 * signature value. The signer signs {@link #getSignableBytes()}, and the value is put in later.
 */
public class SignatureInterfaceImpl implements SignatureInterface {

    /**
     * The JCA name is resolved to an algorithm identifier only inside sign, so an unknown name
     * fails there as an IOException and not in the constructor.
     */
    private final String signatureMethodAlgorithm;
    private final X509Certificate signingCertificate;
    /**
     * Stays null until sign succeeds; each later successful call replaces it, and a failed call
     * leaves the previous value in place.
     */
    private byte[] signableBytes;

    /**
     * @param signatureMethodAlgorithm JCA name, e.g. SHA256withRSA
     * @param signingCertificate the signer's certificate
     */
    public SignatureInterfaceImpl(String signatureMethodAlgorithm, X509Certificate signingCertificate) {
        this.signatureMethodAlgorithm = signatureMethodAlgorithm;
        this.signingCertificate = signingCertificate;
    }

    @Override
    public byte[] sign(InputStream content) throws IOException {
        try {
            // For example, SHA256withRSA resolves to sha256WithRSAEncryption; an unknown name
            // throws IllegalArgumentException, which is wrapped below.
            final AlgorithmIdentifier signatureAlgorithm =
                    new DefaultSignatureAlgorithmIdentifierFinder().find(signatureMethodAlgorithm);
            // Receives the DER signed attributes that Bouncy Castle writes to the signer's stream,
            // which are exactly the bytes the external signer must sign.
            final ByteArrayOutputStream toBeSigned = new ByteArrayOutputStream();
            ContentSigner externalSigner = new ContentSigner() {
                @Override
                public AlgorithmIdentifier getAlgorithmIdentifier() {
                    return signatureAlgorithm;
                }

                @Override
                public OutputStream getOutputStream() {
                    return toBeSigned;
                }

                @Override
                public byte[] getSignature() {
                    // An empty value gives the container an empty signature octet string that can
                    // be filled in later; returning null here would not give that.
                    return new byte[0];
                }
            };

            X509CertificateHolder certificate = new JcaX509CertificateHolder(signingCertificate);
            // Built once before the builder and reused by every getAttributes call, so the
            // certificate is hashed only once per sign.
            final Attribute signingCertificateV2 = signingCertificateAttribute(certificate);
            SignerInfoGenerator signerInfoGenerator = new SignerInfoGeneratorBuilder(new BcDigestCalculatorProvider())
                    .setSignedAttributeGenerator(new CMSAttributeTableGenerator() {
                        @Override
                        public AttributeTable getAttributes(Map parameters) {
                            ASN1EncodableVector attributes = new ASN1EncodableVector();
                            attributes.add(new Attribute(CMSAttributes.contentType,
                                    new DERSet((ASN1ObjectIdentifier) parameters.get(CONTENT_TYPE))));
                            attributes.add(new Attribute(CMSAttributes.messageDigest,
                                    new DERSet(new DEROctetString((byte[]) parameters.get(DIGEST)))));
                            // Because the table holds only these three entries, no signing-time
                            // attribute is included.
                            attributes.add(signingCertificateV2);
                            return new AttributeTable(attributes);
                        }
                    })
                    .build(externalSigner, certificate);

            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            generator.addSignerInfoGenerator(signerInfoGenerator);
            generator.addCertificate(certificate);
            // Passing false leaves the content out of the container, so the signature is detached.
            // The input stream is read once, through StreamProcessable.
            byte[] container = generator.generate(new StreamProcessable(content), false).getEncoded();
            // The buffer is complete only after generate has built the signer info, so this
            // assignment must follow it.
            signableBytes = toBeSigned.toByteArray();
            return container;
        } catch (CMSException | OperatorCreationException | CertificateEncodingException
                | NoSuchAlgorithmException | IllegalArgumentException e) {
            // Every failure, including an unknown algorithm name, reaches the PDF writer as an
            // IOException, which is the only checked exception sign declares.
            throw new IOException("Cannot create the signature container: " + e.getMessage(), e);
        }
    }

    /**
     * The signing-certificate-v2 attribute: the SHA-256 hash of the certificate with its issuer
     * and serial number.
     */
    private static Attribute signingCertificateAttribute(X509CertificateHolder certificate)
            throws NoSuchAlgorithmException, IOException {
        // Hashes the whole DER-encoded certificate with SHA-256, which is the default hash of
        // ESSCertIDv2, so no hash algorithm is given to the constructor.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded());
        // The issuer is given as a directory-name GeneralName and paired with the serial number,
        // which together identify the certificate.
        IssuerSerial issuerSerial = new IssuerSerial(new GeneralNames(new GeneralName(certificate.getIssuer())),
                certificate.getSerialNumber());
        ESSCertIDv2 certId = new ESSCertIDv2(hash, issuerSerial);
        return new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2,
                new DERSet(new SigningCertificateV2(new ESSCertIDv2[] {certId})));
    }

    /**
     * @return the DER-encoded signed attributes to be signed with the signature method, or null
     *         before the document was written
     */
    public byte[] getSignableBytes() {
        return signableBytes;
    }
}
