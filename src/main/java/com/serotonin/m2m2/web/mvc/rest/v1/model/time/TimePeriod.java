/*
 * A mutable holder of a count and a period type, e.g. 5 and MINUTES. The no-argument constructor
 * and the setters let it be filled field by field, and it holds periods 0 and type null until they
 * are set.
 */
package com.serotonin.m2m2.web.mvc.rest.v1.model.time;

/**
 * A number of periods of one type, e.g. 5 MINUTES.
 */
public class TimePeriod {
    private int periods;
    private TimePeriodType type;

    public TimePeriod() {
    }

    public TimePeriod(int periods, TimePeriodType type) {
        this.periods = periods;
        this.type = type;
    }

    public int getPeriods() {
        return periods;
    }

    public void setPeriods(int periods) {
        this.periods = periods;
    }

    public TimePeriodType getType() {
        return type;
    }

    public void setType(TimePeriodType type) {
        this.type = type;
    }
}
