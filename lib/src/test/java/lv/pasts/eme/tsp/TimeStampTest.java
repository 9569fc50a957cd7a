/*
 * Checks that TimeStamp parses an RFC 3161 token signed with an ECDSA key certified by the test
 * PKI's TSA certificate. The gen time, message imprint, signing certificate and encoding must come
 * back as built. The signature must verify only with the TSA's key. Bad input and a wrong key must
 * give distinct reason codes. setUp must run before token, because token reads the shared key
 * pair, certificate and digest.
 */
package lv.pasts.eme.tsp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;

import lv.galrolia.org.bouncycastle.v170.asn1.ASN1ObjectIdentifier;
import lv.galrolia.org.bouncycastle.v170.asn1.oiw.OIWObjectIdentifiers;
import lv.galrolia.org.bouncycastle.v170.asn1.x509.AlgorithmIdentifier;
import lv.galrolia.org.bouncycastle.v170.cert.jcajce.JcaCertStore;
import lv.galrolia.org.bouncycastle.v170.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import lv.galrolia.org.bouncycastle.v170.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import lv.galrolia.org.bouncycastle.v170.tsp.TSPAlgorithms;
import lv.galrolia.org.bouncycastle.v170.tsp.TimeStampRequestGenerator;
import lv.galrolia.org.bouncycastle.v170.tsp.TimeStampToken;
import lv.galrolia.org.bouncycastle.v170.tsp.TimeStampTokenGenerator;
import lv.pasts.eme.cert.TestPki;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * TimeStamp on a token made here with the test PKI's TSA certificate.
 */
class TimeStampTest {

    private static KeyPair tsaKeys;

    private static X509Certificate tsaCert;

    /**
     * Cut to whole seconds because the token generator by default keeps only seconds in genTime;
     * for example 12345 ms becomes 12000 ms, so the parsed time can equal this value exactly.
     */
    private static final Date GEN_TIME = new Date(System.currentTimeMillis() / 1000 * 1000);

    /**
     * SHA-256 of the UTF-8 bytes of "data", sent as the request's message imprint and later
     * compared with what TimeStamp reports.
     */
    private static byte[] digest;

    @BeforeAll
    static void setUp() throws Exception {
        tsaKeys = TestPki.newKeyPair();
        tsaCert = TestPki.get().issueTsa("Test TSA", tsaKeys.getPublic());
        digest = MessageDigest.getInstance("SHA-256").digest("data".getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Builds a token over digest with serial 1 and GEN_TIME; includeCertificate sets the request's
     * certReq flag, which decides whether the generator copies the TSA certificate from its store
     * into the token.
     */
    private static TimeStampToken token(boolean includeCertificate) throws Exception {
        TimeStampTokenGenerator generator = new TimeStampTokenGenerator(
            new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withECDSA", tsaKeys.getPrivate(), tsaCert),
            new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)),
            new ASN1ObjectIdentifier("1.2.3.4"));
        generator.addCertificates(new JcaCertStore(Collections.singletonList(tsaCert)));
        TimeStampRequestGenerator requestGenerator = new TimeStampRequestGenerator();
        requestGenerator.setCertReq(includeCertificate);
        return generator.generate(requestGenerator.generate(TSPAlgorithms.SHA256, digest), BigInteger.ONE, GEN_TIME);
    }

    @Test
    void parsesTokenAndVerifiesItsSignature() throws Exception {
        byte[] encoded = token(true).getEncoded();
        TimeStamp timeStamp = new TimeStamp(encoded);
        assertEquals(GEN_TIME, timeStamp.getGenTime());
        assertArrayEquals(digest, timeStamp.getMessageImprintDigest());
        assertEquals(TimeStampGenerator.DIGEST_ALGORITHM_SHA256, timeStamp.getMessageImprintAlgOID());
        assertEquals(tsaCert, timeStamp.getSigningCertificate());
        assertArrayEquals(encoded, timeStamp.getEncoded());
        // No exception here means the signature matched the TSA key; a fresh unrelated key must
        // then fail with reason 31.
        timeStamp.validateSignature(tsaCert.getPublicKey());

        TSPException exc = assertThrows(TSPException.class,
            () -> timeStamp.validateSignature(TestPki.newKeyPair().getPublic()));
        assertEquals(31, exc.getReason());
    }

    @Test
    void signingCertificateIsNullWhenNotIncluded() throws Exception {
        // With certReq false the token carries no certificate, so TimeStamp has none to report.
        assertNull(new TimeStamp(token(false)).getSigningCertificate());
    }

    @Test
    void unparsableTokenGivesReason21() {
        // These few bytes are not a time-stamp token; the constructor must reject them with a
        // TSPException carrying reason 21.
        TSPException exc = assertThrows(TSPException.class, () -> new TimeStamp(new byte[] { 0x30, 0x03, 0x02, 0x01, 0x01 }));
        assertEquals(21, exc.getReason());
    }
}
