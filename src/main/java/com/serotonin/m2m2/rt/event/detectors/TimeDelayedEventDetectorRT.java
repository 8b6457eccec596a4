/*
 * Delays a point event until its condition has held for the detector's duration. scheduleJob
 * either activates at once or starts a TimeoutTask that calls setEventActive(true) later.
 * unscheduleJob cancels that task and returns an active event to normal. The task field is shared
 * with the timer thread, so every change to it is made under the detector's lock. vo must be set
 * before initialize, which builds the event type from it.
 */
package com.serotonin.m2m2.rt.event.detectors;

import java.util.HashMap;
import java.util.Map;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.rt.dataImage.DataPointListener;
import com.serotonin.m2m2.rt.dataImage.DataPointRT;
import com.serotonin.m2m2.rt.dataImage.PointValueTime;
import com.serotonin.m2m2.rt.event.type.DataPointEventType;
import com.serotonin.m2m2.rt.event.type.EventType;
import com.serotonin.m2m2.util.timeout.TimeoutTask;
import com.serotonin.m2m2.vo.event.PointEventDetectorVO;

/**
 * A point event detector whose event becomes active only when its condition has held for the detector's
 * duration. A subclass tells when the condition starts (scheduleJob) and ends (unscheduleJob), and raises or
 * returns the event in setEventActive.
 */
abstract public class TimeDelayedEventDetectorRT implements DataPointListener {
    protected PointEventDetectorVO vo;
    private EventType eventType;
    private TimeoutTask task;

    abstract public TranslatableMessage getMessage();

    abstract protected boolean isEventActive();

    /**
     * @return the time the condition started to hold
     */
    abstract protected long getConditionActiveTime();

    abstract public void setEventActive(boolean b);

    public void initialize() {
        eventType = new DataPointEventType(vo.njbGetDataPoint().getId(), vo.getId());
    }

    public synchronized void terminate() {
        // Cancels a pending activation but doesn't return an active event to normal.
        if (task != null)
            task.cancel();
    }

    protected long getDurationMS() {
        return Common.getMillis(vo.getDurationType(), vo.getDuration());
    }

    /**
     * @return the duration as a message, or null without a duration
     */
    protected TranslatableMessage getDurationDescription() {
        // A zero duration gives no description; otherwise the message holds the count and a unit
        // message keyed by the duration type.
        if (vo.getDuration() == 0)
            return null;
        return new TranslatableMessage("common.tp.description", vo.getDuration(),
                new TranslatableMessage("common.tp." + vo.getDurationType()));
    }

    /**
     * The condition started: the event becomes active once the duration has passed since it did.
     */
    protected synchronized void scheduleJob() {
        if (task != null)
            task.cancel();
        // The wait counts from when the condition started, not from now. Example: a start at 1000
        // with a 5000 ms duration and now at 3000 gives a 3000 ms delay. If now is 7000, the delay
        // is -1000 and the event activates at once.
        long delay = getConditionActiveTime() + getDurationMS() - Common.now();
        if (delay <= 0) {
            task = null;
            setEventActive(true);
        } else
            task = new TimeoutTask(delay, fireTime -> {
                // Only clearing the task field happens under the lock; setEventActive runs outside
                // it.
                synchronized (TimeDelayedEventDetectorRT.this) {
                    task = null;
                }
                setEventActive(true);
            });
    }

    /**
     * The condition ended: a pending activation is dropped and an active event returns to normal.
     */
    protected synchronized void unscheduleJob(long conditionInactiveTime) {
        if (task != null) {
            task.cancel();
            task = null;
        }
        // Returns to normal only when the event is active, so a condition that ends before the
        // duration passes just drops the pending activation.
        if (isEventActive())
            setEventActive(false);
    }

    protected Map<String, Object> createEventContext() {
        Map<String, Object> context = new HashMap<>();
        context.put("pointEventDetector", vo);
        context.put("point", vo.njbGetDataPoint());
        return context;
    }

    /**
     * Both calls use the event type built in initialize and the VO's alarm level.
     */
    protected void raiseEvent(long time, Map<String, Object> context) {
        Common.eventManager.raiseEvent(eventType, time, true, vo.getAlarmLevel(), getMessage(), context);
    }

    protected void returnToNormal(long time) {
        Common.eventManager.returnToNormal(eventType, time, vo.getAlarmLevel());
    }

    //
    // Point listener calls a detector doesn't need
    //
    @Override
    public void pointInitialized(DataPointRT point) {
        // no op
    }

    /**
     * These no-ops let a subclass override just the listener calls it reacts to; DataPointRT
     * primes each detector through pointChanged.
     */
    @Override
    public void pointUpdated(PointValueTime newValue, Integer priority) {
        // no op
    }

    @Override
    public void pointChanged(PointValueTime oldValue, PointValueTime newValue, Integer priority) {
        // no op
    }

    @Override
    public void pointSet(PointValueTime oldValue, PointValueTime newValue, Integer priority) {
        // no op
    }

    @Override
    public void pointBackdated(PointValueTime value) {
        // no op
    }

    @Override
    public void pointTerminated() {
        // no op
    }
}
