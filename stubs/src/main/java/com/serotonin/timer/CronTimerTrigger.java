/* Stand-in for the maker's com.serotonin.timer.CronTimerTrigger: runs a task at the times a cron pattern gives. */
package com.serotonin.timer;

import java.text.ParseException;
import java.util.Date;

public class CronTimerTrigger extends TimerTrigger {
    private final CronExpression expression;

    public CronTimerTrigger(String pattern) throws ParseException {
        expression = new CronExpression(pattern);
    }

    @Override
    protected long firstExecutionTime(long now) {
        return nextExecutionTime(now);
    }

    @Override
    protected long nextExecutionTime(long lastExecutionTime) {
        Date next = expression.getNextValidTimeAfter(new Date(lastExecutionTime));
        return next == null ? -1 : next.getTime();
    }
}
