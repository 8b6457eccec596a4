/*
 * Callback through which DataPointWrapper sets or relinquishes a point. It passes along the
 * script's run time, and the priority and the hold and repeat settings exactly as the script gave
 * them.
 */
package com.serotonin.m2m2.rt.script;

import java.util.List;

import com.serotonin.m2m2.rt.dataImage.IDataPointValueSource;
import com.serotonin.m2m2.rt.dataImage.PointCommandBean;

/**
 * Sets and relinquishes points for a script; a point added without one can't be set.
 */
public interface PointValueSetter {
    void set(IDataPointValueSource point, Object value, long time, int priority, int holdPeriodType, int holdPeriods,
            int repeatPeriodType, int repeatPeriods);

    void relinquish(IDataPointValueSource point, int priority, long time);

    List<PointCommandBean> getPriorities(IDataPointValueSource point);
}
