/* Stand-in for the maker's com.serotonin.timer.TimerTrigger: decides when a TimerTask runs. */
package com.serotonin.timer;

public abstract class TimerTrigger {
    /**
     * @return the time of the first run, given the time the task is scheduled
     */
    protected abstract long firstExecutionTime(long now);

    /**
     * @return the time of the run after the one planned for lastExecutionTime, or -1 for none
     */
    protected abstract long nextExecutionTime(long lastExecutionTime);

    /**
     * @return true when the next run is counted from the end of the last one, not from its planned time
     */
    protected boolean afterRun() {
        return false;
    }
}
