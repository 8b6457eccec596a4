/*
 * Stand-in for the maker's com.serotonin.timer.CronExpression: six-field cron patterns (seconds to day of week),
 * handed on to Quartz's CronExpression. Quartz wants '?' in one of the two day fields; a '*' there is read as '?'.
 */
package com.serotonin.timer;

import java.text.ParseException;
import java.util.Date;

public class CronExpression {
    private final org.quartz.CronExpression expression;

    public CronExpression(String pattern) throws ParseException {
        String[] parts = pattern.trim().split("\\s+");
        if (parts.length >= 6 && !"?".equals(parts[3]) && !"?".equals(parts[5])) {
            if ("*".equals(parts[5]))
                parts[5] = "?";
            else if ("*".equals(parts[3]))
                parts[3] = "?";
        }
        try {
            expression = new org.quartz.CronExpression(String.join(" ", parts));
        } catch (ParseException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new ParseException(pattern + ": " + e.getMessage(), 0);
        }
    }

    public Date getNextValidTimeAfter(Date date) {
        return expression.getNextValidTimeAfter(date);
    }
}
