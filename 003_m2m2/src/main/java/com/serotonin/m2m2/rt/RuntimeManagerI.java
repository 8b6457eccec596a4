package com.serotonin.m2m2.rt;

import com.serotonin.m2m2.rt.dataImage.DataPointListener;
import com.serotonin.m2m2.rt.dataImage.DataPointRT;
import com.serotonin.m2m2.rt.schedule.ScheduleListener;
import com.serotonin.m2m2.vo.schedule.MutableScheduleVO;

import java.util.Collection;

/**
 * Runtime operations on data sources, devices, points, publishers and schedules, all addressed by
 * id.
 */
public interface RuntimeManagerI {
    void deleteDataSource(int dataSourceId);

    void deleteDevice(int deviceId);

    DataPointRT getDataPoint(int id);

    void deleteDataPoint(int id);

    /**
     * Listeners are registered per point id, not per point object.
     */
    void addDataPointListener(int id, DataPointListener l);

    void removeDataPointListener(int id, DataPointListener l);

    void deletePublisher(int publisherId);

    void deletePublisherPoint(int publisherPointId);

    void saveSchedule(MutableScheduleVO schedule);

    void deleteSchedule(int scheduleId);

    void addScheduleListener(int scheduleId, ScheduleListener l);

    void removeScheduleListener(int scheduleId, ScheduleListener l);

    /**
     * Returns a single ScheduleListener for the schedule, not a collection.
     */
    ScheduleListener getScheduleListeners(int scheduleId);

    Collection<DataPointRT> getDataPoints();
}
