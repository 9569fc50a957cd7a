package lv.galrolia.pdf.pdfbox;

import lv.galrolia.org.apache.pdfbox.pdmodel.font.encoding.GlyphList;

/**
 * Maps Unicode code points to Adobe glyph names.
 */
public final class GlyphNameMapper {

    private static final GlyphNameMapper INSTANCE = new GlyphNameMapper();

    private GlyphNameMapper() {
    }

    public static GlyphNameMapper getInstance() {
        return INSTANCE;
    }

    /**
     * @return the glyph name, e.g. "scaron" for U+0161, or ".notdef" when the list has none
     */
    public String unicodeToName(int codePoint) {
        return GlyphList.getAdobeGlyphList().codePointToName(codePoint);
    }
}
