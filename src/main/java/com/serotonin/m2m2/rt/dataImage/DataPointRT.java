/*
 * Both ways a value can arrive meet in savePointValue. Commands pass through CommandPriority,
 * which calls back into the package-private setPointValue to write the device. Device reads come
 * in through updatePointValue. savePointValue swaps the present value under the object lock,
 * queues storage and posts one EventNotifyWorkItem per listener. initialize must run before values
 * arrive so detectors are registered, and terminate undoes that registration.
 */
package com.serotonin.m2m2.rt.dataImage;

import java.util.ArrayList;
import java.util.List;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.db.dao.BaseDao;
import com.serotonin.m2m2.rt.dataSource.DataSourceRT;
import com.serotonin.m2m2.rt.dataSource.LocatorRT;
import com.serotonin.m2m2.rt.event.detectors.TimeDelayedEventDetectorRT;
import com.serotonin.m2m2.rt.maint.WorkItem;
import com.serotonin.m2m2.vo.DataPointVO;
import com.serotonin.m2m2.vo.event.PointEventDetectorVO;

/**
 * A running data point: its present value, the commands set on it by priority, and its event detectors. New
 * values are stored in the point value store and told to the point's listeners in the background.
 */
public class DataPointRT implements IDataPointValueSource {
    /**
     * Sets deeper than this on one thread are taken as a set coming back to its own source.
     */
    private static final int MAX_SET_DEPTH = 10;
    /**
     * Holds one counter per thread, kept in a one-element array so it can change in place. Only
     * sets nested on the same thread count; work handed to background threads starts from zero.
     */
    private static final ThreadLocal<int[]> SET_DEPTH = ThreadLocal.withInitial(() -> new int[1]);

    private final DataPointVO vo;
    private final LocatorRT locator;
    private final CommandPriority commandPriority;
    private final List<TimeDelayedEventDetectorRT> detectors = new ArrayList<>();
    /**
     * Volatile so getPointValue sees the latest swap without taking the lock; it is written only
     * in initialize and inside the synchronized block of savePointValue.
     */
    private volatile PointValueTime pointValue;

    public DataPointRT(DataPointVO vo, LocatorRT locator) {
        this.vo = vo;
        this.locator = locator;
        this.commandPriority = new CommandPriority(this);
        locator.setPoint(this);
    }

    public void initialize() {
        // The latest stored value is loaded before the detectors are built, so each one can be
        // primed with it below.
        pointValue = BaseDao.pointValueDao.getLatestPointValue(vo.getId());
        commandPriority.initialize();
        for (PointEventDetectorVO dvo : vo.getEventDetectors()) {
            dvo.njbSetDataPoint(vo);
            TimeDelayedEventDetectorRT d = dvo.createRuntime();
            detectors.add(d);
            d.initialize();
            // The detector starts from the point's last value, so a condition left active at a stop is known.
            if (pointValue != null)
                d.pointChanged(null, pointValue, null);
            Common.runtimeManager.addDataPointListener(vo.getId(), d);
        }
    }

    public void terminate() {
        commandPriority.terminate();
        for (TimeDelayedEventDetectorRT d : detectors) {
            Common.runtimeManager.removeDataPointListener(vo.getId(), d);
            d.terminate();
        }
        // Emptied so that a later initialize does not add the same detectors twice.
        detectors.clear();
    }

    //
    // Setting values
    //
    /**
     * Sets the value through the command priorities: the command at the highest priority held is the one written.
     */
    public void setPointValue(PointCommand command) {
        commandPriority.add(command);
    }

    /**
     * Sets the value at the lowest priority.
     */
    public void setPointValue(PointValueTime pvt, SetPointSource source) {
        setPointValue(new PointCommand(pvt, 16, source));
    }

    public void relinquish(int priority, long time) {
        commandPriority.relinquish(priority, time);
    }

