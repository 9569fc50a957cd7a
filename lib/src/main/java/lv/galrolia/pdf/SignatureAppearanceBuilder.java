/*
 * Builds a small standalone PDF that holds the appearance and field dictionaries for one visible
 * signature, then hands it back as a parsed COSDocument. A caller first sets the page properties
 * and the document version, then calls createSignatureDocument. That method maps the signature box
 * back to the unrotated page to get the annotation /Rect. It then has createAppearanceForm build
 * the /N appearance form, which concatenates a rotation operator, optional image content and
 * auto-scaled text into one stream. The result is saved to bytes and reparsed, and the parsed
 * document is kept in a field until close() or the next build.
 */
package lv.galrolia.pdf;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import lv.galrolia.org.apache.pdfbox.cos.COSArray;
import lv.galrolia.org.apache.pdfbox.cos.COSDictionary;
import lv.galrolia.org.apache.pdfbox.cos.COSDocument;
import lv.galrolia.org.apache.pdfbox.cos.COSName;
import lv.galrolia.org.apache.pdfbox.io.RandomAccessBuffer;
import lv.galrolia.org.apache.pdfbox.pdfparser.PDFParser;
import lv.galrolia.org.apache.pdfbox.pdmodel.PDDocument;
import lv.galrolia.org.apache.pdfbox.pdmodel.PDPage;
import lv.galrolia.org.apache.pdfbox.pdmodel.PDPageContentStream;
import lv.galrolia.org.apache.pdfbox.pdmodel.PDResources;
import lv.galrolia.org.apache.pdfbox.pdmodel.common.PDRectangle;
import lv.galrolia.org.apache.pdfbox.pdmodel.common.PDStream;
import lv.galrolia.org.apache.pdfbox.pdmodel.font.PDFont;
import lv.galrolia.org.apache.pdfbox.pdmodel.font.PDType0Font;
import lv.galrolia.org.apache.pdfbox.pdmodel.font.PDType1Font;
import lv.galrolia.org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import lv.galrolia.org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import lv.galrolia.org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import lv.galrolia.org.apache.pdfbox.util.Matrix;
import lv.galrolia.pdf.pdfbox.CustomEncodingFont;
import lv.galrolia.util.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class SignatureAppearanceBuilder {
    private static final Logger LOG = LogManager.getLogger(SignatureAppearanceBuilder.class);
    /**
     * Used as every form XObject's /Matrix, so form space equals the box space; rotation is
     * applied instead by a cm operator written into the content.
     */
    private static final AffineTransform IDENTITY_MATRIX =
            new AffineTransform(new float[] {1, 0, 0, 1, 0, 0});
    /**
     * Padding around the text and also the gap between text lines, in user-space units.
     */
    private static final float DEFAULT_MARGIN = 2;
    /**
     * Classpath font embedded as a Type0 subset when the document version is 1.4 or later.
     */
    private static final String FONT_PATH = "/lv/galrolia/pdf/fonts/Roboto-Regular.ttf";

    protected PdfVisualSignature visualSignature;
    /**
     * Stays 0 until setDocVersion is called, and 0 falls below the 1.4 threshold, so the
     * Times-Roman branch is chosen.
     */
    private float docVersion;
    private PdfPageProperties pageProperties;
    /**
     * Owned by this builder: replaced and closed by the next createSignatureDocument call or by
     * close().
     */
    private COSDocument cosDocument;

    /**
     * Selects whether the text block hangs from the box top or sits at its bottom; the appearance
     * here asks for VBOTTOM.
     */
    enum VerticalAlign {
        VTOP, VBOTTOM
    }
    
    SignatureAppearanceBuilder(PdfVisualSignature visualSignature) {
        this.visualSignature = visualSignature;
    }

    void setDocVersion(float version) {
        docVersion = version;
    }
    
    /**
     * Returns a new rectangle with the x and y coordinates of both corners exchanged; the source
     * rectangle is left as is.
     */
    private PDRectangle swapXY(PDRectangle source) {
        PDRectangle result = new PDRectangle();
        result.setLowerLeftX(source.getLowerLeftY());
        result.setLowerLeftY(source.getLowerLeftX());
        result.setUpperRightX(source.getUpperRightY());
        result.setUpperRightY(source.getUpperRightX());
        return result;
    }

    /**
     * Needs setPageProperties first, because the rectangle and the rotation are read from
     * pageProperties.
     */
    COSDocument createSignatureDocument() throws IOException {
        // Release previous
        if (cosDocument != null) {
            cosDocument.close();
        }
        
        // Create signature document
        PDDocument doc = new PDDocument();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            COSDictionary catalog = doc.getDocumentCatalog().getCOSObject();
        
            // Create annotation dictionary
            COSDictionary annotDictionary = new COSDictionary();
            catalog.setItem(COSName.ANNOT, annotDictionary);
        
            // Create annotations and widget
            double width = visualSignature.getWidth();
            double height = visualSignature.getHeight();
           
            // Set back rotation
            PdfPageProperties rotatedBack = 
                    new PdfPageProperties(pageProperties.getPageNumber(), 
                                          pageProperties.getWidth(), 
                                          pageProperties.getHeight(),
                                          pageProperties.getRotation());
            rotatedBack.getVisualSignatures().add(visualSignature);
                
            rotatedBack.rotate(-1 * rotatedBack.getRotation());
            PdfVisualSignature rotatedSignature = rotatedBack.getVisualSignatures().get(0);
        
            PDRectangle rectangle = new PDRectangle();
            rectangle.setLowerLeftX((float) rotatedSignature.getX());
            // Signature y counts down from the page top, while PDF y counts up; with page height
            // 842, y 100 and height 50, the Rect spans y 692 to 742.
            rectangle.setLowerLeftY((float) (rotatedBack.getHeight() - rotatedSignature.getY() - rotatedSignature.getHeight()));
            rectangle.setUpperRightX((float) (rotatedSignature.getX() + rotatedSignature.getWidth()));
            rectangle.setUpperRightY((float) (rotatedBack.getHeight() - rotatedSignature.getY()));
        
        
            annotDictionary.setItem(COSName.TYPE, COSName.ANNOT);
            annotDictionary.setItem(COSName.RECT, rectangle.getCOSArray());
        
            // Create appearance
            COSDictionary apDictionary = new COSDictionary();
            // The form is built at the unrotated size together with the page rotation, and the
            // form then turns its own content to match.
            apDictionary.setItem(COSName.N, createAppearanceForm(doc,
                                                                 docVersion,
                                                                 (int) width,
                                                                 (int) height,
                                                             pageProperties.getRotation(),
                                                             visualSignature.getText(),
                                                             visualSignature.getImage()));
        
            // Create default resources
            COSDictionary drDictionary = new COSDictionary();
            drDictionary.setDirect(true);
            // /DR shares the XObject dictionary of the appearance form's resources, read back from
            // /N, instead of building its own.
            drDictionary.setItem(COSName.XOBJECT,
                    ((COSDictionary) ((COSDictionary) apDictionary.getItem(COSName.N))
                            .getItem(COSName.RESOURCES))
                            .getItem(COSName.XOBJECT));
            COSDictionary fontDictionary = new COSDictionary();
            fontDictionary.setDirect(true);
            COSName helv = COSName.HELV;
            // Helvetica is registered under /Helv, and its /Name entry is set to that same key.
            fontDictionary.setItem(helv, PDType1Font.HELVETICA);
            ((COSDictionary) fontDictionary.getItem(helv))
                    .setItem(COSName.NAME, helv);
            drDictionary.setItem(COSName.FONT, fontDictionary);

            // Create signature dictionary        
            COSDictionary sigDictionary = new COSDictionary();
            catalog.setItem(COSName.SIG, sigDictionary);
        
            // The field dictionary marks itself /FT /Sig and carries the appearance and default
            // resources built above.
            sigDictionary.setItem(COSName.FT, COSName.SIG);
            sigDictionary.setItem(COSName.AP, apDictionary);
            sigDictionary.setItem(COSName.DR, drDictionary);
        
            // Save partial document        
            // The partial document is saved and reparsed so that the caller gets a COSDocument from
            // the parser. It stays open until close() or the next call.
            doc.save(baos);
            baos.close();
        }
        finally {
            // The PDDocument is closed even if saving fails; the bytes already in baos stay
            // readable afterwards.
            doc.close();
        }
        
        // Open again as visual signature
        PDFParser parser = new PDFParser(new RandomAccessBuffer(baos.toByteArray()));
        parser.parse();
        cosDocument = parser.getDocument();
        
        return cosDocument;
    }
    
    void close() throws IOException {
        if (cosDocument != null) {
            cosDocument.close();
        }
    }
    
    /**
     * Each value is rounded to the nearest integer before output; formatMatrix(0, 1, -1, 0, 80, 0)
     * gives "0 1 -1 0 80 0 cm\n". The rotation matrices here use only 0, ±1 and int sizes.
     */
    private static String formatMatrix(float a,
                                       float b,
                                       float c,
                                       float d,
                                       float e,
                                       float f) {
        return Math.round(a) + " " + 
               Math.round(b) + " " + 
               Math.round(c) + " " + 
               Math.round(d) + " " + 
               Math.round(e) + " " + 
               Math.round(f) + " cm\n";
    }

    /**
     * Returns a Flate-filtered form whose content is, in order, the rotation cm, the image drawing
     * and the text. Width and height are the unrotated size.
     */
    private static PDFormXObject createAppearanceForm(PDDocument doc,
                                                      float version,
                                                      int width,
                                                      int height,
                                                      int rotation,
                                                      List<String> text,
                                                      BufferedImage image) throws IOException {

        int rotatedWidth = width;
        int rotatedHeight = height;

        // For 90 and 270 degrees the bounding box is turned on its side, so a 200×80 signature
        // gets an 80×200 BBox.
        if (rotation % 180 != 0) {
            rotatedWidth = height;
            rotatedHeight = width;
        }

        PDFormXObject apXobject = createFormXObject(doc);
        apXobject.setBBox(new PDRectangle(rotatedWidth, rotatedHeight));

        String ctm = "";
        // For 90 degrees, x' = height − y and y' = x. With width 200 and height 80, (0,0) maps to
        // (80,0) and (200,80) maps to (0,200), which fills the 80×200 box. Rotations other than
        // 90, 180 and 270 leave ctm empty, so no transform is written.
        if (rotation == 90) {
            ctm = formatMatrix(0, 1, -1, 0, height, 0);
        } else if (rotation == 180) {
            ctm = formatMatrix(-1, 0, 0, -1, width, height);
        } else if (rotation == 270) {
            ctm = formatMatrix(0, -1, 1, 0, 0, width);
        }

        LOG.debug("Doc version: " + version);
        
        // Load font
        PDFont font;
        // Versions below 1.4 use Times-Roman wrapped by CustomEncodingFont; later versions embed
        // the bundled font from FONT_PATH.
        if (version < 1.4f) {
            font = CustomEncodingFont
                    .createFont(PDType1Font.TIMES_ROMAN.getBaseFont());
        } else {
            font =  PDType0Font.load(doc,
                    SignatureAppearanceBuilder.class
                        .getResourceAsStream(FONT_PATH), true);
        }
        
        apXobject.getResources().add(font);
        
        // Create image content
        byte[] imageBytes = new byte[0];
        if (image != null) {
            PDImageXObject ximage = LosslessFactory.createFromImage(doc, image);
            apXobject.getResources().add(ximage);
            imageBytes = renderImageContent(
                    doc,
                    new PDRectangle(width, height),
                    ximage);
        }
        
        // Create text content
        float textProportion = 0.8f;
        int fontSize = 14;
        byte[] textBytes = renderTextContent(
                doc,
                font,
                fontSize,
                new PDRectangle(width, height * textProportion),
                text == null ? Collections.singletonList("") : text,
                VerticalAlign.VBOTTOM, DEFAULT_MARGIN);
        
        // The cm comes first so that it transforms both parts; the image is written before the
        // text, so the text paints over it.
        writeStreamContents(apXobject.getPDStream(),
                            ctm.getBytes(StandardCharsets.ISO_8859_1),
                            imageBytes,
                            textBytes);

        return apXobject;
    }

    /**
     * Draws on a throwaway page that is never added to the document and returns only that page's
     * content bytes. drawImage without a size uses the image's pixel dimensions, so the image's
     * top edge meets the box top: box height 80 and image height 50 give y 30.
     */
    private static byte[] renderImageContent(
            PDDocument doc,
            PDRectangle rectangle,
            PDImageXObject ximage) throws IOException {

        PDPage page = new PDPage(
                new PDRectangle(
                        rectangle.getWidth(),
                        rectangle.getHeight()));
        PDPageContentStream contentStream =
                new PDPageContentStream(doc, page, PDPageContentStream.AppendMode.APPEND, false);
        contentStream.drawImage(ximage, 0,
                rectangle.getHeight() - ximage.getHeight());
        contentStream.close();

        return Stream.readStream(page.getContents());
    }
    
    /**
     * Returns offsets for newLineAtOffset, which adds them up. The first entry is absolute from
     * the text origin and each later one is −lineHeight. The font descriptor values are in
     * thousandths of an em, and abs handles the negative descent. Example for VBOTTOM with 3
     * lines, margin 2, ascent 12 and descent 6: lineHeight is 20, the first offset is 48, and the
     * baselines fall at 48, 28 and 8. maxLines is only logged.
     */
    private static float[] computeBaselines(int numberOfLines,
                                            float boxHeight,
                                            PDFont font,
                                            float fontSize,
                                            VerticalAlign align,
                                            float margin) {
        float ascent = Math.abs(font.getFontDescriptor().getAscent() / 1000 * fontSize);
        float descent = Math.abs(font.getFontDescriptor().getDescent() / 1000 * fontSize);
        
        float lineHeight = margin + ascent + descent;
        
        int maxLines = (int) ((boxHeight - margin) / lineHeight);

        LOG.debug("Maxlines: " + maxLines);

        float[] baselines = new float[numberOfLines];

        for (int i = 0; i < baselines.length; i++) {
            if (i == 0) {
                if (align == VerticalAlign.VTOP) {
                    baselines[i] = boxHeight - margin - ascent;
                } else if (align == VerticalAlign.VBOTTOM) {
                    baselines[i] = numberOfLines * lineHeight - ascent;
                }
            } else {
                baselines[i] = -lineHeight;
            }
        }

        return baselines;
    }

    /**
     * Builds a text block on a scratch page. A uniform text matrix scaled by computeTextScale
     * places the block, and it starts at the rectangle's lower-left corner plus margin on x.
     */
    private static byte[] renderTextContent(
            PDDocument doc,
            PDFont font,
            int fontSize,
            PDRectangle rectangle,
            List<String> text,
            VerticalAlign align,
            float margin) throws IOException {

        PDPage page = new PDPage(
                new PDRectangle(
                        rectangle.getWidth(),
                        rectangle.getHeight()));

        PDPageContentStream contentStream =
                new PDPageContentStream(doc, page);

        contentStream.beginText();
        contentStream.setFont(font, fontSize);

        float scale = computeTextScale(
                text,
                rectangle.getWidth() - margin * 2,
                rectangle.getHeight() - margin * 2 - (text.size() - 1) * margin,
                font,
                fontSize);

        LOG.debug("Scale: " + scale);
        
        contentStream.setTextMatrix(new Matrix(
                scale,
                0,
                0,
                scale,
                rectangle.getLowerLeftX(),
                rectangle.getLowerLeftY()));
        
        contentStream.newLineAtOffset(margin, 0);

        // Box height is divided by scale because newLineAtOffset distances are in text space,
        // which the text matrix multiplies by scale.
        float[] baselines = computeBaselines(
                text.size(), 
                rectangle.getHeight() / scale,
                font,
                fontSize,
                align,
                margin);
        
        for (int i = 0; i < baselines.length; i++) {
            contentStream.newLineAtOffset(0, baselines[i]);
            // Lines are drawn in list order, each placed at the accumulated baseline offset.
            contentStream.showText(text.get(i));
        }

        contentStream.endText();
        contentStream.close();

        return Stream.readStream(page.getContents());

    }
    
    /**
     * Picks the largest uniform factor at which the widest line fits the width and all lines fit
     * the height, using the font bounding-box height per line. The factor may exceed 1 and enlarge
     * the text. Example: width 196 over a widest line of 98 gives 2, and height 58 over 2 × 1.2 ×
     * 14 = 33.6 gives about 1.7262, so the result is 1.7262.
     */
    private static float computeTextScale(List<String> text,
                                          float boxWidth,
                                          float boxHeight,
                                          PDFont font,
                                          float fontSize) throws IOException {
        if (text.size() > 0) {
            float maxLineWidth = 0;
            for (String line: text) {
                float lineWidth = font.getStringWidth(line);
                lineWidth = lineWidth / 1000 * fontSize;
                maxLineWidth = Math.max(lineWidth, maxLineWidth);
            }
            float textHeight =
                    font.getFontDescriptor().getFontBoundingBox()
                        .getHeight() / 1000 * fontSize * text.size();
            
            float scale = Math.min(boxWidth / maxLineWidth,
                                   boxHeight / textHeight);
            
            // A NaN, infinite or non-positive ratio, such as from a negative box height, falls
            // back to the unscaled size.
            if (Float.isNaN(scale) || Float.isInfinite(scale) || scale <= 0) {
                scale = 1; 
            }
            
            // Rounded to four decimals, half down, before it is written into the text matrix.
            return new BigDecimal(scale)
                    .setScale(4, BigDecimal.ROUND_HALF_DOWN).floatValue();
        } else {
            return 1;
        }
    }

    /**
     * Creates a type 1 form with identity matrix, fresh resources carrying a ProcSet, and a stream
     * that declares FlateDecode as its filter.
     */
    private static PDFormXObject createFormXObject(PDDocument doc) {
        PDFormXObject xobject = new PDFormXObject(new PDStream(doc));
        xobject.setFormType(1);
        xobject.setMatrix(IDENTITY_MATRIX);

        xobject.setResources(new PDResources());

        xobject.getResources().getCOSObject().setItem(
                COSName.PROC_SET,
                createProcSet());
        xobject.getCOSStream().setItem(
                COSName.FILTER,
                COSName.FLATE_DECODE);

        return xobject;
    }

    /**
     * Writes the parts back to back in argument order with no separator, and empty arrays add
     * nothing; formatMatrix ends its operator with a newline so that the next part starts on a
     * fresh line.
     */
    private static void writeStreamContents(PDStream stream, byte[]... contents)
            throws IOException {
        OutputStream out = stream.createOutputStream();
        for (int i = 0; i < contents.length; i++) {
            out.write(contents[i]);
        }
        out.close();
    }

    /**
     * Lists the PDF, Text, ImageB, ImageC and ImageI procedure sets in the form's resources.
     */
    private static COSArray createProcSet() {
        COSArray procSet = new COSArray();
        procSet.add(COSName.getPDFName("PDF"));
        procSet.add(COSName.getPDFName("Text"));
        procSet.add(COSName.getPDFName("ImageB"));
        procSet.add(COSName.getPDFName("ImageC"));
        procSet.add(COSName.getPDFName("ImageI"));
        return procSet;
    }

    /**
     * Stores the reference without copying it; its rotation drives both the rotated-back
     * annotation Rect and the appearance's cm and BBox.
     */
    void setPageProperties(PdfPageProperties pageProperties) {
        this.pageProperties = pageProperties;
        
    }
}
