/*
 * Script view of a schedule. Both the value and the next change time are computed for the script's
 * run time from getRuntime, not for the moment the wrapper was made.
 */
package com.serotonin.m2m2.rt.script;

import javax.script.ScriptEngine;

import com.serotonin.m2m2.rt.dataImage.types.DataValue;
import com.serotonin.m2m2.rt.schedule.ScheduleRT;

/**
 * A schedule in a script: s.value and s.nextChangeTime.
 */
public class ScheduleWrapper extends AbstractWrapper {
    private final ScheduleRT schedule;

    public ScheduleWrapper(ScriptEngine engine, ScheduleRT schedule) {
        super(engine);
        this.schedule = schedule;
    }

    @Override
    public DataValue getDataValue() {
        return schedule.getPresentValue(getRuntime());
    }

    public long getNextChangeTime() {
        return schedule.getNextChangeTime(getRuntime());
    }
}
