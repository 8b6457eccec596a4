/*
 * Holds a long register value and reports it as a numeric data value. setValue records the new
 * long first, so the dataValue call made inside fireListeners sees it, and listeners are then told
 * only if the deadband and a real change allow.
 */
package com.serotonin.m2m2.rt.register;

import com.serotonin.m2m2.DataTypes;
import com.serotonin.m2m2.rt.dataImage.types.DataValue;
import com.serotonin.m2m2.rt.dataImage.types.NumericValue;

/**
 * Simple register entry that contains a long value.
 * 
 *
 */
public class LongRegisterEntry extends RegisterEntry {
    private long value;

    public LongRegisterEntry(String id, String groupKey, String nameKey, String engUnit, long deadband) {
        // Delegates with an initial value of zero.
        this(id, groupKey, nameKey, engUnit, deadband, 0);
    }

    public LongRegisterEntry(String id, String groupKey, String nameKey, String engUnit, long deadband,
            long initialValue) {
        super(id, groupKey, nameKey, engUnit, deadband, new NumericValue(initialValue));
        value = initialValue;
    }

    @Override
    public int getDataTypeId() {
        return DataTypes.NUMERIC;
    }

    @Override
    protected DataValue dataValue() {
        return new NumericValue(value);
    }

    public void setValue(long value) {
        this.value = value;
        fireListeners();
    }
}
