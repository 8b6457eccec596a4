/*
 * A true or false value; among the typed getters only getBooleanValue works, and getObjectValue
 * boxes to a Boolean.
 */
package com.serotonin.m2m2.rt.dataImage.types;

import com.serotonin.m2m2.DataTypes;

public class BinaryValue extends DataValue {
    private static final long serialVersionUID = 1L;

    /**
     * These are shared instances, but equality goes by value through DataValue.equals, so a new
     * BinaryValue(true) equals ONE.
     */
    public static final BinaryValue ZERO = new BinaryValue(false);
    public static final BinaryValue ONE = new BinaryValue(true);

    private final boolean value;

    public BinaryValue(boolean value) {
        this.value = value;
    }

    @Override
    public int getDataType() {
        return DataTypes.BINARY;
    }

    @Override
    public Object getObjectValue() {
        return value;
    }

    @Override
    public boolean getBooleanValue() {
        return value;
    }

    /**
     * Written as 1 or 0, the form stringToValue reads.
     */
    @Override
    public String toString() {
        return value ? "1" : "0";
    }
}
