/*
 * An integer state value; only getIntegerValue works, and it equals only another MultistateValue
 * with the same number, never a NumericValue.
 */
package com.serotonin.m2m2.rt.dataImage.types;

import com.serotonin.m2m2.DataTypes;

public class MultistateValue extends DataValue {
    private static final long serialVersionUID = 1L;

    private final int value;

    public MultistateValue(int value) {
        this.value = value;
    }

    @Override
    public int getDataType() {
        return DataTypes.MULTISTATE;
    }

    @Override
    public Object getObjectValue() {
        return value;
    }

    @Override
    public int getIntegerValue() {
        return value;
    }
}
