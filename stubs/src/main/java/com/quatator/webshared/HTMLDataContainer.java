// Stand-in for the host platform's com.quatator.webshared.HTMLDataContainer: the posted field values of one page section.
package com.quatator.webshared;

import java.util.LinkedHashMap;
import java.util.Map;

/** Field values by field id, as a page posts them. */
public class HTMLDataContainer {

    private final Map<String, String[]> fields = new LinkedHashMap<>();

    public void put(String fieldId, String... values) {
        fields.put(fieldId, values);
    }

    public Map<String, String[]> getCopyOfFields() {
        return new LinkedHashMap<>(fields);
    }

    public void remove(String fieldId) {
        fields.remove(fieldId);
    }

    /** The first value of a field, or null. */
    public String getStringValue(String fieldId) {
        String[] values = fields.get(fieldId);
        return values != null && values.length > 0 ? values[0] : null;
    }
}
