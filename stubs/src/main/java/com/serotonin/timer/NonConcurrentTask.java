/* Stand-in for the maker's com.serotonin.timer.NonConcurrentTask: a TimerTask that skips a run while the last one is still going. */
package com.serotonin.timer;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class NonConcurrentTask extends TimerTask {
    private final AtomicBoolean running = new AtomicBoolean();

    public NonConcurrentTask(TimerTrigger trigger) {
        super(trigger);
    }

    @Override
    public final void run(long runtime) {
        if (!running.compareAndSet(false, true))
            return;
        try {
            runNonConcurrent(runtime);
        } finally {
            running.set(false);
        }
    }

    abstract public void runNonConcurrent(long runtime);
}
