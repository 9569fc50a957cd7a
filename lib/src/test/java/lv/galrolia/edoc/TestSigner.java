/*
 * Each instance creates its own key pair, so no two tests share a certificate. The same key signs
 * data, like a card, and signs RFC 3161 time-stamp tokens as its own authority. The test classes
 * call useStandInConfig in a static block and standInConfigPresent before running, and use find to
 * pick single checks out of a validation result tree.
 */
package lv.galrolia.edoc;

import java.io.File;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;

import lv.galrolia.org.bouncycastle.v170.asn1.ASN1ObjectIdentifier;
import lv.galrolia.org.bouncycastle.v170.asn1.x500.X500Name;
import lv.galrolia.org.bouncycastle.v170.asn1.x509.AlgorithmIdentifier;
import lv.galrolia.org.bouncycastle.v170.asn1.x509.ExtendedKeyUsage;
import lv.galrolia.org.bouncycastle.v170.asn1.x509.Extension;
import lv.galrolia.org.bouncycastle.v170.asn1.x509.KeyPurposeId;
import lv.galrolia.org.bouncycastle.v170.cert.jcajce.JcaCertStore;
import lv.galrolia.org.bouncycastle.v170.cert.jcajce.JcaX509CertificateConverter;
import lv.galrolia.org.bouncycastle.v170.cert.jcajce.JcaX509v3CertificateBuilder;
import lv.galrolia.org.bouncycastle.v170.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import lv.galrolia.org.bouncycastle.v170.operator.jcajce.JcaContentSignerBuilder;
import lv.galrolia.org.bouncycastle.v170.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import lv.galrolia.org.bouncycastle.v170.tsp.TSPAlgorithms;
import lv.galrolia.org.bouncycastle.v170.tsp.TimeStampRequestGenerator;
import lv.galrolia.org.bouncycastle.v170.tsp.TimeStampTokenGenerator;
import lv.galrolia.validation.ValidationResult;
import lv.galrolia.validation.ValidationType;
import lv.pasts.eme.cert.TestPki;

/**
 * A software signer for the eDoc 2.0 tests: a fresh RSA key with a self-signed certificate, which
 * also serves as time-stamping authority. Also points the configuration at the stand-ins'
 * settings.
 */
public final class TestSigner {

    public final KeyPair keys;
    public final X509Certificate certificate;

    /**
     * Builds a 2048-bit RSA key and a certificate whose subject and issuer are the same name, with
     * serial 1 and validity from one TestPki.DAY before now to one after, so small clock
     * differences do not matter.
     */
    public TestSigner() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
        X500Name name = new X500Name("CN=Test Signer,serialNumber=PNOLV-123456-12345");
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
                new Date(now - TestPki.DAY), new Date(now + TestPki.DAY), name, keys.getPublic());
        // Critical extended key usage for time stamping, because this certificate also signs the
        // time-stamp tokens.
        builder.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
        certificate = new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
    }

    /** Signs like a card does: hashes and signs with the given JCA algorithm. */
    public byte[] sign(String algorithm, byte[] data) throws Exception {
        Signature signature = Signature.getInstance(algorithm);
        signature.initSign(keys.getPrivate());
        signature.update(data);
        return signature.sign();
    }

    /** @return an RFC 3161 token over the digest, imprint algorithm e.g. TSPAlgorithms.SHA256 */
    public byte[] timeStampToken(ASN1ObjectIdentifier digestAlgorithm, byte[] digest) throws Exception {
        // The token is signed with SHA256withRSA by this key; the SHA-1 calculator is given to the
        // generator for its certificate identifier, while the imprint algorithm comes from the
        // caller.
        TimeStampTokenGenerator generator = new TimeStampTokenGenerator(
                new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", keys.getPrivate(), certificate),
                new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(TSPAlgorithms.SHA1)),
                new ASN1ObjectIdentifier("1.2.3.4"));
        generator.addCertificates(new JcaCertStore(Collections.singletonList(certificate)));
        // The request carries the caller's algorithm and digest unchanged; the token gets serial
        // 10 and the current time.
        return generator.generate(new TimeStampRequestGenerator().generate(digestAlgorithm, digest),
                BigInteger.TEN, new Date()).getEncoded();
    }

    /** Sets galrolia.properties.url to the stand-ins' settings (system property stubs.dir). */
    public static void useStandInConfig() {
        // Does nothing when the settings are missing, leaving any earlier value of the property in
        // place.
        if (standInConfigPresent()) {
            System.setProperty("galrolia.properties.url", standInConfig().toURI().toString());
        }
    }

    public static boolean standInConfigPresent() {
        return System.getProperty("stubs.dir") != null && standInConfig().isFile();
    }

    private static File standInConfig() {
        return new File(System.getProperty("stubs.dir"), "galrolia.properties");
    }

    /** @return the first result of the type, depth first, or null */
    public static ValidationResult find(ValidationResult result, ValidationType type) {
        // Pre-order, depth first: the node itself, then each child's subtree in order; null when
        // no node has the type, so a caller that chains getStatus gets a NullPointerException.
        if (result.getType() == type) {
            return result;
        }
        for (ValidationResult child : result.getResults()) {
            ValidationResult found = find(child, type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
