/*
 * Holds a list of Property entries that Gson fills from a JSON "property" array, with lookup by
 * index or by key.
 */
package com.tordefen.mobile.cobraserverlibrary.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class PropertyList implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Null until Gson finds the key or addProperty is first called.
     */
    @SerializedName("property")
    public ArrayList<Property> properties;

    public void addProperty(Property property) {
        if (properties == null) {
            properties = new ArrayList<>();
        }

        properties.add(property);
    }

    public Property getProperty(int position) {
        // An index at or past the end, or a missing list, gives null instead of an exception.
        if (properties != null && properties.size() > position) {
            return properties.get(position);
        }

        return null;
    }

    public Property getProperty(String key) {
        if (properties != null && !properties.isEmpty()) {
            for (Property property : properties) {
                // Case-sensitive match; the first entry with the key wins, and null means not
                // found.
                if (property.key.equals(key)) {
                    return property;
                }
            }
        }

        return null;
    }
}
