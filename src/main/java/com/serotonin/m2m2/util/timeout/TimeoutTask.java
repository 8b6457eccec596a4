/*
 * Wraps a client callback in a one-time timer task; construction alone schedules it, so there is
 * no separate start call.
 */
package com.serotonin.m2m2.util.timeout;

import java.util.Date;

import com.serotonin.m2m2.Common;
import com.serotonin.timer.OneTimeTrigger;
import com.serotonin.timer.TimerTask;
import com.serotonin.timer.TimerTrigger;

/**
 * A timer task that schedules itself on the program's timer when made and tells its client each time it fires.
 */
public class TimeoutTask extends TimerTask {
    private final TimeoutClient client;

    public TimeoutTask(long delay, TimeoutClient client) {
        this(new OneTimeTrigger(delay), client);
    }

    public TimeoutTask(Date time, TimeoutClient client) {
        // The absolute time becomes a delay from now: a time 5000 ms ahead gives a delay of 5000.
        this(new OneTimeTrigger(time.getTime() - Common.now()), client);
    }

    public TimeoutTask(TimerTrigger trigger, TimeoutClient client) {
        super(trigger);
        this.client = client;
        Common.timer.schedule(this);
    }

    @Override
    public void run(long runtime) {
        // The timer's run time is passed on unchanged.
        client.scheduleTimeout(runtime);
    }
}
