package lv.galrolia.pdf.writer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import lv.galrolia.org.apache.pdfbox.io.RandomAccessBufferedFileInputStream;
import lv.galrolia.org.apache.pdfbox.io.RandomAccessRead;
import lv.galrolia.org.apache.pdfbox.pdfwriter.COSWriter;

/**
 * Writes a PDF file followed by an incremental update with the changed objects of a document
 * loaded from it. {@link #write(lv.galrolia.org.apache.pdfbox.pdmodel.PDDocument,
 * lv.galrolia.org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface)} with a
 * signature interface also fills in the ByteRange and Contents of a new signature.
 */
public class IncrementalPdfWriter extends COSWriter {

    private final RandomAccessRead source;

    /**
     * @param out where the file and its update are written
     * @param source the file the document was loaded from
     */
    public IncrementalPdfWriter(OutputStream out, File source) throws IOException {
        this(out, new RandomAccessBufferedFileInputStream(source));
    }

    private IncrementalPdfWriter(OutputStream out, RandomAccessRead source) throws IOException {
        super(out, source);
        this.source = source;
    }

    /**
     * Closes the output and the source file.
     */
    @Override
    public void close() throws IOException {
        try {
            super.close();
        } finally {
            source.close();
        }
    }
}
