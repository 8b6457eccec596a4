/* Stand-in for the maker's com.serotonin.timer.TimerTask: work that an AbstractTimer runs when its trigger says. */
package com.serotonin.timer;

import java.util.concurrent.Future;

public abstract class TimerTask {
    final TimerTrigger trigger;
    private final String name;
    private volatile boolean cancelled;
    volatile Future<?> pending;

    public TimerTask(TimerTrigger trigger) {
        this(trigger, null);
    }

    public TimerTask(TimerTrigger trigger, String name) {
        this.trigger = trigger;
        this.name = name;
    }

    /**
     * @param runtime the time this run was planned for
     */
    abstract public void run(long runtime);

    public String getName() {
        return name;
    }

    public boolean cancel() {
        boolean was = !cancelled;
        cancelled = true;
        Future<?> f = pending;
        if (f != null)
            f.cancel(false);
        return was;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
