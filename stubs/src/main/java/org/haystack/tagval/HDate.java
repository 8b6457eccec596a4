/* Stand-in for the Project Haystack Java toolkit (org.haystack): a calendar date, Zinc `2024-01-31`. */
package org.haystack.tagval;

import java.time.YearMonth;
import java.util.List;

import org.haystack.ValidationMessage;

public final class HDate extends HVal {
    public final int year;
    /** 1 to 12. */
    public final int month;
    public final int day;

    private HDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    /**
     * This stub's make accepts any month and day, unlike the toolkit, which throws
     * IllegalArgumentException for a month outside 1 to 12 or a day outside 1 to 31.
     */
    public static HDate make(int year, int month, int day) {
        return new HDate(year, month, day);
    }

    @Override
    public List<ValidationMessage> validate() {
        List<ValidationMessage> ms = super.validate();
        boolean yearOk = year >= 1 && year <= 9999, monthOk = month >= 1 && month <= 12;
        check(ms, yearOk, "year", year);
        check(ms, monthOk, "month", month);
        check(ms, day >= 1 && day <= (yearOk && monthOk ? YearMonth.of(year, month).lengthOfMonth() : 31), "day", day);
        return ms;
    }

    @Override
    public String toZinc() {
        return String.format("%04d-%02d-%02d", year, month, day);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof HDate))
            return false;
        HDate d = (HDate) o;
        return d.year == year && d.month == month && d.day == day;
    }

    @Override
    public int hashCode() {
        return (year << 9) ^ (month << 5) ^ day;
    }
}
