package com.tordefen.mobile.cobraserverlibrary.models;

import com.tordefen.mobile.cobraserverlibrary.Utils;

import java.io.Serializable;

/**
 * Models a Speed value in the server.
 */
public class SpeedValue implements Serializable {

    private static final long serialVersionUID = 1L;

    public int id = 0;

    /**
     * Adjustment factor applied to the speed.
     */
    public double multiplier = 1.0;

    /**
     * Speed value.
     */
    public double speed;

    public SpeedValue() {
    }

    /**
     * @param value raw
     */
    public SpeedValue(double value) {
        speed = value;
    }

    /**
     * @param value     original
     * @param adjustment adjustment factor
     */
    public SpeedValue(double value, double adjustment) {
        speed = value;
        multiplier = adjustment;
    }

    /**
     * Value to show to the user.
     */
    @Override
    public String toString() {
        // The speed is scaled, truncated toward zero, then rounded by Utils; for example 50.9 ×
        // 1.0 becomes 50 before rounding.
        return String.format("%d", Utils.roundSpeed((int) (speed * multiplier)));
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;

        if (this == obj) {
            result = true;
        } else if (obj == null) {
            result = false;
        } else if (getClass() != obj.getClass()) {
            result = false;
        } else {
            SpeedValue other = (SpeedValue) obj;
            // Two values are equal when they show the same text, so different speed and multiplier
            // pairs can match; hashCode is taken from the same text.
            result = toString().equals(other.toString());
        }

        return result;
    }
}
