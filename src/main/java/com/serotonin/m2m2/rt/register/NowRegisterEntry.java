/*
 * Reports the timer's current time as a numeric register value, stamped with that same time and
 * computed fresh on every getValue call rather than read from stored state.
 */
package com.serotonin.m2m2.rt.register;

import com.serotonin.m2m2.DataTypes;
import com.serotonin.m2m2.rt.dataImage.PointValueTime;
import com.serotonin.m2m2.rt.dataImage.types.DataValue;
import com.serotonin.m2m2.rt.dataImage.types.NumericValue;
import com.serotonin.provider.Providers;
import com.serotonin.provider.TimerProvider;
import com.serotonin.timer.AbstractTimer;

/**
 * System register entry that returns the current system time, without requiring any listeners.
 * 
 * 
 */
public class NowRegisterEntry extends RegisterEntry {
    private final AbstractTimer timer;

    public NowRegisterEntry(String id, String groupKey, String nameKey) {
        // No stored value is kept: the initial value is null, the deadband is zero and the unit is
        // milliseconds.
        super(id, groupKey, nameKey, "ms", 0, null);
        timer = Providers.get(TimerProvider.class).getTimer();
    }

    @Override
    public int getDataTypeId() {
        return DataTypes.NUMERIC;
    }

    @Override
    public PointValueTime getValue() {
        long now = timer.currentTimeMillis();
        return new PointValueTime(new NumericValue(now), now);
    }

    @Override
    protected DataValue dataValue() {
        // Returns null because getValue never reads the base class's stored value.
        return null;
    }
}
