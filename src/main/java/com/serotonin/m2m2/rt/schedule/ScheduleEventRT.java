package com.serotonin.m2m2.rt.schedule;

import com.serotonin.m2m2.i18n.TranslatableException;
import com.serotonin.m2m2.rt.dataImage.types.DataValue;
import com.serotonin.m2m2.vo.schedule.CustomRule;
import com.serotonin.m2m2.vo.schedule.ScheduleEventVO;
import com.serotonin.timer.CronExpression;

import java.text.ParseException;

import org.joda.time.DateTime;

/**
 * Runtime view of one schedule event: a daily window from start time to end time on the dates its
 * type selects. An end of 00:00:00 runs the window to midnight.
 */
public class ScheduleEventRT {
    private final ScheduleEventVO vo;

    public ScheduleEventRT(ScheduleEventVO vo) {
        this.vo = vo;
    }

    public DataValue getValue() {
        return vo.getValue();
    }

    /**
     * Returns the next start or end instant after now, or Long.MAX_VALUE when no valid date
     * remains. For 08:00 to 17:00 on a valid day: at 07:00 it gives 08:00 today, at 12:00 it gives
     * 17:00, and at 18:00 it gives the start on the next valid date.
     */
    public long nextChange(long now) {
        DateTime orig = new DateTime(now);
        // The search starts from midnight, so today counts when it is a valid date.
        DateTime next = advanceToValid(orig.withTime(0, 0, 0, 0));

        if (next != null && sameDate(orig, next)) {
            if (compareTime(orig, vo.getStartHour(), vo.getStartMin(), vo.getStartSec()) < 0)
                return orig.withTime(vo.getStartHour(), vo.getStartMin(), vo.getStartSec(), 0).getMillis();

            if (vo.getEndHour() == 0 && vo.getEndMin() == 0 && vo.getEndSec() == 0)
                // This means 00:00:00, and to catch this without getting stuck, advance to the next day.
                return orig.plusDays(1).withTime(0, 0, 0, 0).getMillis();

            if (compareTime(orig, vo.getEndHour(), vo.getEndMin(), vo.getEndSec()) < 0)
                return orig.withTime(vo.getEndHour(), vo.getEndMin(), vo.getEndSec(), 0).getMillis();

            // Advance the date
            next = advanceToValid(next.plusDays(1));
        }

        // No further valid date means this event never changes again.
        if (next == null)
            return Long.MAX_VALUE;
        // On a later date, the next change is always that date's start time.
        return next.withTime(vo.getStartHour(), vo.getStartMin(), vo.getStartSec(), 0).getMillis();
    }

    /**
     * True when now lies within start to end (end excluded) on a valid date.
     */
    public boolean isActive(long now) {
        DateTime orig = new DateTime(now);
        DateTime next = advanceToValid(orig.withTime(0, 0, 0, 0));

        // When the date is equal...
        if (next != null && sameDate(orig, next)) {
            // If the current time is less than the start time, then false.
            if (compareTime(orig, vo.getStartHour(), vo.getStartMin(), vo.getStartSec()) < 0)
                return false;

            // At this point, the current time is after the start time.
            if (vo.getEndHour() == 0 && vo.getEndMin() == 0 && vo.getEndSec() == 0)
                // This means 24:00:00, or midnight, so is always true.
                return true;

            // If the current time is less than the end time, then true.
            if (compareTime(orig, vo.getEndHour(), vo.getEndMin(), vo.getEndSec()) < 0)
                return true;
        }

        // At this point, the times are after both the start and end times. Return false.
        return false;
    }

    /**
     * Compares calendar days only and ignores the time of day.
     */
    private boolean sameDate(DateTime dt1, DateTime dt2) {
        return dt1.getYear() == dt2.getYear() && dt1.getMonthOfYear() == dt2.getMonthOfYear()
                && dt1.getDayOfMonth() == dt2.getDayOfMonth();
    }

    /**
     * Only the sign matters: negative when dt is before h:m:s, zero in the same second.
     * Milliseconds are ignored.
     */
    private int compareTime(DateTime dt, int h, int m, int s) {
        int i = dt.getHourOfDay() - h;
        if (i == 0)
            i = dt.getMinuteOfHour() - m;
        if (i == 0)
            i = dt.getSecondOfMinute() - s;
        return i;
    }

    //
    //
    // Next date searching.
    //
    DateTime advanceToValid(DateTime dt) {
        // Returns the first date on or after dt that the event type accepts. The date and
        // dateRange types may return null.
        switch (vo.getType()) {
        case weekdays:
            return nextDateWeekdays(dt);
        case date:
            return nextDateDate(dt);
        case dateRange:
            return nextDateDateRange(dt, 0);
        case cron:
            return nextDateCron(dt);
        case customRule:
            return nextDateCustomRule(dt);
        default:
            throw new UnsupportedOperationException();
        }
    }

