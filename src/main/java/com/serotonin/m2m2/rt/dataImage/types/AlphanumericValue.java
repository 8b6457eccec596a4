/*
 * A text value; getStringValue is its only typed getter, and the others throw from DataValue.
 */
package com.serotonin.m2m2.rt.dataImage.types;

import com.serotonin.m2m2.DataTypes;

public class AlphanumericValue extends DataValue {
    private static final long serialVersionUID = 1L;

    private final String value;

    public AlphanumericValue(String value) {
        // Null becomes empty text, so getObjectValue never returns null to DataValue's equals,
        // hashCode or toString.
        this.value = value == null ? "" : value;
    }

    @Override
    public int getDataType() {
        return DataTypes.ALPHANUMERIC;
    }

    @Override
    public Object getObjectValue() {
        return value;
    }

    @Override
    public String getStringValue() {
        return value;
    }
}
