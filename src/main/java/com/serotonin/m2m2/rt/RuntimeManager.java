/*
 * Starts and stops the runtimes for data sources (with their devices and points), schedules, logic
 * blocks and publishers. Each running one is kept in a map keyed by its id, and a runtime that
 * fails to start is logged and left out of its map. Save and delete calls stop the runtime first
 * and then change the database. A saved item starts again when it is still enabled. Point and
 * schedule listeners are kept by id, apart from the runtimes, so they survive a restart and are
 * told when it happens.
 */
package com.serotonin.m2m2.rt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.db.dao.BaseDao;
import com.serotonin.m2m2.i18n.TranslatableException;
import com.serotonin.m2m2.rt.dataImage.DataPointListener;
import com.serotonin.m2m2.rt.dataImage.DataPointRT;
import com.serotonin.m2m2.rt.dataImage.PointValueTime;
import com.serotonin.m2m2.rt.dataImage.SetPointSource;
import com.serotonin.m2m2.rt.dataImage.types.DataValue;
import com.serotonin.m2m2.rt.dataSource.DataSourceRT;
import com.serotonin.m2m2.rt.dataSource.DeviceRT;
import com.serotonin.m2m2.rt.dataSource.RunStatus;
import com.serotonin.m2m2.rt.logic.DataflowListener;
import com.serotonin.m2m2.rt.logic.LogicBlockRT;
import com.serotonin.m2m2.rt.publish.PublisherRT;
import com.serotonin.m2m2.rt.schedule.ScheduleEventMulticaster;
import com.serotonin.m2m2.rt.schedule.ScheduleListener;
import com.serotonin.m2m2.rt.schedule.ScheduleRT;
import com.serotonin.m2m2.vo.DataPointVO;
import com.serotonin.m2m2.vo.dataSource.DataSourceVO;
import com.serotonin.m2m2.vo.dataSource.DeviceVO;
import com.serotonin.m2m2.vo.logic.LogicBlockVO;
import com.serotonin.m2m2.vo.publish.PublisherVO;
import com.serotonin.m2m2.vo.schedule.MutableScheduleVO;
import com.serotonin.m2m2.vo.schedule.ScheduleVO;

/**
 * Runs what is enabled in the database: data sources with their devices and points, schedules and logic blocks.
 * It is Common.runtimeManager and is served by RuntimeManagerProvider.
 */
public class RuntimeManager implements RuntimeManagerI, RuntimeManagerProvider {
    private static final Logger LOG = LogManager.getLogger(RuntimeManager.class);

    /**
     * Holds only data sources that started. A source that fails has its status set to FAULT but is
     * not kept here.
     */
    private final Map<Integer, DataSourceRT> dataSources = new ConcurrentHashMap<>();
    private final Map<Integer, DataPointRT> dataPoints = new ConcurrentHashMap<>();
    /**
     * Listener lists keyed by point id. They are kept even while the point is stopped, so a
     * restarted point calls the same listeners.
     */
    private final Map<Integer, List<DataPointListener>> dataPointListeners = new ConcurrentHashMap<>();
    private final Map<Integer, ScheduleRT> schedules = new ConcurrentHashMap<>();
    /**
     * Holds one listener per schedule id, built up by ScheduleEventMulticaster.add when several
     * are registered.
     */
    private final Map<Integer, ScheduleListener> scheduleListeners = new ConcurrentHashMap<>();
    private final Map<Integer, LogicBlockRT> logicBlocks = new ConcurrentHashMap<>();
    private final Map<Integer, PublisherRT<?>> publishers = new ConcurrentHashMap<>();
    private final List<DataflowListener> dataflowListeners = new CopyOnWriteArrayList<>();

    @Override
    public RuntimeManagerI getRuntimeManager() {
        return this;
    }

