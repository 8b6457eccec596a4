/* Stand-in for the maker's com.serotonin.timer.FixedRateTrigger: runs a task every period, counted from its planned times. */
package com.serotonin.timer;

public class FixedRateTrigger extends TimerTrigger {
    private final long delay;
    private final long period;
    private final long start;
    private final boolean quantize;

    public FixedRateTrigger(long delay, long period) {
        this.delay = delay;
        this.period = period;
        this.start = -1;
        this.quantize = false;
    }

    /**
     * Starts at start; when quantize is set, at the first multiple of the period after start.
     */
    public FixedRateTrigger(long period, long start, boolean quantize) {
        this.delay = 0;
        this.period = period;
        this.start = start;
        this.quantize = quantize;
    }

    @Override
    protected long firstExecutionTime(long now) {
        if (start == -1)
            return now + delay;
        if (quantize)
            return (start / period + 1) * period;
        return start;
    }

    @Override
    protected long nextExecutionTime(long lastExecutionTime) {
        return lastExecutionTime + period;
    }
}
