/*
 * Callbacks for a schedule's start, each value change with its time, and its end.
 */
package com.serotonin.m2m2.rt.schedule;

import com.serotonin.m2m2.rt.dataImage.types.DataValue;

public interface ScheduleListener {
    void scheduleInitialized();

    void scheduleChanged(DataValue oldValue, DataValue newValue, long time);

    void scheduleTerminated();
}
