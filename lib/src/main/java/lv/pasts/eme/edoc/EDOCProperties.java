package lv.pasts.eme.edoc;

/**
 * A set of named document or signature properties, in their order.
 */
public interface EDOCProperties {

    String[] getKeys();

    /**
     * @return the value, or null when there is no such property
     */
    String get(String key);
}