    /**
     * Writes the value to the point's data source, when it is running and the point settable, and makes it the
     * point's value. Called by the command priorities.
     */
    void setPointValue(PointValueTime pvt, int priority, SetPointSource source, boolean relinquish) {
        // Stops a set that loops back through other points to its own source. The first 10 nested
        // calls on one thread run; the 11th finds the counter at 10, tells the source and returns
        // without writing or saving. With a null source the value is simply dropped.
        int[] depth = SET_DEPTH.get();
        if (depth[0] >= MAX_SET_DEPTH) {
            if (source != null)
                source.raiseRecursionFailureEvent();
            return;
        }
        depth[0]++;
        try {
            // The device write is skipped when the data source isn't running or the locator isn't
            // settable, but the value is still saved and told to listeners as a set.
            DataSourceRT ds = Common.runtimeManager.getRunningDataSource(vo.getDataSourceId());
            if (ds != null && locator.isSettable())
                ds.setPointValue(this, pvt, priority, relinquish);
            savePointValue(pvt, source, priority, true);
        } finally {
            // Decremented in finally so that an exception from the data source can't leave the
            // counter raised for later sets on this thread.
            depth[0]--;
        }
    }

    /**
     * A new value read from the device.
     */
    public void updatePointValue(PointValueTime newValue) {
        savePointValue(newValue, null, null, false);
    }

    private void savePointValue(PointValueTime newValue, SetPointSource source, Integer priority, boolean set) {
        PointValueTime oldValue;
        boolean backdate;
        // The read, compare and write happen under the lock so two saves can't interleave.
        // Example: with the present value at 2000, a new value at 1500 is backdated and leaves the
        // present value alone, while a new value at 2000 replaces it.
        synchronized (this) {
            oldValue = pointValue;
            backdate = oldValue != null && newValue.getTime() < oldValue.getTime();
            if (!backdate)
                pointValue = newValue;
        }
        // Storage and notification run outside the lock; a backdated value is still stored and
        // still told to listeners, as backdated.
        BaseDao.pointValueDao.savePointValueAsync(vo.getId(), newValue, source);
        for (DataPointListener l : Common.runtimeManager.getDataPointListeners(vo.getId()))
            Common.backgroundProcessing.addWorkItem(new EventNotifyWorkItem(l, oldValue, newValue, priority, set, backdate));
    }

    //
    // Properties
    //
    public int getId() {
        return vo.getId();
    }

    public DataPointVO getVO() {
        return vo;
    }

    public LocatorRT getLocator() {
        return locator;
    }

    @Override
    public PointValueTime getPointValue() {
        return pointValue;
    }

    @Override
    public int getDataTypeId() {
        return vo.getDataTypeId();
    }

    @Override
    public List<PointCommandBean> getPriorities() {
        return commandPriority.getPriorities();
    }

    public Integer getPresentPriority() {
        return commandPriority.getPresentPriority();
    }

    @Override
    public String toString() {
        return "DataPointRT(" + vo + ")";
    }

    /**
     * Tells one listener of a new value: it was updated, changed when the value differs from the one before, set
     * when a command wrote it, backdated when it is older than the present value. A relinquish that wrote nothing
     * is told as a set with no values.
     */
    public class EventNotifyWorkItem implements WorkItem {
        private final DataPointListener listener;
        private final PointValueTime oldValue;
        private final PointValueTime newValue;
        private final Integer priority;
        private final boolean set;
        private final boolean backdate;
        private final boolean relinquished;

        public EventNotifyWorkItem(DataPointListener listener, PointValueTime oldValue, PointValueTime newValue,
                Integer priority, boolean set, boolean backdate) {
            this(listener, oldValue, newValue, priority, set, backdate, false);
        }

        public EventNotifyWorkItem(DataPointListener listener, PointValueTime oldValue, PointValueTime newValue,
                Integer priority, boolean set, boolean backdate, boolean relinquished) {
            this.listener = listener;
            this.oldValue = oldValue;
            this.newValue = newValue;
            this.priority = priority;
            this.set = set;
            this.backdate = backdate;
            this.relinquished = relinquished;
        }

        @Override
        public void execute() {
            // A relinquish item skips every other call and hands its values straight to pointSet.
            if (relinquished) {
                listener.pointSet(oldValue, newValue, priority);
                return;
            }
            // A backdated value is reported only as backdated, never as updated or changed,
            // because it did not become the present value.
            if (backdate) {
                listener.pointBackdated(newValue);
                return;
            }
            listener.pointUpdated(newValue, priority);
            // Change is judged on the DataValues alone, so the same value at a later time is not a
            // change. NumericValue 1.0 and MultistateValue 1 do differ, because DataValue.equals
            // compares classes. A first value, with no old value, always counts as changed.
            if (oldValue == null || !oldValue.getValue().equals(newValue.getValue()))
                listener.pointChanged(oldValue, newValue, priority);
            if (set)
                listener.pointSet(oldValue, newValue, priority);
        }
    }
}
