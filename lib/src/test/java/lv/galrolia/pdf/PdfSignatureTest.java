/*
 * Exercises the PdfDocument signing API with a software key. Each test builds a PDF with TestPdf,
 * signs it through the sign helper the way a card caller would, writes it and reopens it. Some
 * tests check the output independently with PDFBox and BouncyCastle. Others tamper with bytes,
 * append incremental updates, time stamps and DSS data, or hand-build unusual signatures, then
 * read the verdict from the validation result tree. The signer and the test TSA key and
 * certificate are made once and shared. The revision-check setting is global, so tests that turn
 * it on turn it off again.
 */
package lv.galrolia.pdf;

import static lv.galrolia.pdf.TestPdf.pdf;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import lv.galrolia.conf.ConfigManager;
import lv.galrolia.edoc.TestSigner;
import lv.galrolia.org.apache.pdfbox.cos.COSArray;
import lv.galrolia.org.apache.pdfbox.cos.COSDictionary;
import lv.galrolia.org.apache.pdfbox.cos.COSName;
import lv.galrolia.org.apache.pdfbox.cos.COSObject;
import lv.galrolia.org.apache.pdfbox.cos.COSStream;
import lv.galrolia.org.apache.pdfbox.cos.COSString;
import lv.galrolia.org.apache.pdfbox.pdfparser.PDFStreamParser;
import lv.galrolia.org.apache.pdfbox.contentstream.operator.Operator;
import lv.galrolia.org.apache.pdfbox.pdmodel.PDDocument;
import lv.galrolia.org.apache.pdfbox.pdmodel.PDPage;
import lv.galrolia.org.apache.pdfbox.pdmodel.PDPageContentStream;
import lv.galrolia.org.apache.pdfbox.pdmodel.common.PDRectangle;
import lv.galrolia.org.apache.pdfbox.pdmodel.font.PDFont;
import lv.galrolia.org.apache.pdfbox.pdmodel.font.PDType1Font;
import lv.galrolia.org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import lv.galrolia.org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import lv.galrolia.org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import lv.galrolia.org.bouncycastle.v170.asn1.ASN1ObjectIdentifier;
import lv.galrolia.org.bouncycastle.v170.asn1.x509.AlgorithmIdentifier;
import lv.galrolia.org.bouncycastle.v170.cert.jcajce.JcaCertStore;
import lv.galrolia.org.bouncycastle.v170.cms.CMSProcessableByteArray;
import lv.galrolia.org.bouncycastle.v170.cms.CMSSignedData;
import lv.galrolia.org.bouncycastle.v170.cms.SignerInformation;
import lv.galrolia.org.bouncycastle.v170.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import lv.galrolia.org.bouncycastle.v170.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import lv.galrolia.org.bouncycastle.v170.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import lv.galrolia.org.bouncycastle.v170.tsp.TSPAlgorithms;
import lv.galrolia.org.bouncycastle.v170.tsp.TimeStampRequestGenerator;
import lv.galrolia.org.bouncycastle.v170.tsp.TimeStampTokenGenerator;
import lv.galrolia.validation.SignatureProfile;
import lv.galrolia.validation.ValidationResult;
import lv.galrolia.validation.ValidationStatus;
import lv.galrolia.validation.ValidationType;
import lv.pasts.eme.cert.TestPki;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Signing and validating PDF documents with a software key made by the test.
 */
class PdfSignatureTest {

    static {
        // settings with a trust store (the signer's certificate is not in it)
        TestPki.get();
    }

    /**
     * Shared by every test and by the sign helper; its certificate is expected back from each
     * loaded signature.
     */
    private static TestSigner signer;
    private static KeyPair tsaKeys;
    /**
     * Issued by the test PKI for the TSA key pair; timeStampToken signs with tsaKeys and embeds
     * this certificate.
     */
    private static X509Certificate tsa;

    @BeforeAll
    static void signers() throws Exception {
        signer = new TestSigner();
        tsaKeys = TestPki.newKeyPair();
        tsa = TestPki.get().issueTsa("Test TSA", tsaKeys.getPublic());
    }

