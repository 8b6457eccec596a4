/*
 * Holds a prioritized set command with optional hold and repeat timers. CommandPriority attaches
 * itself through setCommandPriority, then calls initialize to start the hold timer. It calls
 * activate and deactivate to start and stop writing, and terminate stops both timers. Every timer
 * callback goes back through CommandPriority rather than to the point directly.
 */
package com.serotonin.m2m2.rt.dataImage;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.util.timeout.TimeoutTask;
import com.serotonin.timer.FixedRateTrigger;

/**
 * A value set on a point at a priority (1 highest, 16 lowest). While active it writes its value, again every
 * repeat period if one is given; after its hold period, if one is given, it relinquishes itself.
 */
public class PointCommand {
    private final PointValueTime pvt;
    private final int priority;
    private final SetPointSource source;
    private final long holdMillis;
    private final long repeatMillis;
    private CommandPriority commandPriority;
    private boolean active;
    private TimeoutTask holdTask;
    private TimeoutTask repeatTask;

    public PointCommand(PointValueTime pvt, int priority, SetPointSource source, int holdPeriodType, int holdPeriods,
            int repeatPeriodType, int repeatPeriods) {
        this.pvt = pvt;
        this.priority = priority;
        this.source = source;
        // A period count of zero or less means no hold or no repeat; otherwise Common.getMillis
        // turns the count into milliseconds.
        this.holdMillis = holdPeriods > 0 ? Common.getMillis(holdPeriodType, holdPeriods) : 0;
        this.repeatMillis = repeatPeriods > 0 ? Common.getMillis(repeatPeriodType, repeatPeriods) : 0;
    }

    public PointCommand(PointValueTime pvt, int priority, SetPointSource source) {
        this(pvt, priority, source, 0, 0, 0, 0);
    }

    void setCommandPriority(CommandPriority commandPriority) {
        this.commandPriority = commandPriority;
    }

    synchronized void initialize() {
        // The hold timer starts at initialize, not at activate. It therefore keeps running while
        // the command is inactive, since deactivate doesn't cancel it, and relinquishes at its own
        // fire time.
        if (holdMillis > 0)
            holdTask = new TimeoutTask(holdMillis, fireTime -> commandPriority.relinquish(priority, fireTime));
    }

    synchronized void terminate() {
        active = false;
        if (holdTask != null)
            holdTask.cancel();
        cancelRepeat();
    }

    synchronized void activate() {
        // A second activate does nothing, so the value isn't written again and no second repeat
        // timer is started.
        if (active)
            return;
        active = true;
        commandPriority.setPoint(pvt, priority, source);
        // Each repeat writes the same value stamped with the fire time, so every write is newer
        // than the one before rather than backdated.
        if (repeatMillis > 0)
            repeatTask = new TimeoutTask(new FixedRateTrigger(repeatMillis, repeatMillis),
                    fireTime -> commandPriority.setPoint(new PointValueTime(pvt.getValue(), fireTime), priority, source));
    }

    synchronized void deactivate() {
        active = false;
        cancelRepeat();
    }

    private void cancelRepeat() {
        if (repeatTask != null)
            repeatTask.cancel();
        repeatTask = null;
    }

    public synchronized boolean isActive() {
        return active;
    }

    public PointValueTime getPvt() {
        return pvt;
    }

    public int getPriority() {
        return priority;
    }

    public SetPointSource getSource() {
        return source;
    }
}
