/*
 * Keeps string attributes in a map keyed by name. The map constructor copies any map, turning keys
 * and non-null values into strings with String.valueOf.
 */
package com.hp.ov.activator.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Named string attributes, such as a plug-in's init parameters.
 */
public class AttributeTable {
    private final Map<String, String> attributes = new HashMap<String, String>();

    public AttributeTable() {
    }

    public AttributeTable(Map<?, ?> attributes) {
        if (attributes != null) {
            for (Map.Entry<?, ?> e : attributes.entrySet()) {
                // Null values stay null, so containsAttribute can be true while getAttribute
                // returns null. Keys that print the same collapse into one entry.
                this.attributes.put(String.valueOf(e.getKey()), e.getValue() == null ? null : String.valueOf(e.getValue()));
            }
        }
    }

    public boolean containsAttribute(String name) {
        return attributes.containsKey(name);
    }

    public String getAttribute(String name) {
        return attributes.get(name);
    }
}
