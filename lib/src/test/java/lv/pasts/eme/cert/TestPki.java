/*
 * Builds one self-signed EC root CA per JVM and writes it as the only entry of a JKS truststore in
 * a temporary directory. It then points the configuration at that file, so later tests find the
 * root through the settings. Certificates, CRLs and OCSP responses are all signed by the root's
 * private key. End-entity certificates get serials from a shared counter, so no two match each
 * other or the root. get() creates the instance lazily, and every helper works on that instance's
 * root and keys.
 */
package lv.pasts.eme.cert;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.CertPath;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import lv.galrolia.conf.GalroliaConfiguration;
import lv.galrolia.org.bouncycastle.v170.asn1.ASN1Encodable;
import lv.galrolia.org.bouncycastle.v170.asn1.ASN1ObjectIdentifier;
import lv.galrolia.org.bouncycastle.v170.asn1.x500.X500Name;
import lv.galrolia.org.bouncycastle.v170.asn1.x509.BasicConstraints;
import lv.galrolia.org.bouncycastle.v170.asn1.x509.CRLNumber;
import lv.galrolia.org.bouncycastle.v170.asn1.x509.CRLReason;
import lv.galrolia.org.bouncycastle.v170.asn1.x509.ExtendedKeyUsage;
import lv.galrolia.org.bouncycastle.v170.asn1.x509.Extension;
import lv.galrolia.org.bouncycastle.v170.asn1.x509.KeyPurposeId;
import lv.galrolia.org.bouncycastle.v170.asn1.x509.KeyUsage;
import lv.galrolia.org.bouncycastle.v170.cert.X509CertificateHolder;
import lv.galrolia.org.bouncycastle.v170.cert.X509v2CRLBuilder;
import lv.galrolia.org.bouncycastle.v170.cert.X509v3CertificateBuilder;
import lv.galrolia.org.bouncycastle.v170.cert.jcajce.JcaX509CRLConverter;
import lv.galrolia.org.bouncycastle.v170.cert.jcajce.JcaX509CertificateConverter;
import lv.galrolia.org.bouncycastle.v170.cert.jcajce.JcaX509CertificateHolder;
import lv.galrolia.org.bouncycastle.v170.cert.jcajce.JcaX509ExtensionUtils;
import lv.galrolia.org.bouncycastle.v170.cert.jcajce.JcaX509v3CertificateBuilder;
import lv.galrolia.org.bouncycastle.v170.cert.ocsp.BasicOCSPResp;
import lv.galrolia.org.bouncycastle.v170.cert.ocsp.BasicOCSPRespBuilder;
import lv.galrolia.org.bouncycastle.v170.cert.ocsp.CertificateID;
import lv.galrolia.org.bouncycastle.v170.cert.ocsp.CertificateStatus;
import lv.galrolia.org.bouncycastle.v170.cert.ocsp.OCSPRespBuilder;
import lv.galrolia.org.bouncycastle.v170.cert.ocsp.RevokedStatus;
import lv.galrolia.org.bouncycastle.v170.cert.ocsp.jcajce.JcaBasicOCSPRespBuilder;
import lv.galrolia.org.bouncycastle.v170.jce.provider.BouncyCastleProvider;
import lv.galrolia.org.bouncycastle.v170.operator.ContentSigner;
import lv.galrolia.org.bouncycastle.v170.operator.DigestCalculator;
import lv.galrolia.org.bouncycastle.v170.operator.bc.BcDigestCalculatorProvider;
import lv.galrolia.org.bouncycastle.v170.operator.jcajce.JcaContentSignerBuilder;

/**
 * In-memory test PKI shared by the library's tests: a root CA written to a truststore.jks in a
 * temporary directory, which the configuration (<tt>cert.truststore.jks</tt>) points at, and
 * helpers to issue certificates and CRLs. The configuration and TrustStore's default store are
 * loaded once per JVM, so every test that needs settings takes them from here (call
 * {@link #get()} before anything reads the configuration).
 */
public final class TestPki {

    /**
     * One day in milliseconds (86,400,000). The 24L makes the product a long, so spans like 3650 *
     * DAY are computed in long arithmetic.
     */
    public static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * Set once by get() and read only under the class lock.
     */
    private static TestPki instance;

    public final File dir;

    public final KeyPair rootKeys;

    public final X509Certificate root;