    /**
     * Starts the enabled data sources, schedules and logic blocks, in that order, since blocks read the others.
     */
    public void initialize() {
        for (DataSourceVO<?> ds : BaseDao.dataSourceDao.getDataSources()) {
            if (ds.isEnabled())
                startDataSource(ds);
        }
        for (ScheduleVO s : BaseDao.scheduleDao.all()) {
            if (s.isEnabled())
                startSchedule(s);
        }
        for (LogicBlockVO b : BaseDao.logicBlockDao.all(true)) {
            if (b.isEnabled())
                startLogicBlock(b);
        }
        // Publishers start last, after every source, schedule and block is running.
        for (PublisherVO<?> p : BaseDao.publisherDao.getPublishers()) {
            if (p.isEnabled())
                startPublisher(p);
        }
    }

    public void terminate() {
        // Each loop walks a copy of the keys, because the stop methods remove entries from the
        // same map. Shutdown runs in the reverse order of start-up: publishers first, data sources
        // last.
        for (Integer id : new ArrayList<>(publishers.keySet()))
            stopPublisher(id);
        for (Integer id : new ArrayList<>(logicBlocks.keySet()))
            stopLogicBlock(id);
        for (Integer id : new ArrayList<>(schedules.keySet()))
            stopSchedule(id);
        for (Integer id : new ArrayList<>(dataSources.keySet()))
            stopDataSource(id);
    }

    //
    // Data sources, devices and points
    //
    public void startDataSource(DataSourceVO<?> vo) {
        DataSourceRT ds = vo.createDataSourceRT();
        try {
            // If initialize fails, the source is marked FAULT and is not registered. None of its
            // devices or points start, and stopDataSource later finds nothing to stop.
            ds.setRunStatus(RunStatus.STARTING);
            ds.initialize();
        } catch (TranslatableException | RuntimeException e) {
            LOG.error("Data source " + vo.getName() + " failed to start", e);
            ds.setRunStatus(RunStatus.FAULT);
            return;
        }
        dataSources.put(vo.getId(), ds);
        List<DeviceRT> devices = new ArrayList<>();
        // All of the source's points are read once and then matched to each device by device id. A
        // point whose device is disabled or absent is never started.
        List<DataPointVO> points = BaseDao.dataPointDao.getDataPoints(vo.getId(), null, true);
        for (DeviceVO dv : BaseDao.deviceDao.getForDataSource(vo.getId())) {
            if (!dv.isEnabled())
                continue;
            DeviceRT device = dv.createDeviceRT(ds);
            ds.addDevice(device);
            devices.add(device);
            for (DataPointVO dp : points) {
                if (dp.isEnabled() && dp.getDeviceId() == dv.getId())
                    startDataPoint(dp, device);
            }
        }
        ds.setRunStatus(RunStatus.STARTED);
        ds.beginPolling();
        // Polling begins only after every device and point is attached, the source first and then
        // its devices, so no poll runs against a half-built set.
        for (DeviceRT device : devices)
            device.beginPolling();
    }

    public void stopDataSource(int id) {
        DataSourceRT ds = dataSources.remove(id);
        if (ds == null)
            return;
        ds.setRunStatus(RunStatus.STOPPING);
        // Devices are stopped and waited for before the points go, so no device is still polling a
        // point that has been terminated.
        for (DeviceRT device : ds.copyDeviceList()) {
            device.terminate();
            device.joinTermination();
        }
        // Points are found by their data source id among all running points. Looping over a copy
        // lets stopDataPoint remove them during the loop.
        for (DataPointRT p : new ArrayList<>(dataPoints.values())) {
            if (p.getVO().getDataSourceId() == id)
                stopDataPoint(p.getId());
        }
        ds.terminate();
        ds.joinTermination();
        ds.setRunStatus(RunStatus.STOPPED);
    }

    private void startDataPoint(DataPointVO vo, DeviceRT device) {
        // The point is initialized before it is registered or attached to its device, so
        // getDataPoint never returns an uninitialized point.
        DataPointRT rt = new DataPointRT(vo, vo.getPointLocator().createRuntime());
        rt.initialize();
        dataPoints.put(vo.getId(), rt);
        device.addDataPoint(rt);
        // Listeners registered for this id before the point started are told that it is running.
        for (DataPointListener l : getDataPointListeners(vo.getId()))
            l.pointInitialized(rt);
    }

