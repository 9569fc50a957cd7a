package lv.pasts.eme.edoc;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Properties of a document (type 1 core, 2 base, 3 extended) or of a signature type, in the order
 * they were put.
 */
class PropertySet implements EDOCProperties {

    final Map<String, String> properties = new LinkedHashMap<String, String>();

    PropertySet(int type) {
    }

    @Override
    public String[] getKeys() {
        return properties.keySet().toArray(new String[0]);
    }

    @Override
    public String get(String key) {
        return properties.get(key);
    }
}
