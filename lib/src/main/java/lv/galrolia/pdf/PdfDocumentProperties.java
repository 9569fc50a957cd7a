package lv.galrolia.pdf;

import lv.galrolia.org.apache.pdfbox.pdmodel.PDDocumentInformation;

/**
 * The document information (metadata) of a PDF document.
 */
public class PdfDocumentProperties {

    private final PDDocumentInformation information;

    public PdfDocumentProperties(PDDocumentInformation information) {
        this.information = information;
    }
}