    private void stopDataPoint(int id) {
        DataPointRT rt = dataPoints.remove(id);
        if (rt == null)
            return;
        rt.terminate();
        for (DataPointListener l : getDataPointListeners(id))
            l.pointTerminated();
    }

    @Override
    public void deleteDataSource(int dataSourceId) {
        stopDataSource(dataSourceId);
        BaseDao.dataSourceDao.deleteDataSource(dataSourceId);
    }

    @Override
    public void deleteDevice(int deviceId) {
        DeviceVO dv = BaseDao.deviceDao.get(deviceId);
        if (dv == null)
            return;
        // Records whether the source was running, because stopDataSource removes it from the map.
        boolean running = dataSources.containsKey(dv.getDataSourceId());
        stopDataSource(dv.getDataSourceId());
        BaseDao.deviceDao.delete(deviceId);
        // The whole data source is restarted from the database. The deleted device is no longer
        // listed, so the points it held are not started again.
        if (running)
            startDataSource(BaseDao.dataSourceDao.getDataSource(dv.getDataSourceId()));
    }

    @Override
    public void deleteDataPoint(int id) {
        // The point is stopped before its row is deleted, so no running point refers to the
        // removed row.
        stopDataPoint(id);
        BaseDao.dataPointDao.deleteDataPoint(id);
    }

    @Override
    public DataPointRT getDataPoint(int id) {
        return dataPoints.get(id);
    }

    @Override
    public Collection<DataPointRT> getDataPoints() {
        // Returns the live map view, not a copy, so it reflects points started or stopped later.
        return dataPoints.values();
    }

    @Override
    public DataSourceRT getRunningDataSource(int dataSourceId) {
        return dataSources.get(dataSourceId);
    }

    @Override
    public void addDataPointListener(int id, DataPointListener l) {
        // The first listener for an id creates its copy-on-write list, and that list stays even
        // after it is emptied.
        dataPointListeners.computeIfAbsent(id, k -> new CopyOnWriteArrayList<>()).add(l);
    }

    @Override
    public void removeDataPointListener(int id, DataPointListener l) {
        List<DataPointListener> list = dataPointListeners.get(id);
        if (list != null)
            list.remove(l);
    }

    @Override
    public List<DataPointListener> getDataPointListeners(int id) {
        List<DataPointListener> list = dataPointListeners.get(id);
        // An id with no listeners gives an immutable empty list. Otherwise the live list itself is
        // returned.
        return list == null ? List.of() : list;
    }

    @Override
    public void setDataPointValue(int dataPointId, DataValue value, SetPointSource source) {
        DataPointRT rt = dataPoints.get(dataPointId);
        // Does nothing when the point is not running. The value is stamped with Common.now().
        if (rt != null)
            rt.setPointValue(new PointValueTime(value, Common.now()), source);
    }

    //
    // Publishers
    //
    public void startPublisher(PublisherVO<?> vo) {
        PublisherRT<?> rt = vo.createPublisherRT();
        try {
            // A publisher that throws while initializing is terminated and left out of the map, so
            // stopPublisher will not find it.
            rt.initialize();
        } catch (RuntimeException e) {
            LOG.error("Publisher " + vo.getName() + " failed to start", e);
            rt.terminate();
            return;
        }
        publishers.put(vo.getId(), rt);
    }

    public void stopPublisher(int id) {
        PublisherRT<?> rt = publishers.remove(id);
        if (rt != null)
            rt.terminate();
    }

    @Override
    public void savePublisher(PublisherVO<?> vo) {
        // Stopping first means an edited publisher always restarts from a fresh runtime. A
        // publisher saved as disabled stays stopped.
        stopPublisher(vo.getId());
        BaseDao.publisherDao.savePublisher(vo);
        if (vo.isEnabled())
            startPublisher(vo);
    }

    @Override
    public void deletePublisher(int publisherId) {
        stopPublisher(publisherId);
        BaseDao.publisherDao.deletePublisher(publisherId);
    }

    @Override
    public void deletePublisherPoint(int publisherPointId) {
        BaseDao.publisherDao.deletePoint(publisherPointId);
    }

