/*
 * Script view of one data point. Reads go straight to the point source, while set and relinquish
 * go through the PointValueSetter with the script's run time from getRuntime.
 */
package com.serotonin.m2m2.rt.script;

import java.util.List;

import javax.script.ScriptEngine;

import com.serotonin.m2m2.rt.dataImage.IDataPointValueSource;
import com.serotonin.m2m2.rt.dataImage.PointCommandBean;
import com.serotonin.m2m2.rt.dataImage.PointValueTime;
import com.serotonin.m2m2.rt.dataImage.types.DataValue;

/**
 * A data point in a script: p.value, p.time, p.set(value[, priority[, holdType, holds, repeatType, repeats]]),
 * p.relinquish(priority) and p.priorities.
 */
public class DataPointWrapper extends AbstractWrapper {
    private final IDataPointValueSource point;
    private final PointValueSetter setter;

    public DataPointWrapper(ScriptEngine engine, IDataPointValueSource point, PointValueSetter setter) {
        super(engine);
        this.point = point;
        this.setter = setter;
    }

    @Override
    public DataValue getDataValue() {
        PointValueTime pvt = point.getPointValue();
        return pvt == null ? null : pvt.getValue();
    }

    public long getTime() {
        PointValueTime pvt = point.getPointValue();
        // -1 when the point has no value yet.
        return pvt == null ? -1 : pvt.getTime();
    }

    /**
     * Uses priority 16, and the two-argument form then sets every hold and repeat value to 0.
     */
    public void set(Object value) {
        set(value, 16);
    }

    public void set(Object value, int priority) {
        set(value, priority, 0, 0, 0, 0);
    }

    public void set(Object value, int priority, int holdPeriodType, int holdPeriods, int repeatPeriodType,
            int repeatPeriods) {
        settable().set(point, value, getRuntime(), priority, holdPeriodType, holdPeriods, repeatPeriodType,
                repeatPeriods);
    }

    public void relinquish(int priority) {
        settable().relinquish(point, priority, getRuntime());
    }

    public List<PointCommandBean> getPriorities() {
        return point.getPriorities();
    }

    /**
     * Throws UnsupportedOperationException when the point was added without a setter, so such a
     * point fails on set and relinquish but can still be read.
     */
    private PointValueSetter settable() {
        if (setter == null)
            throw new UnsupportedOperationException("The point is not settable");
        return setter;
    }
}
