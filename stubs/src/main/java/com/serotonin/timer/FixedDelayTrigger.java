/* Stand-in for the maker's com.serotonin.timer.FixedDelayTrigger: runs a task again a period after each run ends. */
package com.serotonin.timer;

public class FixedDelayTrigger extends TimerTrigger {
    private final long delay;
    private final long period;

    public FixedDelayTrigger(long delay, long period) {
        this.delay = delay;
        this.period = period;
    }

    @Override
    protected long firstExecutionTime(long now) {
        return now + delay;
    }

    @Override
    protected long nextExecutionTime(long lastRunEnd) {
        return lastRunEnd + period;
    }

    @Override
    protected boolean afterRun() {
        return true;
    }
}
