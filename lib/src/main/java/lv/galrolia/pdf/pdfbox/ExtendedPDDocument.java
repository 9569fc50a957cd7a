package lv.galrolia.pdf.pdfbox;

import java.io.File;
import java.io.IOException;

import lv.galrolia.org.apache.pdfbox.cos.COSDocument;
import lv.galrolia.org.apache.pdfbox.io.RandomAccessBufferedFileInputStream;
import lv.galrolia.org.apache.pdfbox.io.RandomAccessRead;
import lv.galrolia.org.apache.pdfbox.pdfparser.PDFParser;
import lv.galrolia.org.apache.pdfbox.pdmodel.PDDocument;
import lv.galrolia.org.apache.pdfbox.pdmodel.encryption.AccessPermission;

/**
 * A PDF document read from a file; objects are parsed from the file as they are used, so the
 * file stays open until {@link #close()}.
 */
public class ExtendedPDDocument extends PDDocument {

    private ExtendedPDDocument(COSDocument document, RandomAccessRead source, AccessPermission permission) {
        super(document, source, permission);
    }

    public static ExtendedPDDocument load(File file) throws IOException {
        RandomAccessBufferedFileInputStream source = new RandomAccessBufferedFileInputStream(file);
        try {
            PDFParser parser = new PDFParser(source);
            parser.parse();
            return new ExtendedPDDocument(parser.getDocument(), source, parser.getAccessPermission());
        } catch (IOException | RuntimeException e) {
            source.close();
            throw e;
        }
    }
}
