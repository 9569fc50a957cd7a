package lv.pasts.eme.edoc;

/**
 * A data file of an {@link EDOC}.
 */
public interface EDOCDataFile {
}
