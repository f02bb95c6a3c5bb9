package com.tordefen.mobile.cobraserverlibrary.models;

import java.io.Serializable;

/**
 * A key and value pair of a configuration.
 */
public class Property implements Serializable {
    private static final long serialVersionUID = 1L;

    public String key;
    public String value;

    /**
     * Throws NumberFormatException for non-numeric text and NullPointerException when value is
     * null.
     */
    public double getDoubleValue() {
        return Double.parseDouble(value);
    }
}
