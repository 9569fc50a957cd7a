package lv.galrolia.pdf;

import static lv.galrolia.pdf.TestPdf.pdf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.security.Signature;
import java.security.cert.X509Certificate;


import lv.eme.pkcs11.SoftHsmToken;
import lv.galrolia.edoc.TestSigner;
import lv.galrolia.helpers.PdfQualifiedSignatureHelper;
import lv.galrolia.validation.SignatureProfile;
import lv.galrolia.validation.ValidationResult;
import lv.galrolia.validation.ValidationStatus;
import lv.pasts.eme.security.CertificateEntry;
import lv.pasts.eme.smartcard.CardAccessor;
import lv.pasts.eme.smartcard.CardAccessorCallback;
import lv.pasts.eme.tsp.TimeStamp;
import lv.pasts.eme.tsp.TimeStampGenerator;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.pcsc.StubPcscProvider;
import stubs.server.StandInServer;

/**
 * A PDF signed with the card (the SoftHSM test token behind the PC/SC stand-in), time-stamped and
 * extended with LT data from the HTTP stand-in (TSA, OCSP, CRL, trusted lists), then validated
 * against the stand-ins' PKI and trusted list.
 */
class PdfCardSignatureTest {

    static {
        TestSigner.useStandInConfig();
    }

    /**
     * Stays null when an assumption below aborts setup, which is why stopStandIn checks it.
     */
    private static StandInServer server;

    private static CardAccessor card;

    @BeforeAll
    static void standIns() throws Exception {
        // A failed assumption in BeforeAll aborts every test of the class instead of failing it.
        assumeTrue(TestSigner.standInConfigPresent(), "stand-in settings (stubs.dir) missing");
        assumeTrue(StubPcscProvider.insertCard(SoftHsmToken.prepare()) != null, "PC/SC stand-in not the default reader");
        server = StandInServer.start(new File(System.getProperty("stubs.dir")), StandInServer.DEFAULT_PORT);
        // Only the instance built here is used by the test, so the callback must answer every
        // prompt on its own.
        card = CardAccessor.getInstance(new CardAccessorCallback() {
            @Override
            public char[] getCardPIN(String tokenSerial, String tokenLabel, long sessionId, X509Certificate cert, boolean isRetry) {
                // The first request gets a copy of the token's user PIN; a retry gets null rather
                // than the same PIN again. The clone keeps the shared constant array out of the
                // caller's hands.
                return isRetry ? null : SoftHsmToken.USER_PIN.clone();
            }

            @Override
            public CertificateEntry selectDocumentSigningCertificate(CertificateEntry[] entries) {
                // The first offered certificate is taken without asking.
                return entries[0];
            }

            @Override
            public CertificateEntry selectClientAuthenticationCertificate(CertificateEntry[] entries) {
                return entries[0];
            }
        });
    }

    @AfterAll
    static void stopStandIn() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    void invisibleCardSignatureWithTimestampAndLtDataValidates() throws Exception {
        // The alias chosen here picks both the certificate embedded in the PDF and the private key
        // that signs, so the two belong together.
        String alias = card.selectDocumentSigningCertificate();
        X509Certificate certificate = card.getCertificate(alias);

        PdfDocument document = new PdfDocument(new ByteArrayInputStream(pdf(1, 0)));
        byte[] signed;
        try {
            PdfBasicSignature signature = document.addSignature();
            signature.setSigningCertificate(certificate);
            // Must follow setSigningCertificate; the card signs exactly these bytes, with the
            // algorithm the signature reports at the next line.
            byte[] signable = signature.getSignableBytes();
            Signature cardSignature = Signature.getInstance(signature.getSignatureMethodAlgorithm());
            cardSignature.initSign(card.getPrivateKey(alias));
            cardSignature.update(signable);
            signature.setSignatureValue(cardSignature.sign());

            PdfQualifiedSignature qualified = signature.qualifiedSignature();
            // The time stamp covers the SHA-256 digest of the signature value, not the document.
            TimeStamp timestamp = TimeStampGenerator.requestTimeStamp(TimeStampGenerator.DIGEST_ALGORITHM_SHA256,
                    qualified.getSignatureValueDigest("SHA-256"), card);
            qualified.setSignatureTimestamp(timestamp.getEncoded());
            // Completed once with the time stamp before the validation data is added and completed
            // again.
            qualified.complete();

            PdfQualifiedSignatureHelper ltData = new PdfQualifiedSignatureHelper(certificate, timestamp, true);
            qualified.setCertificateValues(ltData.getCertificates());
            qualified.setRevocationValues(ltData.getOCSPs(), ltData.getCRLs());
            qualified.complete();

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.writeTo(out);
            signed = out.toByteArray();
        } finally {
            document.close();
        }

        PdfDocument reopened = new PdfDocument(new ByteArrayInputStream(signed));
        try {
            PdfSignature signature = reopened.getSignatures().get(0);
            assertEquals(SignatureProfile.QUALIFIED_SIGNATURE, signature.getProfile());
            assertNotNull(signature.getSignatureTimestamp());
            ValidationResult result = reopened.validate();
            // The supplier builds the indented result tree only when the assertion fails.
            assertEquals(ValidationStatus.PASSED, result.getStatus(), () -> describe(result, ""));
        } finally {
            reopened.close();
        }
    }

    /**
     * Walks the result tree depth first, one line per node with its type, status and reasons,
     * adding two spaces of indent per level.
     */
    private static String describe(ValidationResult result, String indent) {
        StringBuilder text = new StringBuilder(indent + result.getType() + " " + result.getStatus() + " "
                + result.getReasons() + "\n");
        for (ValidationResult child : result.getResults()) {
            text.append(describe(child, indent + "  "));
        }
        return text.toString();
    }
}