    @Test
    void invisibleSignatureVerifiesAndValidates() throws Exception {
        // Two pages, no rotation, and a null visual signature, which gives an invisible signature.
        byte[] signed = sign(pdf(2, 0), null);

        // on its own, with PDFBox and BouncyCastle: the CMS signs every byte but the Contents
        try (PDDocument loaded = PDDocument.load(signed)) {
            PDSignature signature = loaded.getLastSignatureDictionary();
            int[] byteRange = signature.getByteRange();
            // The second byte range ends at the file's last byte, so nothing was written after the
            // signature.
            assertEquals(signed.length, byteRange[2] + byteRange[3]);
            assertEquals(PDSignature.SUBFILTER_ETSI_CADES_DETACHED.getName(), signature.getSubFilter());
            // The detached CMS is checked against the bytes outside /Contents, taken from the byte
            // range.
            CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(signature.getSignedContent(signed)),
                    signature.getContents(signed));
            SignerInformation signerInfo = cms.getSignerInfos().getSigners().iterator().next();
            assertTrue(signerInfo.verify(new JcaSimpleSignerInfoVerifierBuilder().build(signer.certificate)));
            // An invisible signature still adds a widget, but with a zero-width rectangle.
            assertEquals(0, loaded.getPage(0).getAnnotations().get(0).getRectangle().getWidth(), 0);
        }

