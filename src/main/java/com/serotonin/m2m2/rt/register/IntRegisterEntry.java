/*
 * Holds an int register value and reports it as a numeric data value. setValue stores the new int
 * and then asks the base class to notify listeners, which happens only if the deadband allows it
 * and the value differs.
 */
package com.serotonin.m2m2.rt.register;

import com.serotonin.m2m2.DataTypes;
import com.serotonin.m2m2.rt.dataImage.types.DataValue;
import com.serotonin.m2m2.rt.dataImage.types.NumericValue;

/**
 * Simple register entry that contains an int value.
 * 
 * 
 */
public class IntRegisterEntry extends RegisterEntry {
    private int value;

    public IntRegisterEntry(String id, String groupKey, String nameKey, String engUnit, long deadband) {
        this(id, groupKey, nameKey, engUnit, deadband, 0);
    }

    public IntRegisterEntry(String id, String groupKey, String nameKey, String engUnit, long deadband, int initialValue) {
        super(id, groupKey, nameKey, engUnit, deadband, new NumericValue(initialValue));
        // The base class starts with the same number, so setting this initial value again notifies
        // no one.
        value = initialValue;
    }

    @Override
    public int getDataTypeId() {
        return DataTypes.NUMERIC;
    }

    @Override
    public DataValue dataValue() {
        return new NumericValue(value);
    }

    public void setValue(int value) {
        this.value = value;
        fireListeners();
    }
}
