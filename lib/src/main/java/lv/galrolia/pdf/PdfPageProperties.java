package lv.galrolia.pdf;

import java.util.ArrayList;
import java.util.List;

import lv.galrolia.org.apache.pdfbox.pdmodel.common.PDRectangle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Size and rotation of a page and the visible signatures on it. Width and height are those of
 * the unrotated page (its MediaBox); the signature rectangles are in the space of the page as
 * displayed, as in {@link PdfVisualSignature}.
 */
public class PdfPageProperties {

    private static final Logger LOG = LogManager.getLogger(PdfPageProperties.class);

    private final int pageNumber;
    private final float width;
    private final float height;
    private int rotation;
    private final List<PdfVisualSignature> visualSignatures = new ArrayList<PdfVisualSignature>();

    /**
     * @param pageNumber page number, starting from 1
     * @param width MediaBox width
     * @param height MediaBox height
     * @param rotation clockwise rotation of the displayed page, a multiple of 90
     */
    public PdfPageProperties(int pageNumber, float width, float height, int rotation) {
        this.pageNumber = pageNumber;
        this.width = width;
        this.height = height;
        this.rotation = normalize(rotation);
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = normalize(rotation);
    }

    /**
     * @return the visible signatures on this page (the list itself, not a copy)
     */
    public List<PdfVisualSignature> getVisualSignatures() {
        return visualSignatures;
    }

    /**
     * Records an existing signature field of this page. A field without a rectangle is not
     * visible and is left out.
     *
     * @param rect the widget rectangle in PDF space (from the bottom left of the unrotated page)
     * @param fullyQualifiedName the field name
     */
    void addSignatureField(PDRectangle rect, String fullyQualifiedName) {
        if (rect == null) {
            LOG.debug("Signature field " + fullyQualifiedName + " has no rectangle");
            return;
        }
        double[] unrotated = {rect.getLowerLeftX(), height - rect.getUpperRightY(), rect.getWidth(),
                rect.getHeight()};
        visualSignatures.add(create(pageNumber, toDisplayed(unrotated, rotation)));
    }

    /**
     * Turns the page clockwise by the given degrees and moves the signature rectangles with it,
     * so that after rotate(-getRotation()) they are in the space of the unrotated page.
     */
    public void rotate(int degrees) {
        int newRotation = normalize(rotation + degrees);
        for (int i = 0; i < visualSignatures.size(); i++) {
            PdfVisualSignature signature = visualSignatures.get(i);
            double[] rectangle = {signature.getX(), signature.getY(), signature.getWidth(),
                    signature.getHeight()};
            double[] moved = toDisplayed(toUnrotated(rectangle, rotation), newRotation);
            visualSignatures.set(i, create(signature.getPageNumber(), moved));
        }
        rotation = newRotation;
    }

    private static PdfVisualSignature create(int page, double[] rectangle) {
        return new PdfVisualSignature(page, rectangle[0], rectangle[1], rectangle[2], rectangle[3]);
    }

    /**
     * Rectangle {x, y, width, height} from top-left of the page displayed with the rotation to
     * top-left of the unrotated page.
     */
    private double[] toUnrotated(double[] r, int displayRotation) {
        switch (displayRotation) {
        case 90:
            return new double[] {r[1], height - r[0] - r[2], r[3], r[2]};
        case 180:
            return new double[] {width - r[0] - r[2], height - r[1] - r[3], r[2], r[3]};
        case 270:
            return new double[] {width - r[1] - r[3], r[0], r[3], r[2]};
        default:
            return r;
        }
    }

    /**
     * The reverse of {@link #toUnrotated(double[], int)}.
     */
    private double[] toDisplayed(double[] r, int displayRotation) {
        switch (displayRotation) {
        case 90:
            return new double[] {height - r[1] - r[3], r[0], r[3], r[2]};
        case 180:
            return new double[] {width - r[0] - r[2], height - r[1] - r[3], r[2], r[3]};
        case 270:
            return new double[] {r[1], width - r[0] - r[2], r[3], r[2]};
        default:
            return r;
        }
    }

    private static int normalize(int degrees) {
        return ((degrees % 360) + 360) % 360;
    }
}
