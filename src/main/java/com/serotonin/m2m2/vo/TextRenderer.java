/*
 * Formats point values for display; only numeric values use the pattern and suffix.
 */
package com.serotonin.m2m2.vo;

import java.io.Serializable;
import java.text.DecimalFormat;

import com.serotonin.m2m2.rt.dataImage.types.DataValue;

/**
 * Renders a point's values as text: numbers with a decimal format and a suffix (its unit), other values as they
 * are.
 */
public class TextRenderer implements Serializable {
    private static final long serialVersionUID = 1L;

    private String format = "0.##";
    private String suffix = "";

    /**
     * @param hint kept for the callers (how the text is used); the rendering is the same for every use
     */
    public String getText(double value, int hint) {
        // A new DecimalFormat is built from the pattern on every call; with "0.##", 3.14159 gives
        // "3.14" and 2.0 gives "2", and then the suffix is appended.
        return new DecimalFormat(format).format(value) + suffix;
    }

    public String getText(DataValue value, int hint) {
        // A null value gives an empty string; non-numeric values ignore the format and the suffix.
        if (value == null)
            return "";
        if (value.getDataType() == com.serotonin.m2m2.DataTypes.NUMERIC)
            return getText(value.getDoubleValue(), hint);
        return value.toString();
    }
}
