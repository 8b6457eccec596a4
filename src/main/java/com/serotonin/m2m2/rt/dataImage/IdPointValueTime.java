/*
 * Adds the owning point's id to a timed value.
 */
package com.serotonin.m2m2.rt.dataImage;

import com.serotonin.m2m2.rt.dataImage.types.DataValue;

/**
 * A point value tagged with the id of its point, for queries over several points.
 */
public class IdPointValueTime extends PointValueTime {
    private static final long serialVersionUID = 1L;

    /**
     * equals and hashCode are inherited and ignore this id, so equal values of two points at the
     * same time compare equal.
     */
    private final int dataPointId;

    public IdPointValueTime(int dataPointId, DataValue value, long time) {
        super(value, time);
        this.dataPointId = dataPointId;
    }

    public int getDataPointId() {
        return dataPointId;
    }
}
