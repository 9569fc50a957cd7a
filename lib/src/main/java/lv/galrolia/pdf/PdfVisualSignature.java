package lv.galrolia.pdf;

import java.awt.image.BufferedImage;
import java.util.List;

/**
 * Where and how a visible signature appears: a rectangle on a page and its text lines and image.
 * Coordinates are in points from the top-left corner of the page as it is displayed (that is,
 * after the page's rotation).
 */
public class PdfVisualSignature {

    private final int pageNumber;
    private final double x;
    private final double y;
    private final double width;
    private final double height;
    private List<String> text;
    private BufferedImage image;

    /**
     * @param pageNumber page number, starting from 1
     * @param x distance of the left edge from the left of the page
     * @param y distance of the top edge from the top of the page
     * @param width width of the rectangle
     * @param height height of the rectangle
     */
    public PdfVisualSignature(int pageNumber, double x, double y, double width, double height) {
        this.pageNumber = pageNumber;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    /**
     * @return the text lines, or null when the signer, date, location and reason are to be shown
     */
    public List<String> getText() {
        return text;
    }

    public void setText(List<String> text) {
        this.text = text;
    }

    public BufferedImage getImage() {
        return image;
    }

    /**
     * @param image drawn behind the text, at its pixel size, in the top left of the rectangle
     */
    public void setImage(BufferedImage image) {
        this.image = image;
    }
}
