/*
 * Runs Pkcs11Token, CryptoTokenStore and the JCA provider against a SoftHSM token made by
 * SoftHsmToken.prepare(). The module must expose exactly one token holding two certificates.
 * loadToken() sorts them into a signing and an authentication certificate, and every test shares
 * that token through static fields. Tests that change the user PIN or a stored certificate put it
 * back in finally, because later tests answer the PIN "1234" and expect the original certificate.
 * Keys come from getPrivateKey() with a Pins callback. Signing goes through the token's provider,
 * while verification is done in software with the certificate's public key.
 */
package lv.eme.pkcs11;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import lv.galrolia.org.bouncycastle.v170.asn1.x509.Extension;
import lv.galrolia.org.bouncycastle.v170.asn1.x509.KeyUsage;
import lv.galrolia.org.bouncycastle.v170.cert.jcajce.JcaX509v3CertificateBuilder;
import lv.galrolia.org.bouncycastle.v170.operator.jcajce.JcaContentSignerBuilder;
import lv.pasts.eme.cert.TestPki;

/**
 * Pkcs11Token, CryptoTokenStore and the JCA provider against the SoftHSM test token.
 */
class Pkcs11TokenTest {

    private static final byte[] DATA = "signed by the token".getBytes(StandardCharsets.UTF_8);

    private static CryptoToken token;

    private static CryptoTokenCertificate signCert;

    private static CryptoTokenCertificate authCert;

    @BeforeAll
    static void loadToken() throws Exception {
        SoftHsmToken.prepare();
        final List<CryptoToken> tokens = CryptoTokenStore.getInstance().loadTokens("softhsm", SoftHsmToken.modulePath());
        assertEquals(1, tokens.size());
        token = tokens.get(0);
        for (CryptoTokenCertificate cert : token.getCertificates()) {
            // Index 1 of the X.509 KeyUsage bits is nonRepudiation. A certificate with it becomes
            // the signing certificate, and any other becomes the authentication certificate, the
            // last one seen winning.
            if (cert.getCertificate().getKeyUsage()[1]) {
                signCert = cert;
            }
            else {
                authCert = cert;
            }
        }
        assertNotNull(signCert);
        assertNotNull(authCert);
    }

    /** Callback answering the given PINs in turn and recording the retry flags */
    private static final class Pins implements CryptoTokenCallback {
        /**
         * Answers are handed out in order. A null answer stays null, and once the list is used up
         * the callback answers null.
         */
        private final List<char[]> pins = new ArrayList<char[]>();
        private final List<Boolean> retries = new ArrayList<Boolean>();

        Pins(String... answers) {
            for (String answer : answers) {
                pins.add(answer == null ? null : answer.toCharArray());
            }
        }

        @Override
        public char[] getUserPIN(CryptoTokenInfo tokenInfo, long sessionId, X509Certificate cert, boolean pinRetry) {
            // Each PIN request must name the token that was loaded.
            assertEquals(token.getTokenSerial(), tokenInfo.getTokenSerial());
            retries.add(pinRetry);
            return pins.isEmpty() ? null : pins.remove(0);
        }
    }

    private static boolean verifies(X509Certificate cert, String algorithm, byte[] signature) throws Exception {
        final Signature verifier = Signature.getInstance(algorithm);
        verifier.initVerify(cert.getPublicKey());
        verifier.update(DATA);
        return verifier.verify(signature);
    }

    /**
     * The provider check shows that plain Signature.getInstance(algorithm) picks Pkcs11Provider
     * when it is given a token key.
     */
    private static byte[] sign(PrivateKey key, String algorithm) throws Exception {
        final Signature signer = Signature.getInstance(algorithm);
        signer.initSign(key);
        signer.update(DATA);
        final byte[] signature = signer.sign();
        assertEquals(Pkcs11Provider.PROVIDER_NAME, signer.getProvider().getName());
        return signature;
    }

    @Test
    void signsThroughJcaProviderAndOtherKeysFallThrough() throws Exception {
        // More PIN answers are supplied than are needed; this test does not check how many the
        // token asks for.
        final CryptoTokenPrivateKey key = token.getPrivateKey(signCert, new Pins("1234", "1234", "1234", "1234", "1234", "1234", "1234"));
        assertTrue(key instanceof CryptoTokenPrivateKeyRSA);
        final X509Certificate cert = signCert.getCertificate();
        assertTrue(verifies(cert, "SHA256withRSA", sign(key, "SHA256withRSA")));
        // the names kavis-signing's CommonSigner signs with
        final byte[] sha256 = sign(key, "SHA-256");
        // RSA PKCS#1 v1.5 signatures are deterministic, so equal bytes show that "SHA-256" and
        // "SHA256" give the same signature. Both must also verify as SHA256withRSA.
        assertArrayEquals(sha256, sign(key, "SHA256"));
        assertTrue(verifies(cert, "SHA256withRSA", sha256));
        assertTrue(verifies(cert, "SHA1withRSA", sign(key, "SHA1")));
        // Looking the certificate's alias up in the store must return the very token instance that
        // was loaded.
        assertSame(token, CryptoTokenStore.getInstance().getToken(signCert.getAlias()));
        // one object signs, then verifies, twice: each time over the data given since the last sign or verify
        final Signature again = Signature.getInstance("SHA256withRSA", Pkcs11Provider.PROVIDER_NAME);
        again.initSign(key);
        again.update(DATA);
        final byte[] first = again.sign();
        // Only this second update is pending here, so a signature equal to the first shows that
        // sign() cleared the buffered data.
        again.update(DATA);
        assertArrayEquals(first, again.sign());
        again.initVerify(cert.getPublicKey());
        for (int i = 0; i < 2; i++) {
            again.update(DATA);
            assertTrue(again.verify(first));
        }

        // A key generated in software must not be claimed by Pkcs11Provider; another provider has
        // to handle it.
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        final Signature software = Signature.getInstance("SHA256withRSA");
        software.initSign(generator.generateKeyPair().getPrivate());
        assertNotEquals(Pkcs11Provider.PROVIDER_NAME, software.getProvider().getName());
    }

