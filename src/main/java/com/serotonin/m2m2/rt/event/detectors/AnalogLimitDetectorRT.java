/*
 * Detects when a numeric point's value rises above a high limit or falls below a low limit, and
 * turns that into an event through the time-delay handling of the base class. pointChanged records
 * when the value leaves or re-enters the band, and changeLimitActive schedules or unschedules a
 * job to match. setEventActive then raises the event at the entry time plus the duration, or
 * returns it to normal at the exit time. getMessage names whichever limit was crossed.
 */
package com.serotonin.m2m2.rt.event.detectors;

import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.rt.dataImage.PointValueTime;
import com.serotonin.m2m2.vo.event.PointEventDetectorVO;

public class AnalogLimitDetectorRT extends TimeDelayedEventDetectorRT {
    enum LimitType {
        low, high
    };

    private LimitType limitActive;
    private long limitActiveTime;
    private long limitInactiveTime;
    private boolean eventActive;

    public AnalogLimitDetectorRT(PointEventDetectorVO vo) {
        this.vo = vo;
    }

    @Override
    public TranslatableMessage getMessage() {
        String name = vo.njbGetDataPoint().getName();
        TranslatableMessage durationDescription = getDurationDescription();

        TranslatableMessage message;
        // A null limitActive also takes the else branch, so the message then describes the low
        // limit.
        if (limitActive == LimitType.high) {
            String prettyLimit = vo.njbGetDataPoint().getTextRenderer().getText(vo.getHighLimit(), 3);
            if (durationDescription == null)
                message = new TranslatableMessage("event.detector.highLimit", name, prettyLimit);
            else
                message = new TranslatableMessage("event.detector.highLimitPeriod", name, prettyLimit,
                        durationDescription);
        } else {
            String prettyLimit = vo.njbGetDataPoint().getTextRenderer().getText(vo.getLowLimit(), 3);
            if (durationDescription == null)
                message = new TranslatableMessage("event.detector.lowLimit", name, prettyLimit);
            else
                message = new TranslatableMessage("event.detector.lowLimitPeriod", name, prettyLimit,
                        durationDescription);
        }

        return message;
    }

    @Override
    protected boolean isEventActive() {
        return eventActive;
    }

    private void changeLimitActive(LimitType type) {
        limitActive = type;
        if (type == null)
            unscheduleJob(limitInactiveTime);
        else
            scheduleJob();
    }

    @Override
    public synchronized void pointChanged(PointValueTime oldValue, PointValueTime newValue, Integer priority) {
        double newDouble = newValue.getDoubleValue();

        // Clearing runs before the checks below, so a jump straight across the band gets both an
        // exit and a new entry. With limits 0 and 100, going from 120 to -5 clears high at -5's
        // time and then sets low.
        if (limitActive == LimitType.high && newDouble <= vo.getHighLimit()
                || limitActive == LimitType.low && newDouble >= vo.getLowLimit()) {
            // Going back within limits.
            limitInactiveTime = newValue.getTime();
            changeLimitActive(null);
        }

        // The comparisons are strict, so a value equal to a limit counts as inside the band. A
        // later reading still above high keeps the first limitActiveTime.
        if (newDouble > vo.getHighLimit()) {
            if (limitActive != LimitType.high) {
                limitActiveTime = newValue.getTime();
                changeLimitActive(LimitType.high);
            }
        } else if (newDouble < vo.getLowLimit()) {
            if (limitActive != LimitType.low) {
                limitActiveTime = newValue.getTime();
                changeLimitActive(LimitType.low);
            }
        }
    }

    @Override
    protected long getConditionActiveTime() {
        return limitActiveTime;
    }

    @Override
    public synchronized void setEventActive(boolean b) {
        eventActive = b;
        if (eventActive) {
            // If the limit cleared before this callback, the flag is reset and no event is raised.
            if (limitActive != null)
                raiseEvent(limitActiveTime + getDurationMS(), createEventContext());
            else
                eventActive = false;
        } else {
            returnToNormal(limitInactiveTime);
        }
    }
}
