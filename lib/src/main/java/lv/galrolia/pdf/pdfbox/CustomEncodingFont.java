package lv.galrolia.pdf.pdfbox;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import lv.galrolia.org.apache.fontbox.FontBoxFont;
import lv.galrolia.org.apache.pdfbox.cos.COSArray;
import lv.galrolia.org.apache.pdfbox.cos.COSDictionary;
import lv.galrolia.org.apache.pdfbox.cos.COSInteger;
import lv.galrolia.org.apache.pdfbox.cos.COSName;
import lv.galrolia.org.apache.pdfbox.pdmodel.font.PDType1Font;
import lv.galrolia.org.apache.pdfbox.pdmodel.font.encoding.DictionaryEncoding;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Type1 font without an embedded file. Single-byte codes are handed out on demand from 32 upward,
 * and each glyph name is appended to the Differences array, so at most 224 distinct glyph names
 * fit in one font.
 */
public class CustomEncodingFont extends PDType1Font {

    private final static Logger LOGGER = LogManager.getLogger(CustomEncodingFont.class);

    // replacement for unified latin characters with diacritics
    static final HashMap<Character, Character> ACCENT_FOLDING = new HashMap<>();

    static {
        ACCENT_FOLDING.put('\u0100', 'A'); // A with macron
        ACCENT_FOLDING.put('\u0101', 'a'); // a with macron

        ACCENT_FOLDING.put('\u010c', 'C'); // C with caron
        ACCENT_FOLDING.put('\u010d', 'c'); // c with caron

        ACCENT_FOLDING.put('\u0112', 'E'); // E with macron
        ACCENT_FOLDING.put('\u0113', 'e'); // e with macron

        ACCENT_FOLDING.put('\u0122', 'G'); // G with cedilla
        ACCENT_FOLDING.put('\u0123', 'g'); // g with cedilla

        ACCENT_FOLDING.put('\u012a', 'I');  // I with macron
        ACCENT_FOLDING.put('\u012b', 'i');  // i with macron

        ACCENT_FOLDING.put('\u0136', 'K'); // K with cedilla
        ACCENT_FOLDING.put('\u0137', 'k'); // k with cedilla

        ACCENT_FOLDING.put('\u013b', 'L'); // L with cedilla
        ACCENT_FOLDING.put('\u013c', 'l'); // l with cedilla

        ACCENT_FOLDING.put('\u0145', 'N'); // N with cedilla
        ACCENT_FOLDING.put('\u0146', 'n'); // n with cedilla

        ACCENT_FOLDING.put('\u0160', 'S'); // S with caron
        ACCENT_FOLDING.put('\u0161', 's'); // s with caron

        ACCENT_FOLDING.put('\u016a', 'U'); // U with macron
        ACCENT_FOLDING.put('\u016b', 'u'); // u with macron

        ACCENT_FOLDING.put('\u017d', 'Z'); // Z with caron
        ACCENT_FOLDING.put('\u017e', 'z'); // z with caron

        ACCENT_FOLDING.put('\u0117', 'e'); // e with dot above
    }

    public final static CustomEncodingFont createFont(String baseName) throws IOException {

        // do not embed font file, rely on well-known base font names
        COSDictionary dict = new COSDictionary();
        dict.setItem(COSName.BASE_FONT, COSName.getPDFName(baseName));
        dict.setItem(COSName.TYPE, COSName.FONT);
        dict.setItem(COSName.SUBTYPE, COSName.TYPE1);
        DictionaryEncoding encoding = new DictionaryEncoding(COSName.WIN_ANSI_ENCODING, new COSArray());
        dict.setItem(COSName.ENCODING, encoding);
        // adjust the entries set by the DictionaryEncoding constructor
        ((COSDictionary) encoding.getCOSObject()).setItem(COSName.TYPE, COSName.ENCODING);
        ((COSDictionary) encoding.getCOSObject()).removeItem(COSName.NAME);

        return new CustomEncodingFont(dict);
    }

