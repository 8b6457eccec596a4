/*
 * Parses and represents a yearly recurring date rule made of a day number, a weekday, the word
 * "in" and a month, and computes the next date the rule falls on. The string constructor checks
 * the four tokens in order and reports each bad token with its own translatable error key.
 * toString writes the same four tokens back out. calculateNext tries the rule in the given year
 * and falls back to the next year, and getDateForYear does the calendar walk to midnight on the
 * rule's day.
 */
package com.serotonin.m2m2.vo.schedule;

import com.serotonin.m2m2.i18n.TranslatableException;
import com.serotonin.m2m2.vo.schedule.ScheduleEventVO.Weekday;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;

public class CustomRule {

    /**
     * Position of the weekday within the month. encoding is the token used in the rule text, and
     * the ordinal of first to fourth is the number of extra weeks that getDateForYear adds.
     */
    public enum DayNumber {
        first("1st"), second("2nd"), third("3rd"), fourth("4th"), last("last");

        public final String encoding;

        private DayNumber(final String encoding) {
            this.encoding = encoding;
        }
    }

    public enum Month {
        jan(DateTimeConstants.JANUARY), feb(DateTimeConstants.FEBRUARY), mar(DateTimeConstants.MARCH), apr(
                DateTimeConstants.APRIL), may(DateTimeConstants.MAY), jun(DateTimeConstants.JUNE), jul(
                        DateTimeConstants.JULY),
        aug(DateTimeConstants.AUGUST), sep(DateTimeConstants.SEPTEMBER), oct(DateTimeConstants.OCTOBER), nov(
                DateTimeConstants.NOVEMBER), dec(DateTimeConstants.DECEMBER);

        public final int joda;

        private Month(final int joda) {
            this.joda = joda;
        }
    }

    private final DayNumber dayNumber;
    private final Weekday weekday;
    private final Month month;

    public CustomRule(final String s) throws TranslatableException {
        if (StringUtils.isEmpty(s))
            throw new TranslatableException("validate.required");

        // Splits on each single whitespace character, so two adjacent spaces give an empty token
        // and fail the four-part check.
        final String[] parts = s.split("\\s");

        if (parts.length != 4)
            throw new TranslatableException("schedule.customRule.parts");

        DayNumber dn = null;
        // Day-number tokens are matched by their encoding text, not the enum name, so "2nd" is
        // accepted but "second" is not.
        for (final DayNumber d : DayNumber.values()) {
            if (d.encoding.equals(parts[0])) {
                dn = d;
                break;
            }
        }
        if (dn == null)
            throw new TranslatableException("schedule.customRule.invalidDayNumber");
        dayNumber = dn;

        try {
            weekday = Weekday.valueOf(parts[1]);
        } catch (final IllegalArgumentException e) {
            throw new TranslatableException("schedule.customRule.invalidWeekday");
        }

        if (!StringUtils.equals(parts[2], "in"))
            throw new TranslatableException("schedule.customRule.invalidIn");

        try {
            month = Month.valueOf(parts[3]);
        } catch (final IllegalArgumentException e) {
            throw new TranslatableException("schedule.customRule.invalidMonth");
        }
    }

    public CustomRule(final DayNumber dayNumber, final Weekday weekday, final Month month) {
        super();
        this.dayNumber = dayNumber;
        this.weekday = weekday;
        this.month = month;
    }

    public DayNumber getDayNumber() {
        return dayNumber;
    }

    public Weekday getWeekday() {
        return weekday;
    }

    public Month getMonth() {
        return month;
    }

    @Override
    public String toString() {
        // Emits the same four space-separated tokens the string constructor parses, so a rule
        // round-trips through its text form.
        return dayNumber.encoding + ' ' + weekday.name() + " in " + month;
    }

    public DateTime calculateNext(final DateTime orig) {
        final DateTime dt = getDateForYear(orig.getYear());
        // The comparison uses day of year only, so an orig that falls on the rule's date returns
        // that same date at midnight rather than next year's.
        if (orig.getDayOfYear() <= dt.getDayOfYear())
            return dt;
        return getDateForYear(orig.getYear() + 1);
    }

    /**
     * Starts at midnight on the 1st of the month. For first to fourth, it walks forward to the
     * first matching weekday, day d in 1 to 7, then adds ordinal weeks, giving day d + 7 ×
     * ordinal; the fourth is at most day 28, so it never leaves the month. For last, it steps to
     * the month's final day, such as the 29th of a leap-year February, then walks back at most six
     * days.
     */
    private DateTime getDateForYear(final int year) {
        DateTime dt = new DateTime(year, month.joda, 1, 0, 0, 0, 0);

        // Advance to the desired day number.
        if (dayNumber == DayNumber.last) {
            // Get the last of the month.
            dt = dt.plusMonths(1).minusDays(1);

            // Ensure that it is the correct day of the week.
            while (dt.getDayOfWeek() != weekday.joda)
                dt = dt.minusDays(1);
        } else {
            // Advance to at least the first instance of the selected day of the week.
            while (dt.getDayOfWeek() != weekday.joda)
                dt = dt.plusDays(1);

            // Add weeks based on the requested first, second, third or fourth day.
            dt = dt.plusWeeks(dayNumber.ordinal());
        }

        return dt;
    }
}
