/*
 * The basic timed value passed between points, listeners and storage; subclasses add a message or
 * a point id.
 */
package com.serotonin.m2m2.rt.dataImage;

import java.io.Serializable;

import com.serotonin.m2m2.rt.dataImage.types.DataValue;

/**
 * A point value and the time it holds from.
 */
public class PointValueTime implements Serializable {
    private static final long serialVersionUID = 1L;

    private final DataValue value;
    private final long time;

    public PointValueTime(DataValue value, long time) {
        this.value = value;
        this.time = time;
    }

    public DataValue getValue() {
        return value;
    }

    public long getTime() {
        return time;
    }

    public int getDataType() {
        return value.getDataType();
    }

    /**
     * The typed getters pass through to the DataValue, which throws ClassCastException for the
     * wrong type, for example getDoubleValue on a binary value.
     */
    public boolean getBooleanValue() {
        return value.getBooleanValue();
    }

    public int getIntegerValue() {
        return value.getIntegerValue();
    }

    public double getDoubleValue() {
        return value.getDoubleValue();
    }

    public String getStringValue() {
        return value.getStringValue();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PointValueTime))
            return false;
        PointValueTime that = (PointValueTime) o;
        // Two values are equal when time and value both match. DataValue.isEqual lets two null
        // values match, and hashCode gives a null value 0 so the two methods agree.
        return time == that.time && DataValue.isEqual(value, that.value);
    }

    @Override
    public int hashCode() {
        return Long.hashCode(time) * 31 + (value == null ? 0 : value.hashCode());
    }

    @Override
    public String toString() {
        return "PointValueTime(" + value + "@" + time + ")";
    }
}
