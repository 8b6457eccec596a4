/*
 * Declares the runtime operations that other code uses to look up, listen to, write to and delete
 * running data points, data sources, devices, publishers, schedules and logic blocks. Each of
 * these is addressed by its integer id.
 */
package com.serotonin.m2m2.rt;

import com.serotonin.m2m2.rt.dataImage.DataPointListener;
import com.serotonin.m2m2.rt.dataImage.DataPointRT;
import com.serotonin.m2m2.rt.dataImage.SetPointSource;
import com.serotonin.m2m2.rt.dataImage.types.DataValue;
import com.serotonin.m2m2.rt.dataSource.DataSourceRT;
import com.serotonin.m2m2.rt.logic.DataflowListener;
import com.serotonin.m2m2.rt.logic.LogicBlockRT;
import com.serotonin.m2m2.rt.schedule.ScheduleListener;
import com.serotonin.m2m2.rt.schedule.ScheduleRT;
import com.serotonin.m2m2.vo.publish.PublisherVO;
import com.serotonin.m2m2.vo.schedule.MutableScheduleVO;

import java.util.Collection;
import java.util.List;

public interface RuntimeManagerI {
    void deleteDataSource(int dataSourceId);

    void deleteDevice(int deviceId);

    DataPointRT getDataPoint(int id);

    void deleteDataPoint(int id);

    void addDataPointListener(int id, DataPointListener l);

    void removeDataPointListener(int id, DataPointListener l);

    /**
     * Saves the publisher and restarts it when it is enabled.
     */
    void savePublisher(PublisherVO<?> vo);

    void deletePublisher(int publisherId);

    void deletePublisherPoint(int publisherPointId);

    void saveSchedule(MutableScheduleVO schedule);

    void deleteSchedule(int scheduleId);

    void addScheduleListener(int scheduleId, ScheduleListener l);

    void removeScheduleListener(int scheduleId, ScheduleListener l);

    /**
     * Returns a single ScheduleListener for the schedule id, not a list as getDataPointListeners
     * does.
     */
    ScheduleListener getScheduleListeners(int scheduleId);

    Collection<DataPointRT> getDataPoints();

    /**
     * CommandPriority walks this list for a point id and queues one background notification per
     * listener.
     */
    List<DataPointListener> getDataPointListeners(int id);

    /**
     * Sets the point's value at the lowest priority; does nothing when the point isn't running.
     */
    void setDataPointValue(int dataPointId, DataValue value, SetPointSource source);

    DataSourceRT getRunningDataSource(int dataSourceId);

    ScheduleRT getSchedule(int scheduleId);

    LogicBlockRT getLogicBlock(int logicBlockId);

    List<DataflowListener> getDataflowListeners();
}