    //
    // Schedules
    //
    public void startSchedule(ScheduleVO vo) {
        ScheduleRT rt = new ScheduleRT(vo);
        try {
            // A schedule that throws is logged and dropped without being terminated. One that sets
            // FAULT on itself is still kept, with its status left at FAULT.
            rt.initialize();
        } catch (TranslatableException | RuntimeException e) {
            LOG.error("Schedule " + vo.getName() + " failed to start", e);
            return;
        }
        if (rt.getRunStatus() != RunStatus.FAULT)
            rt.setRunStatus(RunStatus.STARTED);
        schedules.put(vo.getId(), rt);
        // Listeners are told only after the schedule is in the map, so getSchedule finds it from
        // inside the callback.
        ScheduleListener l = scheduleListeners.get(vo.getId());
        if (l != null)
            l.scheduleInitialized();
    }

    public void stopSchedule(int id) {
        ScheduleRT rt = schedules.remove(id);
        if (rt == null)
            return;
        rt.terminate();
        ScheduleListener l = scheduleListeners.get(id);
        if (l != null)
            l.scheduleTerminated();
    }

    @Override
    public void saveSchedule(MutableScheduleVO schedule) {
        stopSchedule(schedule.getId());
        BaseDao.scheduleDao.save(schedule);
        // The schedule is reloaded from the DAO, so the runtime gets what was stored rather than
        // the mutable object passed in.
        if (schedule.isEnabled())
            startSchedule(BaseDao.scheduleDao.get(schedule.getId()));
    }

    @Override
    public void deleteSchedule(int scheduleId) {
        stopSchedule(scheduleId);
        BaseDao.scheduleDao.delete(scheduleId);
    }

    @Override
    public ScheduleRT getSchedule(int scheduleId) {
        return schedules.get(scheduleId);
    }

    @Override
    public synchronized void addScheduleListener(int scheduleId, ScheduleListener l) {
        // synchronized makes the read, the chaining and the put one step, so two threads adding at
        // once do not lose a listener.
        scheduleListeners.put(scheduleId, ScheduleEventMulticaster.add(scheduleListeners.get(scheduleId), l));
    }

    @Override
    public synchronized void removeScheduleListener(int scheduleId, ScheduleListener l) {
        ScheduleListener rest = ScheduleEventMulticaster.remove(scheduleListeners.get(scheduleId), l);
        // When the last listener goes, the id is removed rather than mapped to null, which
        // ConcurrentHashMap would reject.
        if (rest == null)
            scheduleListeners.remove(scheduleId);
        else
            scheduleListeners.put(scheduleId, rest);
    }

    @Override
    public ScheduleListener getScheduleListeners(int scheduleId) {
        return scheduleListeners.get(scheduleId);
    }

    //
    // Logic blocks and dataflows
    //
    public void startLogicBlock(LogicBlockVO vo) {
        // rt starts as null so that, when the constructor itself throws, there is nothing to
        // terminate.
        LogicBlockRT rt = null;
        try {
            rt = new LogicBlockRT(vo);
            rt.initialize();
        } catch (TranslatableException | RuntimeException e) {
            LOG.error("Logic block " + vo.getName() + " failed to start", e);
            if (rt != null)
                rt.terminate();
            return;
        }
        // Marked STARTED only after initialize succeeds. A failed block is terminated and never
        // registered.
        rt.setRunStatus(RunStatus.STARTED);
        logicBlocks.put(vo.getId(), rt);
    }

    public void stopLogicBlock(int id) {
        LogicBlockRT rt = logicBlocks.remove(id);
        if (rt != null) {
            rt.terminate();
            rt.setRunStatus(RunStatus.STOPPED);
        }
    }

    @Override
    public LogicBlockRT getLogicBlock(int logicBlockId) {
        return logicBlocks.get(logicBlockId);
    }

    @Override
    public List<DataflowListener> getDataflowListeners() {
        // Returns the live copy-on-write list, so callers can add listeners while others read it.
        return dataflowListeners;
    }
}