    @Test
    void changesAndUnlocksPin() throws Exception {
        try {
            assertTrue(token.changePIN("1234".toCharArray(), "4321".toCharArray()));
            // "1234" is now wrong, so the callback is asked again with pinRetry true and answers
            // the new PIN, which gives the retry flags false, true.
            final Pins pins = new Pins("1234", "4321");
            assertNotNull(token.getPrivateKey(signCert, pins));
            assertEquals(List.of(false, true), pins.retries);

            // With the old PIN now wrong, the change must fail and the message must carry the
            // PKCS#11 return code name.
            final CryptoTokenException wrongOld = assertThrows(CryptoTokenException.class,
                () -> token.changePIN("1234".toCharArray(), "5678".toCharArray()));
            assertTrue(wrongOld.getMessage().contains("CKR_PIN_INCORRECT"), wrongOld.getMessage());
            // C_SetPIN itself refuses a PIN shorter than the token allows
            final CryptoTokenException tooShort = assertThrows(CryptoTokenException.class,
                () -> token.changePIN("4321".toCharArray(), "1".toCharArray()));
            assertTrue(tooShort.getMessage().contains("CKR_PIN_LEN_RANGE"), tooShort.getMessage());

            // The SO PIN sets a new user PIN, which must then unlock the signing key.
            assertTrue(token.unlockPIN(SoftHsmToken.SO_PIN, "1111".toCharArray()));
            assertNotNull(token.getPrivateKey(signCert, new Pins("1111")));
        }
        finally {
            // The user PIN is reset to USER_PIN whatever failed above, so other tests still log
            // in.
            token.unlockPIN(SoftHsmToken.SO_PIN, SoftHsmToken.USER_PIN);
        }
    }

    @Test
    void recertifyReplacesCertificateOfSameKeyOnly() throws Exception {
        final X509Certificate oldCert = signCert.getCertificate();
        // The new certificate has the same public key as the old one, so the token can match it to
        // the signing key.
        final X509Certificate newCert = reissue(oldCert);
        final CryptoTokenPrivateKey key = token.getPrivateKey(signCert, new Pins("1234", "1234", "1234"));
        try {
            assertTrue(token.recertify(key, newCert));
            assertEquals(newCert, findCertificate(signCert.getKeyId()));
            // The count stays at two, so the certificate was replaced rather than added.
            assertEquals(2, token.getCertificates().size());

            final CryptoTokenPrivateKey authKey = token.getPrivateKey(authCert, new Pins("1234"));
            // The authentication key's public key differs from the one in newCert, and the token
            // must refuse it with this message.
            final CryptoTokenException exc = assertThrows(CryptoTokenException.class, () -> token.recertify(authKey, newCert));
            assertEquals("Invalid PublicKey!", exc.getMessage());
        }
        finally {
            // The original certificate is put back before the check below, even when an assertion
            // failed.
            token.recertify(key, oldCert);
        }
        assertEquals(oldCert, findCertificate(signCert.getKeyId()));
    }

    /**
     * Finds the certificate by key id, or returns null when none matches.
     */
    private static X509Certificate findCertificate(byte[] keyId) throws CryptoTokenException {
        for (CryptoTokenCertificate cert : token.getCertificates()) {
            if (Arrays.equals(keyId, cert.getKeyId())) {
                return cert.getCertificate();
            }
        }
        return null;
    }

    /** A new certificate from the test root CA for the public key of cert */
    private static X509Certificate reissue(X509Certificate cert) throws Exception {
        final CertificateFactory factory = CertificateFactory.getInstance("X.509");
        final X509Certificate root;
        try (InputStream in = new FileInputStream(SoftHsmToken.file("root-ca.crt"))) {
            root = (X509Certificate) factory.generateCertificate(in);
        }
        final String pem = new String(Files.readAllBytes(SoftHsmToken.file("root-ca.key").toPath()), StandardCharsets.US_ASCII);
        // Removes the PEM armour lines and MIME-decodes the body, which skips its line breaks. The
        // key must be an unencrypted PKCS#8 RSA key.
        final byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
        final PrivateKey rootKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
        final Date now = new Date();
        // The serial is the current time in milliseconds. Validity starts one minute before now
        // and lasts TestPki.DAY.
        final JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(root, BigInteger.valueOf(now.getTime()),
            new Date(now.getTime() - 60000L), new Date(now.getTime() + TestPki.DAY), cert.getSubjectX500Principal(), cert.getPublicKey());
        // Only the nonRepudiation bit is set, and the extension is critical, so loadToken() would
        // still sort the reissued certificate as the signing one.
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.nonRepudiation));
        final byte[] encoded = builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(rootKey)).getEncoded();
        return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(encoded));
    }
}
