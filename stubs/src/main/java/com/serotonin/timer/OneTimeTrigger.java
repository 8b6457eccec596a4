/* Stand-in for the maker's com.serotonin.timer.OneTimeTrigger: runs a task once after a delay. */
package com.serotonin.timer;

public class OneTimeTrigger extends TimerTrigger {
    private final long delay;

    public OneTimeTrigger(long delay) {
        this.delay = delay;
    }

    @Override
    protected long firstExecutionTime(long now) {
        return now + delay;
    }

    @Override
    protected long nextExecutionTime(long lastExecutionTime) {
        return -1;
    }
}