        PdfDocument document = open(signed);
        try {
            List<PdfSignature> signatures = document.getSignatures();
            assertEquals(1, signatures.size());
            PdfSignature signature = signatures.get(0);
            assertEquals(signer.certificate, signature.getSigningCertificate());
            assertEquals("SHA256withRSA", signature.getSignatureMethodAlgorithm());
            assertEquals("Riga", signature.getLocation());
            assertEquals(SignatureProfile.BASIC_SIGNATURE, signature.getProfile());
            // Index 0 is the only signature; signatureValueStatus skips the structure result at
            // the head of the tree.
            assertEquals(ValidationStatus.PASSED, signatureValueStatus(document.validate(), 0));
        } finally {
            document.close();
        }
    }

    @Test
    void visibleSignatureLandsOnRequestedPageWithItsText() throws Exception {
        // page 2 of 3 is shown turned by 90 degrees: 842 wide, 595 high
        byte[] signed = sign(pdf(3, 90), new PdfVisualSignature(2, 40, 30, 200, 60));

        try (PDDocument loaded = PDDocument.load(signed)) {
            // Pages 1 and 3 keep no annotation, so the widget went only to the requested page.
            assertTrue(loaded.getPage(0).getAnnotations().isEmpty());
            assertTrue(loaded.getPage(2).getAnnotations().isEmpty());
            PDAnnotation widget = loaded.getPage(1).getAnnotations().get(0);
            // in the unrotated page: x from the top edge, y from the right edge of the shown page
            PDRectangle rectangle = widget.getRectangle();
            assertEquals(30, rectangle.getLowerLeftX(), 0.01);
            assertEquals(40, rectangle.getLowerLeftY(), 0.01);
            assertEquals(90, rectangle.getUpperRightX(), 0.01);
            assertEquals(240, rectangle.getUpperRightY(), 0.01);

            // The text is decoded from the widget's normal appearance stream, so it is what a
            // viewer draws.
            String text = appearanceText(widget.getNormalAppearanceStream());
            assertTrue(text.contains("Digitally signed by Test Signer"), text);
            assertTrue(text.contains("Location: Riga"), text);
            assertTrue(text.contains("Reason: Testing"), text);
        }
        PdfDocument document = open(signed);
        try {
            assertEquals(ValidationStatus.PASSED, signatureValueStatus(document.validate(), 0));
        } finally {
            document.close();
        }
    }

    @Test
    void changeInsideSignedBytesFailsValidation() throws Exception {
        byte[] signed = sign(pdf(1, 0), null);
        // ISO-8859-1 maps each byte to one char, so a string index equals a byte offset in the
        // file.
        String text = new String(signed, StandardCharsets.ISO_8859_1);
        int at = text.indexOf("(Hello page 1)");
        // Replaces the H after the opening parenthesis. TestPdf writes uncompressed content, so
        // the text is readable here and lies inside the signed byte ranges.
        signed[at + 1] = 'J';

        PdfDocument document = open(signed);
        try {
            assertEquals(ValidationStatus.FAILED, signatureValueStatus(document.validate(), 0));
        } finally {
            document.close();
        }
    }

    @Test
    void revisionCheckTellsAllowedUpdateFromDisallowedOne() throws Exception {
        // Reset in the finally block so other tests see the check off.
        ConfigManager.setProperty(ConfigManager.KEY_PDF_VALIDATION_CHECK_REVISION, "true");
        try {
            byte[] signed = sign(pdf(1, 0), null);

            // a second signature is allowed
            PdfDocument twice = open(sign(signed, null));
            try {
                assertEquals(2, twice.getSignatureCount());
                ValidationResult result = twice.validate();
                assertEquals(ValidationStatus.PASSED, signatureValueStatus(result, 0));
                assertEquals(ValidationStatus.PASSED, signatureValueStatus(result, 1));
            } finally {
                twice.close();
            }

            // new page content is not
            PdfDocument changed = open(appendText(signed));
            try {
                // Index 1 is the first signature's result, after the structure result at index 0.
                ValidationResult value = find(changed.validate().getResults().get(1), ValidationType.SIGNATURE_VALUE);
                assertEquals(ValidationStatus.FAILED, value.getStatus());
                // Only the start of the first reason is checked.
                assertTrue(value.getReasons().get(0).startsWith("Document changed after signing"), value.getReasons().toString());
            } finally {
                changed.close();
            }
        } finally {
            ConfigManager.setProperty(ConfigManager.KEY_PDF_VALIDATION_CHECK_REVISION, "false");
        }
    }

    @Test
    void timestampAndValidationDataAreAppended() throws Exception {
        byte[] root = TestPki.get().root.getEncoded();
        // The OCSP response and CRL from the test PKI are only stored and read back here, compared
        // byte for byte.
        byte[] ocsp = TestPki.get().ocspResponse(tsa, null);
        byte[] crl = TestPki.get().crl(null).getEncoded();
        // The DSS is written by plain PDFBox in its own update before PdfDocument opens the file,
        // like a DSS from another program.
        byte[] signed = addDss(sign(pdf(1, 0), null), root);

        PdfDocument document = open(signed);
        try {
            PdfQualifiedSignature signature = document.getSignatures().get(0).qualifiedSignature();
            // The token's message imprint is the SHA-256 digest of the signature value that
            // PdfQualifiedSignature reports.
            signature.setSignatureTimestamp(timeStampToken(signature.getSignatureValueDigest("SHA-256")));
            // The time stamp is completed on its own before the validation data is added and
            // completed again.
            signature.complete();

            // the root is there already; the TSA certificate joins it in the indirect array
            signature.setCertificateValues(List.of(root, tsa.getEncoded()));
            signature.setRevocationValues(List.of(ocsp), List.of(crl));
            signature.complete();

            PdfDocument reopened = open(write(document));
            try {
                PdfSignature loaded = reopened.getSignatures().get(0);
                assertEquals(SignatureProfile.QUALIFIED_SIGNATURE, loaded.getProfile());
                List<byte[]> certs = loaded.getCerts();
                // Two, not three, entries show that the root already in the DSS was not stored a
                // second time.
                assertEquals(2, certs.size());
                assertArrayEquals(root, certs.get(0));
                assertArrayEquals(tsa.getEncoded(), certs.get(1));
                assertArrayEquals(ocsp, loaded.getOCSPs().get(0));
                assertArrayEquals(crl, loaded.getCRLs().get(0));
                // the updates after the signature (DSS, another program's too) are allowed
                ConfigManager.setProperty(ConfigManager.KEY_PDF_VALIDATION_CHECK_REVISION, "true");
                ValidationResult result = reopened.validate();
                ConfigManager.setProperty(ConfigManager.KEY_PDF_VALIDATION_CHECK_REVISION, "false");
                assertEquals(ValidationStatus.PASSED, signatureValueStatus(result, 0));
                // the token covers the digest of the signature value
                assertEquals(ValidationStatus.PASSED,
                        find(result, ValidationType.SIGNATURE_TIMESTAMP_SIGNATURE).getStatus());
            } finally {
                reopened.close();
            }
        } finally {
            document.close();
        }
    }

    @Test
    void x509RsaSha1SignatureIsLoadedWithItsCertificate() throws Exception {
        // the certificate in /Cert and a PKCS#1 value, not a CMS container, in /Contents
        ByteArrayOutputStream signed = new ByteArrayOutputStream();
        // A PDF built without PdfDocument, using the older X.509 subfilter, to check that the
        // loader accepts it.
        try (PDDocument pdf = PDDocument.load(pdf(1, 0))) {
            PDSignature signature = new PDSignature();
            signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
            signature.setSubFilter(PDSignature.SUBFILTER_ADBE_X509_RSA_SHA1);
            signature.getCOSObject().setItem(COSName.CERT, new COSString(signer.certificate.getEncoded()));
            // PDFBox passes the stream of byte-range content to this callback and embeds the
            // returned bytes in /Contents.
            pdf.addSignature(signature, content -> {
                try {
                    return signer.sign("SHA1withRSA", content.readAllBytes());
                } catch (Exception exc) {
                    // The callback may throw only IOException, so signing errors are wrapped.
                    throw new IOException(exc);
                }
            });
            // The incremental save is what writes the signature and calls the callback.
            pdf.saveIncremental(signed);
        }
        PdfDocument document = open(signed.toByteArray());
        try {
            assertEquals(signer.certificate, document.getSignatures().get(0).getSigningCertificate());
        } finally {
            document.close();
        }
    }

    @Test
    void unfinishedSignatureIsRolledBack() throws Exception {
        byte[] original = pdf(1, 0);
        PdfDocument document = open(original);
        try {
            PdfBasicSignature signature = document.addSignature();
            signature.setSigningCertificate(signer.certificate);
            // Taking the signable bytes already reserves the signature in the document, which is
            // why the count is 1 below.
            signature.getSignableBytes();
            assertEquals(1, document.getSignatureCount());
            document.removeSignature(signature);
            assertEquals(0, document.getSignatureCount());
            // After removal the written bytes equal the input exactly, so no trace of the
            // unfinished signature stays in the output.
            assertArrayEquals(original, write(document));
        } finally {
            document.close();
        }
    }

    @Test
    void newSignatureRefusesDeprecatedOrUnknownMethod() throws Exception {
        PdfDocument document = open(pdf(1, 0));
        try {
            // sha1WithRSAEncryption
            assertThrows(PdfException.class, () -> document.addSignature(Map.of("signatureMethodOID", "1.2.840.113549.1.1.5")));
            // An OID with no known signature method is refused as well.
            assertThrows(PdfException.class, () -> document.addSignature(Map.of("signatureMethodOID", "1.2.3.4")));
            // ecdsa-with-SHA384
            assertEquals("SHA384withECDSA", document.addSignature(Map.of("signatureMethodOID", "1.2.840.10045.4.3.3"))
                    .getSignatureMethodAlgorithm());
        } finally {
            document.close();
        }
    }

    /** Signs like a caller with a card: certificate, signable bytes, value from the signer. */
    private static byte[] sign(byte[] pdf, PdfVisualSignature visual) throws Exception {
        PdfDocument document = open(pdf);
        try {
            PdfBasicSignature signature = document.addSignature();
            signature.setSigningCertificate(signer.certificate);
            signature.setLocation("Riga");
            signature.setReason("Testing");
            // A null visual gives an invisible signature.
            signature.setVisualSignature(visual);
            byte[] signable = signature.getSignableBytes();
            // The signer uses the algorithm name the signature reports, such as SHA256withRSA for
            // the test key.
            signature.setSignatureValue(signer.sign(signature.getSignatureMethodAlgorithm(), signable));
            // The written file passes validation without a time stamp, as a basic signature.
            signature.complete();
            return write(document);
        } finally {
            document.close();
        }
    }

    /** An RFC 3161 token of the test TSA over a SHA-256 digest, with the TSA certificate. */
    private static byte[] timeStampToken(byte[] digest) throws Exception {
        TimeStampTokenGenerator generator = new TimeStampTokenGenerator(
                new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withECDSA", tsaKeys.getPrivate(), tsa),
                new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(TSPAlgorithms.SHA1)),
                new ASN1ObjectIdentifier("1.2.3.4"));
        // The TSA certificate goes into the token only because the request below asks for
        // certificates.
        generator.addCertificates(new JcaCertStore(List.of(tsa)));
        TimeStampRequestGenerator request = new TimeStampRequestGenerator();
        request.setCertReq(true);
        // Serial number 1 and the current time; the request carries the caller's SHA-256 digest as
        // imprint.
        return generator.generate(request.generate(TSPAlgorithms.SHA256, digest), BigInteger.ONE, new Date())
                .getEncoded();
    }

    /**
     * The whole file is read from memory; the caller must close the document.
     */
    private static PdfDocument open(byte[] pdf) throws PdfException {
        return new PdfDocument(new ByteArrayInputStream(pdf));
    }

    /**
     * Writes the document as it is, used both for the original and after signing.
     */
    private static byte[] write(PdfDocument document) throws PdfException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        document.writeTo(out);
        return out.toByteArray();
    }

    /** An incremental update that draws more text on the first page. */
    private static byte[] appendText(byte[] pdf) throws Exception {
        try (PDDocument document = PDDocument.load(pdf)) {
            PDPage page = document.getPage(0);
            try (PDPageContentStream content = new PDPageContentStream(document, page,
                    PDPageContentStream.AppendMode.APPEND, false)) {
                content.beginText();
                content.setFont(PDType1Font.HELVETICA, 12);
                content.newLineAtOffset(50, 600);
                content.showText("Added later");
                content.endText();
            }
            // the incremental writer only reaches flagged objects from the catalog down
            document.getDocumentCatalog().getCOSObject().setNeedToBeUpdated(true);
            document.getPages().getCOSObject().setNeedToBeUpdated(true);
            // Flags on catalog and page tree alone would leave out the page, whose content list
            // gained the new stream.
            page.getCOSObject().setNeedToBeUpdated(true);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.saveIncremental(out);
            return out.toByteArray();
        }
    }

    /** A DSS as other programs may write it, with the Certs array an indirect object. */
    private static byte[] addDss(byte[] pdf, byte[] certificate) throws Exception {
        try (PDDocument document = PDDocument.load(pdf)) {
            // The stream holds the certificate's DER bytes as its data.
            COSStream stream = document.getDocument().createCOSStream();
            try (OutputStream out = stream.createOutputStream()) {
                out.write(certificate);
            }
            COSArray certs = new COSArray();
            certs.add(stream);
            COSDictionary dss = new COSDictionary();
            // Wrapping the array in a COSObject writes it as an indirect object instead of inline
            // in the DSS dictionary.
            dss.setItem(COSName.CERTS, new COSObject(certs));
            COSDictionary catalog = document.getDocumentCatalog().getCOSObject();
            catalog.setItem(COSName.DSS, dss);
            // Without this flag the incremental save would not write the catalog, and the DSS
            // would be unreachable.
            catalog.setNeedToBeUpdated(true);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.saveIncremental(out);
            return out.toByteArray();
        }
    }

    /** The strings shown by the form, decoded through its fonts, one line each. */
    private static String appearanceText(PDFormXObject form) throws Exception {
        // Handles Tf and Tj only: text shown through other operators is not collected.
        StringBuilder text = new StringBuilder();
        PDFStreamParser parser = new PDFStreamParser(form);
        parser.parse();
        PDFont font = null;
        List<Object> operands = new ArrayList<Object>();
        // The parser returns operands before their operator, so operands are gathered until the
        // next operator arrives.
        for (Object token : parser.getTokens()) {
            if (!(token instanceof Operator)) {
                operands.add(token);
                continue;
            }
            String name = ((Operator) token).getName();
            if ("Tf".equals(name)) {
                // The first Tf operand is the font's resource name, looked up in the form's own
                // resources.
                font = form.getResources().getFont((COSName) operands.get(0));
            } else if ("Tj".equals(name)) {
                InputStream codes = new ByteArrayInputStream(((COSString) operands.get(0)).getBytes());
                // A font code may span several bytes; readCode takes as many as the current font
                // needs, and toUnicode maps each code to text.
                while (codes.available() > 0) {
                    text.append(font.toUnicode(font.readCode(codes)));
                }
                text.append('\n');
            }
            // Cleared after every operator, so each operator sees only its own operands.
            operands.clear();
        }
        return text.toString();
    }

    private static ValidationStatus signatureValueStatus(ValidationResult root, int signature) {
        // the root holds the structure result, then one result per signature
        return find(root.getResults().get(1 + signature), ValidationType.SIGNATURE_VALUE).getStatus();
    }

    private static ValidationResult find(ValidationResult result, ValidationType type) {
        // Searches the tree below the given result through the shared helper in TestSigner.
        return TestSigner.find(result, type);
    }
}
