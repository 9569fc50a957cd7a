package lv.pasts.eme.smartcard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import lv.eme.pkcs11.CryptoTokenStore;
import lv.eme.pkcs11.SoftHsmToken;
import lv.galrolia.conf.GalroliaConfiguration;
import lv.pasts.eme.security.CertificateEntry;
import stubs.pcsc.StubPcscProvider;

/**
 * CardAccessor with the PC/SC reader stand-in and the SoftHSM test token.
 */
class CardAccessorTest {

    private static final String ATR_PROPERTY = "stubs.pcsc.atr";

    private static final byte[] DATA = "signed through CardAccessor".getBytes(StandardCharsets.UTF_8);

    private static String atr;

    @BeforeAll
    static void insertCard() throws Exception {
        // Returns the inserted card's ATR, or null, in which case assumeTrue skips the class.
        atr = StubPcscProvider.insertCard(SoftHsmToken.prepare());
        assumeTrue(atr != null, "no card of the stand-ins in the PC/SC reader stand-in");
        // Only fills in settings when none exist for this ATR, so an existing mapping is left
        // alone.
        if (GalroliaConfiguration.getCardPkcs11ModuleName(atr) == null) {
            GalroliaConfiguration.setProperty("card." + atr + ".pkcs11.module", "softhsm");
            GalroliaConfiguration.setProperty("pkcs11.module.softhsm.linux", SoftHsmToken.modulePath());
        }
    }

    @AfterEach
    void cardBack() {
        System.setProperty(ATR_PROPERTY, atr);
    }

    /** Callback answering the given PINs in turn, choosing the first certificate offered */
    private static class Callback implements CardAccessorCallback {
        /**
         * PINs are handed out front first. asked records "label/isRetry" for each prompt, in
         * order.
         */
        final List<String> pins = new ArrayList<String>();
        final List<String> asked = new ArrayList<String>();
        /**
         * Counted by the anonymous subclasses that override insertCard.
         */
        int insertCardCalls;

        Callback(String... pins) {
            this.pins.addAll(List.of(pins));
        }

        @Override
        public char[] getCardPIN(String tokenSerial, String tokenLabel, long sessionId, X509Certificate cert, boolean isRetry) {
            asked.add(tokenLabel + "/" + isRetry);
            assertNotNull(tokenSerial);
            assertNotNull(cert);
            // An empty list answers null, which cancels PIN entry.
            return pins.isEmpty() ? null : pins.remove(0).toCharArray();
        }

        @Override
        public CertificateEntry selectDocumentSigningCertificate(CertificateEntry[] certEntryList) {
            return certEntryList.length == 0 ? null : certEntryList[0];
        }

        @Override
        public CertificateEntry selectClientAuthenticationCertificate(CertificateEntry[] certEntryList) {
            return certEntryList.length == 0 ? null : certEntryList[0];
        }
    }

    @Test
    void listsCertificatesAndSignsWithPinFromCallback() throws Exception {
        final Callback callback = new Callback("0000", "1234", "1234");
        final CardAccessor accessor = CardAccessor.getInstance(callback);
        assertNotNull(accessor);

        final CertificateEntry[] signing = accessor.getDocumentSigningCertificateEntries();
        assertEquals(1, signing.length);
        assertTrue(signing[0].getCertificate().getSubjectX500Principal().toString().contains("SERIALNUMBER=PNOLV-123456-12345"));
        final String alias = accessor.selectDocumentSigningCertificate();
        assertEquals(signing[0].getAlias(), alias);
        final X509Certificate cert = accessor.getCertificate(alias);
        // In Java's key-usage array, index 1 is nonRepudiation and index 0 is digitalSignature.
        assertTrue(cert.getKeyUsage()[1]);
        // The entry's token serial must match the token that CryptoTokenStore resolves for the
        // same alias.
        assertEquals(signing[0].getTokenSerial(), CryptoTokenStore.getInstance().getToken(alias).getTokenSerial());

        final Signature signer = Signature.getInstance("SHA-256");
        signer.initSign(accessor.getPrivateKey(alias));
        signer.update(DATA);
        // The signature is verified as SHA256withRSA against the certificate's public key.
        final Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(cert.getPublicKey());
        verifier.update(DATA);
        assertTrue(verifier.verify(signer.sign()));
        final String label = CryptoTokenStore.getInstance().getToken(alias).getTokenLabel();
        // The order is a first prompt, a retry after the wrong PIN, then a first prompt again.
        assertEquals(List.of(label + "/false", label + "/true", label + "/false"), callback.asked);

        // cancelled PIN entry: the token's message survives
        assertEquals("PIN must be provided!", assertThrows(KeyStoreException.class, () -> accessor.getPrivateKey(alias)).getMessage());
        // An alias the token store does not know gives KeyStoreException.
        assertThrows(KeyStoreException.class, () -> accessor.getCertificate("9:99"));
    }

    @Test
    void offersClientAuthenticationKeyAsKeyStore() throws Exception {
        final CardAccessor accessor = CardAccessor.getInstance(new Callback("1234"));
        final String alias = accessor.selectClientAuthenticationCertificate();
        final X509Certificate cert = accessor.getCertificate(alias);
        // The client authentication certificate has digitalSignature but not nonRepudiation.
        assertTrue(cert.getKeyUsage()[0] && !cert.getKeyUsage()[1]);

        final KeyStore.Builder builder = accessor.getKeyStoreBuilder(alias);
        final KeyStore keyStore = builder.getKeyStore();
        // The key store hands back the same certificate object that getCertificate returned.
        assertSame(cert, keyStore.getCertificate(alias));
        final KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, builder.getProtectionParameter(alias));
        assertEquals(cert, entry.getCertificate());
        assertEquals("RSA", entry.getPrivateKey().getAlgorithm());
    }

    @Test
    void asksToInsertCardWhileNoneIsPresent() {
        // With no card present, getInstance asks once. If insertCard returns false, getInstance
        // gives up and returns null.
        System.setProperty(ATR_PROPERTY, "");
        final Callback givesUp = new Callback() {
            @Override
            public boolean insertCard() {
                insertCardCalls++;
                return false;
            }
        };
        assertNull(CardAccessor.getInstance(givesUp));
        assertEquals(1, givesUp.insertCardCalls);

        // This callback restores the ATR before returning true, so the second lookup finds the
        // card after exactly one request.
        final Callback inserts = new Callback() {
            @Override
            public boolean insertCard() {
                insertCardCalls++;
                System.setProperty(ATR_PROPERTY, atr);
                return true;
            }
        };
        assertNotNull(CardAccessor.getInstance(inserts));
        assertEquals(1, inserts.insertCardCalls);
    }
}
