/*
 * Maps each REST period name to its Common.TimePeriods code in both directions: convertTo searches
 * values() for the matching code, and convertFrom reads the code back off the constant.
 */
package com.serotonin.m2m2.web.mvc.rest.v1.model.time;

import com.serotonin.m2m2.Common;

/**
 * The period types of REST models, each tied to its Common.TimePeriods code.
 */
public enum TimePeriodType {
    MILLISECONDS(Common.TimePeriods.MILLISECONDS),
    SECONDS(Common.TimePeriods.SECONDS),
    MINUTES(Common.TimePeriods.MINUTES),
    HOURS(Common.TimePeriods.HOURS),
    DAYS(Common.TimePeriods.DAYS),
    WEEKS(Common.TimePeriods.WEEKS),
    MONTHS(Common.TimePeriods.MONTHS),
    YEARS(Common.TimePeriods.YEARS);

    private final int code;

    TimePeriodType(int code) {
        this.code = code;
    }

    /**
     * @return the type of a Common.TimePeriods code
     * @throws IllegalArgumentException for an unknown code
     */
    public static TimePeriodType convertTo(int code) {
        // A linear search over the eight constants; e.g. the code of Common.TimePeriods.HOURS
        // returns HOURS, and a code matching none of them reaches the throw.
        for (TimePeriodType t : values())
            if (t.code == code)
                return t;
        throw new IllegalArgumentException("Unknown time period type " + code);
    }

    /**
     * @return the Common.TimePeriods code of a type
     */
    public static int convertFrom(TimePeriodType type) {
        // A null type throws NullPointerException.
        return type.code;
    }
}
