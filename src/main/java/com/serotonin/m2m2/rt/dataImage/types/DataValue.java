/*
 * Base of all point value types. Each subclass supplies its type id and a boxed object value and
 * overrides only the typed getter that fits it. Equality, hashing and text all come from that
 * boxed value. stringToValue and valueToString convert to and from stored text.
 */
package com.serotonin.m2m2.rt.dataImage.types;

import java.io.Serializable;

import com.serotonin.m2m2.DataTypes;

/**
 * A point value of one of the data types in {@link DataTypes}.
 */
abstract public class DataValue implements Serializable {
    private static final long serialVersionUID = 1L;

    abstract public int getDataType();

    abstract public Object getObjectValue();

    public boolean getBooleanValue() {
        throw new ClassCastException("Can't get a binary value from " + getClass().getSimpleName());
    }

    public int getIntegerValue() {
        throw new ClassCastException("Can't get a multistate value from " + getClass().getSimpleName());
    }

    public double getDoubleValue() {
        throw new ClassCastException("Can't get a numeric value from " + getClass().getSimpleName());
    }

    public String getStringValue() {
        throw new ClassCastException("Can't get an alphanumeric value from " + getClass().getSimpleName());
    }

    /**
     * Parses the text form of a value of the given data type; null for null or an image type.
     */
    public static DataValue stringToValue(String value, int dataType) {
        if (value == null)
            return null;
        switch (dataType) {
            case DataTypes.BINARY:
                // Only "1" or "true" in any case give true; any other text, such as "yes", gives
                // false.
                return new BinaryValue("1".equals(value) || "true".equalsIgnoreCase(value));
            case DataTypes.MULTISTATE:
                // Text that isn't a valid number makes parseInt or parseDouble throw
                // NumberFormatException.
                return new MultistateValue(Integer.parseInt(value));
            case DataTypes.NUMERIC:
                return new NumericValue(Double.parseDouble(value));
            case DataTypes.ALPHANUMERIC:
                return new AlphanumericValue(value);
            default:
                return null;
        }
    }

    public static String valueToString(DataValue value) {
        // Binary values write 1 or 0 and numbers use Double's text, so 2.5 becomes "2.5", which
        // stringToValue reads back.
        return value == null ? null : value.toString();
    }

    public static boolean isEqual(DataValue a, DataValue b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public boolean equals(Object o) {
        // Values of different classes never match, and boxed equality applies: Double.equals
        // treats NaN as equal to NaN but 0.0 as not equal to -0.0.
        return o != null && o.getClass() == getClass() && getObjectValue().equals(((DataValue) o).getObjectValue());
    }

    @Override
    public int hashCode() {
        return getObjectValue().hashCode();
    }

    @Override
    public String toString() {
        return getObjectValue().toString();
    }
}