    /**
     * Issued serials start at 1001, because incrementAndGet runs before the first use. They stay
     * apart from the root's serial 1, and the atomic counter keeps them distinct across concurrent
     * issue calls.
     */
    private final AtomicLong serials = new AtomicLong(1000);

    /**
     * Only one thread at a time can get past the null check, so one instance is built. If the
     * constructor throws, the exception is wrapped, instance stays null, and the next call tries
     * again.
     */
    public static synchronized TestPki get() {
        if (instance == null) {
            try {
                instance = new TestPki();
            } catch (Exception exc) {
                throw new IllegalStateException(exc);
            }
        }
        return instance;
    }

    private TestPki() throws Exception {
        // Registers the BouncyCastle provider. If a provider of that name is already installed,
        // addProvider leaves the list unchanged.
        Security.addProvider(new BouncyCastleProvider());
        dir = Files.createTempDirectory("testpki").toFile();
        // deleteOnExit removes only an empty directory. Registered files are deleted in reverse
        // order, so the truststore file, registered later, goes first.
        dir.deleteOnExit();
        rootKeys = newKeyPair();
        Date now = new Date();
        X500Name rootName = new X500Name("CN=Test Root CA,O=Test,C=LV");
        // Self-signed: issuer and subject are the same name, the serial is 1, and the root is
        // valid from a year ago to ten years ahead, so short-lived test certificates fall inside
        // its validity.
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(rootName, BigInteger.ONE,
            new Date(now.getTime() - 365 * DAY), new Date(now.getTime() + 3650 * DAY), rootName, rootKeys.getPublic());
        JcaX509ExtensionUtils extUtils = new JcaX509ExtensionUtils();
        // Critical CA flag, plus keyCertSign and cRLSign key usage, so certificates and CRLs
        // signed by this key can chain to it.
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
        builder.addExtension(Extension.subjectKeyIdentifier, false, extUtils.createSubjectKeyIdentifier(rootKeys.getPublic()));
        root = toCertificate(builder.build(signer(rootKeys.getPrivate())));

        KeyStore trustStore = KeyStore.getInstance("JKS");
        // Loading with null initialises an empty keystore, which setCertificateEntry requires.
        trustStore.load(null, null);
        trustStore.setCertificateEntry("root", root);
        File trustStoreFile = new File(dir, "truststore.jks");
        try (OutputStream out = new FileOutputStream(trustStoreFile)) {
            trustStore.store(out, "changeit".toCharArray());
        }
        trustStoreFile.deleteOnExit();
        // An absolute path, so the setting does not depend on the working directory of whoever
        // reads it.
        GalroliaConfiguration.setProperty("cert.truststore.jks", trustStoreFile.getAbsolutePath());
        GalroliaConfiguration.setProperty("cert.truststore.jks.password", "changeit");
    }

