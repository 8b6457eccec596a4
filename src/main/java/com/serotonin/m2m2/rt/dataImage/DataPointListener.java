/*
 * Callbacks for a data point's initialization, updates, changes, sets, backdated values and
 * termination, carrying the priority where one applies.
 */
package com.serotonin.m2m2.rt.dataImage;

public interface DataPointListener {
    void pointInitialized(DataPointRT point);

    void pointUpdated(PointValueTime newValue, Integer priority);

    void pointChanged(PointValueTime oldValue, PointValueTime newValue, Integer priority);

    void pointSet(PointValueTime oldValue, PointValueTime newValue, Integer priority);

    void pointBackdated(PointValueTime valueTime);

    void pointTerminated();
}
