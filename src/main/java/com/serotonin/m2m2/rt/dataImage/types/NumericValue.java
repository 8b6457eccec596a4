/*
 * A double value; only getDoubleValue works, and equality follows Double.equals on the boxed
 * value, so it never matches a MultistateValue.
 */
package com.serotonin.m2m2.rt.dataImage.types;

import com.serotonin.m2m2.DataTypes;

public class NumericValue extends DataValue {
    private static final long serialVersionUID = 1L;

    private final double value;

    public NumericValue(double value) {
        this.value = value;
    }

    @Override
    public int getDataType() {
        return DataTypes.NUMERIC;
    }

    @Override
    public Object getObjectValue() {
        return value;
    }

    @Override
    public double getDoubleValue() {
        return value;
    }
}