    /**
     * A 256-bit EC key pair. Every key here comes from this method, which matches the ECDSA signer
     * below.
     */
    public static KeyPair newKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        return generator.generateKeyPair();
    }

    /**
     * SHA256withECDSA needs an EC private key.
     */
    private static ContentSigner signer(PrivateKey key) throws Exception {
        return new JcaContentSignerBuilder("SHA256withECDSA").build(key);
    }

    private static X509Certificate toCertificate(X509CertificateHolder holder) throws Exception {
        return new JcaX509CertificateConverter().getCertificate(holder);
    }

    /**
     * Issues an end-entity certificate (key usage digitalSignature, nonRepudiation) by the root.
     *
     * @param extensions more extensions, as (oid, critical, value) triples
     */
    public X509Certificate issue(String commonName, PublicKey key, Date notBefore, Date notAfter, Object... extensions)
        throws Exception {
        // The issuer name is taken from the root certificate's subject. The subject is
        // CN=<commonName>,O=Test,C=LV, and the serial comes from the shared counter.
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(root, BigInteger.valueOf(serials.incrementAndGet()),
            notBefore, notAfter, new X500Name("CN=" + commonName + ",O=Test,C=LV"), key);
        JcaX509ExtensionUtils extUtils = new JcaX509ExtensionUtils();
        // The authority key identifier of the root and the subject key identifier of the given key
        // let path builders link the certificate to the root.
        builder.addExtension(Extension.authorityKeyIdentifier, false, extUtils.createAuthorityKeyIdentifier(root));
        builder.addExtension(Extension.subjectKeyIdentifier, false, extUtils.createSubjectKeyIdentifier(key));
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
        // Reads the varargs three at a time. For example, issueTsa passes (oid, true, value),
        // giving one pass of the loop. A count that is not a multiple of three ends with
        // ArrayIndexOutOfBoundsException, and wrong types throw ClassCastException.
        for (int i = 0; i < extensions.length; i += 3) {
            builder.addExtension((ASN1ObjectIdentifier) extensions[i], (Boolean) extensions[i + 1], (ASN1Encodable) extensions[i + 2]);
        }
        return toCertificate(builder.build(signer(rootKeys.getPrivate())));
    }

    /**
     * A certificate valid from a year ago for a year from now.
     */
    public X509Certificate issue(String commonName, PublicKey key, Object... extensions) throws Exception {
        // Validity runs from 365 days before now to 365 days after now.
        long now = System.currentTimeMillis();
        return issue(commonName, key, new Date(now - 365 * DAY), new Date(now + 365 * DAY), extensions);
    }

    /**
     * A TSA certificate: extended key usage timeStamping, critical.
     */
    public X509Certificate issueTsa(String commonName, PublicKey key) throws Exception {
        // One critical extended key usage triple, with timeStamping as the only purpose.
        return issue(commonName, key, Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
    }

    /**
     * A CRL of the root, issued a day ago, next update in a day, revoking the certificates at
     * the given time (key compromise).
     */
    public X509CRL crl(Date revocationTime, X509Certificate... revoked) throws Exception {
        long now = System.currentTimeMillis();
        // thisUpdate is a day ago, nextUpdate a day ahead, and the root's own key signs the CRL.
        return crl(rootKeys.getPrivate(), new Date(now - DAY), new Date(now + DAY), revocationTime, revoked);
    }

    /**
     * A CRL with the root as issuer, signed with the given key.
     */
    public X509CRL crl(PrivateKey signingKey, Date thisUpdate, Date nextUpdate, Date revocationTime,
        X509Certificate... revoked) throws Exception {
        // The issuer is always the root's subject. A signingKey other than the root's gives a CRL
        // that names the root but whose signature does not match the root's public key.
        X509v2CRLBuilder builder = new X509v2CRLBuilder(new JcaX509CertificateHolder(root).getSubject(), thisUpdate);
        builder.setNextUpdate(nextUpdate);
        // Every CRL built here carries CRL number 1.
        builder.addExtension(Extension.cRLNumber, false, new CRLNumber(BigInteger.ONE));
        // Each revoked certificate becomes an entry keyed by its serial, with the same time and
        // the keyCompromise reason. An empty array gives a CRL with no entries.
        for (X509Certificate cert : revoked) {
            builder.addCRLEntry(cert.getSerialNumber(), revocationTime, CRLReason.keyCompromise);
        }
        return new JcaX509CRLConverter().getCRL(builder.build(signer(signingKey)));
    }

    /**
     * A DER OCSPResponse of the root (root certificate included, SHA-1 CertID, produced now) with
     * the status of the certificate: good, or revoked at the time when it is not null.
     */
    public byte[] ocspResponse(X509Certificate cert, Date revocationTime) throws Exception {
        // One SHA-1 calculator serves both the CertID hashes and the responder key ID.
        DigestCalculator sha1 = new BcDigestCalculatorProvider().get(CertificateID.HASH_SHA1);
        CertificateID id = new CertificateID(sha1, new JcaX509CertificateHolder(root), cert.getSerialNumber());
        // The responder is identified by a hash of the root's public key, not by its name.
        BasicOCSPRespBuilder builder = new JcaBasicOCSPRespBuilder(root.getPublicKey(), sha1);
        // A null revocationTime means the status is GOOD.
        builder.addResponse(id, (revocationTime == null) ? CertificateStatus.GOOD
            : new RevokedStatus(revocationTime, CRLReason.keyCompromise));
        // Signed by the root with producedAt set to now, and the root certificate embedded, so a
        // client can check the signature without other input.
        BasicOCSPResp basicResponse = builder.build(signer(rootKeys.getPrivate()),
            new X509CertificateHolder[] { new JcaX509CertificateHolder(root) }, new Date());
        // Wraps the basic response in an OCSPResponse with status successful and returns its DER
        // encoding.
        return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, basicResponse).getEncoded();
    }

    /**
     * Keeps the certificates in the order given; by CertPath convention, the end entity comes
     * first and the trust anchor is left out.
     */
    public static CertPath path(X509Certificate... certs) throws Exception {
        return CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(certs));
    }
}