    HashMap<String, Integer> codeByName;
    HashMap<Integer, Integer> unicodeByCode;
    int nextCode;
    COSArray widths;
    COSArray differences;
    Map<Integer, String> codeNames;
    FontBoxFont equivalentFont;

    private CustomEncodingFont(COSDictionary dict) throws IOException {
        super(dict);

        codeByName = new HashMap<String, Integer>();
        unicodeByCode = new HashMap<Integer, Integer>();
        // Codes below 32 are never assigned, which leaves codes 32..255 (224 slots).
        nextCode = 32;

        String baseFont = this.getBaseFont();
        LOGGER.debug("baseFont: " + baseFont);

        // Find character widths for the font
        equivalentFont = getFontBoxFont();

        // codeNames and differences are the live encoding objects, and encode appends to both so
        // the written Differences and the in-memory encoding stay in step.
        codeNames = ((DictionaryEncoding) this.encoding).getDifferences();
        differences = (COSArray) ((COSDictionary) (dict.getItem(COSName.ENCODING))).getItem(COSName.DIFFERENCES);
        widths = new COSArray();
        // Widths is pre-filled with 256 zeros so getWidth can set any code 0..255 by index;
        // FirstChar 0 and LastChar 255 must match this size.
        for (int i = 0; i <= 255; i++) {
            widths.add(COSInteger.ZERO);
        }
        dict.setItem(COSName.FIRST_CHAR, COSInteger.ZERO);
        dict.setItem(COSName.LAST_CHAR, COSInteger.get(255L));
        dict.setItem(COSName.WIDTHS, widths);
    }

    @Override
    public float getWidthFromFont(int code) throws IOException {
        Integer unicode = unicodeByCode.get(code);
        // Looks up the unicode recorded by encode, not the code itself. The code must have come
        // from encode, or the null Integer fails on unboxing.
        return super.getWidthFromFont(unicode);
    }

    public float getWidth(int code) throws IOException {

        Integer unicode = unicodeByCode.get(code);
        String name = GlyphNameMapper.getInstance().unicodeToName(unicode);
        float width = 0.0f;

        // For Cyrillic characters we use fixed widths (700 upper case, 500 otherwise)
        if (name.indexOf("cyrillic") > 0) {

            if (Character.isUpperCase(name.toCharArray()[0])) {
                width = 700.0f;
            } else {
                width = 500.0f;
            }
        }
        // For accent characters we find the base character
        // and use their width
        else if (ACCENT_FOLDING.containsKey((char)unicode.intValue())) {
            // Uses the width of the base Latin letter, e.g. U+0161 gets the width of 's'.
            width = super.getWidthFromFont(ACCENT_FOLDING.get((char) unicode.intValue()));
        }
        // Rest rely on the standard mapping
        else {
            LOGGER.debug("getWidth: code=" + code + ", name=" + name);
            // The substitute font may not use 1000 units per em (TrueType often uses 2048).
            width = equivalentFont.getWidth(name)
                    * equivalentFont.getFontMatrix().get(0).floatValue() * 1000;
        }

        // Only codes whose width has been asked for get a non-zero Widths entry.
        widths.set(code, COSInteger.get(Math.round(width)));
        return width;
    }

    protected byte[] encode(int unicode) throws IOException {
        String name = GlyphNameMapper.getInstance().unicodeToName(unicode);

        // Keyed by glyph name, so characters with the same name share one code and keep the
        // unicode that was stored first.
        Integer code = codeByName.get(name);
        if (code == null) {
            // Once codes 32..255 are all taken, only an already encoded character can be drawn.
            if (nextCode > 255) {
                throw new IOException("Cannot encode: " + (char) unicode + " using single byte replacement");
            }
            code = nextCode;
            codeByName.put(name, code);
            unicodeByCode.put(code, unicode);
            differences.add(COSInteger.get(code));
            differences.add(COSName.getPDFName(name));
            codeNames.put(code, name);
            nextCode++;
        }

        // Codes 128..255 become negative Java bytes, but the byte written is the same.
        return new byte[]{code.byteValue()};

    }

}
