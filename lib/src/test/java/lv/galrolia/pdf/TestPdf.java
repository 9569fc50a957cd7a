/*
 * Builds in-memory PDFs for the PDF tests: a chosen number of A4 pages, each showing one line of
 * text at (50, 700) in 12-point Helvetica. The bytes are fully saved, so later signing appends to
 * a complete file.
 */
package lv.galrolia.pdf;

import java.io.ByteArrayOutputStream;

import lv.galrolia.org.apache.pdfbox.pdmodel.PDDocument;
import lv.galrolia.org.apache.pdfbox.pdmodel.PDPage;
import lv.galrolia.org.apache.pdfbox.pdmodel.PDPageContentStream;
import lv.galrolia.org.apache.pdfbox.pdmodel.common.PDRectangle;
import lv.galrolia.org.apache.pdfbox.pdmodel.font.PDType1Font;

/**
 * PDF documents for the tests, made with PDFBox.
 */
final class TestPdf {

    private TestPdf() {
    }

    /** A4 pages with uncompressed text "Hello page n"; page 2 gets the rotation. */
    static byte[] pdf(int pages, int rotation) throws Exception {
        try (PDDocument document = new PDDocument()) {
            for (int i = 1; i <= pages; i++) {
                PDPage page = new PDPage(PDRectangle.A4);
                // Only page 2 is rotated, so with fewer than two pages the rotation argument has
                // no effect.
                if (i == 2) {
                    page.setRotation(rotation);
                }
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page,
                        PDPageContentStream.AppendMode.OVERWRITE, false)) {
                    content.beginText();
                    content.setFont(PDType1Font.HELVETICA, 12);
                    content.newLineAtOffset(50, 700);
                    content.showText("Hello page " + i);
                    content.endText();
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.save(out);
            return out.toByteArray();
        }
    }
}