    private DateTime nextDateWeekdays(DateTime dt) {
        while (true) {
            int dow = dt.dayOfWeek().get();
            // Joda numbers Monday 1 through Sunday 7, so Weekday must list its values in that
            // order.
            ScheduleEventVO.Weekday weekday = ScheduleEventVO.Weekday.values()[dow - 1];
            if (vo.getWeekdays().contains(weekday))
                break;
            dt = dt.plusDays(1);
        }
        return dt;
    }

    private DateTime nextDateDate(DateTime dt) {
        // -1 in any of these fields acts as a wildcard.
        int year = vo.getDateYear();
        int month = vo.getDateMonth();
        int day = vo.getDateDay();

        // Moving one field can break another; for example, day 31 rolls a short month into the
        // next. So the loop repeats until every fixed field matches.
        do {
            if (year != -1 && year < dt.getYear())
                // There will be no more valid dates.
                return null;
            if (year > dt.getYear())
                // Advance the year
                dt = dt.withDate(year, 1, 1);

            if (month != -1 && month < dt.getMonthOfYear())
                // Advance the year
                dt = dt.withDate(dt.getYear() + 1, 1, 1);
            if (month > dt.getMonthOfYear())
                dt = dt.withMonthOfYear(month);

            if (day != -1 && day < dt.getDayOfMonth())
                // Advance the month
                dt = dt.withDayOfMonth(1).plusMonths(1);
            if (day > dt.getDayOfMonth())
                dt = setDayOfMonth(dt, day);
        }
        while ((year != -1 && year != dt.getYear()) || (month != -1 && month != dt.getMonthOfYear())
                || (day != -1 && day != dt.getDayOfMonth()));
        return dt;
    }

    /**
     * Each advance is re-validated by calling again. More than ten advances returns null.
     */
    private DateTime nextDateDateRange(DateTime dt, int recurCount) {
        if (recurCount > 10)
            // Too much recursion. Means this date range is never valid.
            return null;

        DateTime orig = dt;
        if (vo.getDateYear() != -1 && vo.getDateYear() > dt.getYear())
            dt = dt.withDate(vo.getDateYear(), 1, 1);

        if (dt.getMonthOfYear() < vo.getDateMonth())
            dt = setDayOfMonth(dt.withMonthOfYear(vo.getDateMonth()), vo.getDateDay());

        if (dt.getMonthOfYear() == vo.getDateMonth() && dt.getDayOfMonth() < vo.getDateDay())
            dt = setDayOfMonth(dt, vo.getDateDay());

        // Past the end month, jump to the range's start in the next year.
        if (dt.getMonthOfYear() > vo.getEndDateMonth())
            dt = setDayOfMonth(dt.plusYears(1).withMonthOfYear(vo.getDateMonth()), vo.getDateDay());

        if (dt.getMonthOfYear() == vo.getEndDateMonth() && dt.getDayOfMonth() > vo.getEndDateDay())
            dt = setDayOfMonth(dt.plusYears(1).withMonthOfYear(vo.getDateMonth()), vo.getDateDay());

        if (vo.getDateYear() != -1 && dt.getYear() > vo.getDateYear())
            return null;

        // Any advance yields a different instance, so a moved date is checked again from the top.
        if (orig != dt)
            // The date was advanced. Check that it is valid.
            dt = nextDateDateRange(dt, recurCount + 1);

        return dt;
    }

    private DateTime nextDateCron(DateTime dt) {
        // Only whole days are matched here, so the time of the returned date is set to 00:00:00.
        try {
            // Prefix wildcards for the seconds, minutes and hours fields
            CronExpression ex = new CronExpression("* * * " + vo.getCronPattern());
            // Stepping back 1 ms lets dt itself match, because getNextValidTimeAfter looks
            // strictly after its argument.
            dt = new DateTime(ex.getNextValidTimeAfter(dt.minusMillis(1).toDate()).getTime());
            return dt.withTime(0, 0, 0, 0);
        }
        catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

    private DateTime nextDateCustomRule(DateTime dt) {
        try {
            // The checked exception is rethrown unchecked, so a bad rule fails the caller at
            // runtime.
            return new CustomRule(vo.getCustomRule()).calculateNext(dt);
        }
        catch (TranslatableException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * When the month is too short for day, moves to the 1st of the next month instead. For
     * example, day 31 in April gives May 1.
     */
    private DateTime setDayOfMonth(DateTime dt, int day) {
        if (day > dt.dayOfMonth().getMaximumValue())
            return dt.withDayOfMonth(1).plusMonths(1);
        return dt.withDayOfMonth(day);
    }
}
