package lv.valderia.edoc.signing.kavis;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import lv.galrolia.conf.ConfigManager;
import lv.pasts.eme.tsp.TimeStamp;
import lv.pasts.eme.util.StringUtilities;
import lv.pasts.eme.util.X509ExtensionInfo;
import stubs.server.StandInServer;

/**
 * The stdin protocol of the signer with the card in the reader, in the order a web page uses
 * it: check the card holder, take the certificate, sign (PIN2 dialog), time-stamp. Main keeps its
 * signer and the PIN between calls, so the tests run in order.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainTest {

    /**
     * Every signable sent is the Base64 of these 20 bytes, and verifies checks each returned
     * signature against them.
     */
    private static final byte[] DATA = "KAVIS signable bytes".getBytes(StandardCharsets.UTF_8);

    /**
     * Exactly 15 characters, the key length Main reads from index 0-14. Adding "_" makes a
     * 16-character argument that only appends a chunk, and anything after "_" also signs.
     */
    private static final String GUID = "0123456789abcde";

    private static X509Certificate signCertificate;

    private static byte[] signatureValue;

    @BeforeAll
    static void prepare() throws Exception {
        KavisHarness.prepare();
    }

    @Test
    @Order(1)
    void preconditionsCompareCardHolderWithUser() {
        // The wrong person code is answered first, then the matching code leaves a prepared signer
        // for the tests that follow.
        assertEquals(List.of("--->Lietotāja un e-paraksta kartiņas turētāja personas kodi atšķiras!", ">>>ok"),
            KavisHarness.run("verifySignPreconditions 010101-11111", "verifySignPreconditions 123456-12345"));
    }

    @Test
    @Order(2)
    void signCertificateIsTheCardsNonRepudiationCertificate() throws Exception {
        List<String> out = KavisHarness.run("getSignCertificate");
        assertEquals(1, out.size());
        // The algorithm sits between the two '#' signs and the Base64 certificate follows the
        // second one.
        assertTrue(out.get(0).startsWith(">>>#SHA256#"), out.get(0));
        signCertificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
            new ByteArrayInputStream(Base64.getDecoder().decode(out.get(0).substring(">>>#SHA256#".length()))));
        assertEquals(KavisHarness.certificate("sign.crt"), signCertificate);
    }

    @Test
    @Order(3)
    void signsAfterWrongPinWholeAndInChunks() throws Exception {
        String signable = Base64.getEncoder().encodeToString(DATA);
        KavisHarness.expectPinDialogs("9999");
        assertEquals(List.of("--->Ievadītais PIN2 kods nav pareizs!"),
            KavisHarness.run("getSignatureValue " + signable + " SHA256withRSA"));
        assertEquals(1, KavisHarness.pinDialogsShown());

        // the dialog comes again; the PIN is then kept for the chunked request
        KavisHarness.expectPinDialogs("1234");
        // 20 bytes give 28 Base64 characters, so cut is 28 / 2 + 1 = 15. That splits inside a
        // 4-character group, which works only because Main joins the chunks as text before
        // decoding.
        int cut = signable.length() / 2 + 1;
        // The expected replies, in order, are the signature of the whole text, "ok" for the first
        // chunk, the signature of the joined chunks, and the signature of the repeated full text
        // alone, since Main drops the key's entry after signing.
        List<String> out = KavisHarness.run("getSignatureValue " + signable + " SHA256withRSA",
            "getSignatureValue " + signable.substring(0, cut) + " " + GUID + "_",
            "getSignatureValue " + signable.substring(cut) + " " + GUID + "_SHA256withRSA",
            // the key again, with the short name getSignCertificate gives: only this text is signed
            "getSignatureValue " + signable + " " + GUID + "_SHA256");
        // One dialog for all four requests shows that the PIN entered once is reused.
        assertEquals(1, KavisHarness.pinDialogsShown());
        assertEquals(4, out.size(), out::toString);
        assertEquals(">>>ok", out.get(1));
        signatureValue = Base64.getDecoder().decode(out.get(0).substring(Main.RESPONSE_PREFIX.length()));
        assertTrue(verifies(signatureValue));
        assertTrue(verifies(Base64.getDecoder().decode(out.get(2).substring(Main.RESPONSE_PREFIX.length()))));
        assertTrue(verifies(Base64.getDecoder().decode(out.get(3).substring(Main.RESPONSE_PREFIX.length()))));
    }

    @Test
    @Order(4)
    void timestampsDigestAtTsa() throws Exception {
        File dir = KavisHarness.dir;
        int port = KavisHarness.freePortPair();
        StandInServer server = StandInServer.start(dir, port);
        try {
            // the TSA is looked up by the subject key identifier of the root that issued the card's certificates
            X509Certificate root = KavisHarness.certificate("root-ca.crt");
            ConfigManager.setProperty("tsp.responder.url." + StringUtilities.hex(X509ExtensionInfo.getSubjectKeyIdentifier(root)),
                "http://127.0.0.1:" + port + "/tsa");
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(signatureValue);
            // With no answers given, any dialog shown counts as unexpected and pinDialogsShown
            // would return -1.
            KavisHarness.expectPinDialogs();
            List<String> out = KavisHarness.run("getTimestamp " + Base64.getEncoder().encodeToString(digest));
            assertEquals(0, KavisHarness.pinDialogsShown());
            assertEquals(1, out.size());
            TimeStamp timeStamp = new TimeStamp(Base64.getDecoder().decode(out.get(0).substring(Main.RESPONSE_PREFIX.length())));
            // The time-stamp must cover the same SHA-256 digest that was sent.
            assertArrayEquals(digest, timeStamp.getMessageImprintDigest());
            assertEquals(KavisHarness.certificate("tsa.crt"), timeStamp.getSigningCertificate());
            timeStamp.validateSignature(timeStamp.getSigningCertificate().getPublicKey());
        } finally {
            // Stopped in finally so a failed assertion does not leave the ports bound for later
            // runs.
            server.stop();
        }
    }

    private static boolean verifies(byte[] signature) throws Exception {
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(signCertificate.getPublicKey());
        verifier.update(DATA);
        return verifier.verify(signature);
    }
}
