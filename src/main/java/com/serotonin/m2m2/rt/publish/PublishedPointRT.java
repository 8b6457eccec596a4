/*
 * Links one published point to its data point. The constructor registers this object as a listener
 * on that point, and terminate must be called to unregister it. Value callbacks feed the parent
 * publisher's queue, and start and stop callbacks let the parent recount its disabled points.
 */
package com.serotonin.m2m2.rt.publish;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.rt.dataImage.DataPointListener;
import com.serotonin.m2m2.rt.dataImage.DataPointRT;
import com.serotonin.m2m2.rt.dataImage.PointValueTime;
import com.serotonin.m2m2.vo.publish.PublishedPointVO;

/**
 * A published point at runtime: listens to its data point and hands new values to its publisher (every update,
 * or only changes when the publisher says so).
 */
public class PublishedPointRT<T extends PublishedPointVO> implements DataPointListener {
    private final T vo;
    private final PublisherRT<T> parent;

    public PublishedPointRT(T vo, PublisherRT<T> parent) {
        this.vo = vo;
        this.parent = parent;
        Common.runtimeManager.addDataPointListener(vo.getDataPointId(), this);
    }

    public void terminate() {
        Common.runtimeManager.removeDataPointListener(vo.getDataPointId(), this);
    }

    public T getVo() {
        return vo;
    }

    public boolean isPointEnabled() {
        // A point counts as enabled when the runtime manager returns a data point for this id.
        return Common.runtimeManager.getDataPoint(vo.getDataPointId()) != null;
    }

    @Override
    public void pointInitialized(DataPointRT point) {
        parent.pointInitialized(this);
    }

    @Override
    public void pointUpdated(PointValueTime newValue, Integer priority) {
        // With changes-only off, every update is published here and pointChanged publishes
        // nothing, so each value is queued once; with it on, the two methods swap roles.
        if (!parent.getVo().isChangesOnly())
            parent.publish(vo, newValue);
    }

    @Override
    public void pointChanged(PointValueTime oldValue, PointValueTime newValue, Integer priority) {
        if (parent.getVo().isChangesOnly())
            parent.publish(vo, newValue);
    }

    @Override
    public void pointSet(PointValueTime oldValue, PointValueTime newValue, Integer priority) {
        // told as an update
    }

    @Override
    public void pointBackdated(PointValueTime value) {
        // not published
    }

    @Override
    public void pointTerminated() {
        parent.pointTerminated(this);
    }
}
