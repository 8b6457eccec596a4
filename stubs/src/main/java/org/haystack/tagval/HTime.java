/* Stand-in for the Project Haystack Java toolkit (org.haystack): a time of day, Zinc `13:45:00` or
   `13:45:00.250`. */
package org.haystack.tagval;

import java.util.List;

import org.haystack.ValidationMessage;

public final class HTime extends HVal {
    public final int hour;
    public final int min;
    public final int sec;
    public final int ms;

    private HTime(int hour, int min, int sec, int ms) {
        this.hour = hour;
        this.min = min;
        this.sec = sec;
        this.ms = ms;
    }

    /**
     * This stub's make accepts any field values, unlike the toolkit, which throws
     * IllegalArgumentException for an hour, minute, second or millisecond out of range.
     */
    public static HTime make(int hour, int min, int sec, int ms) {
        return new HTime(hour, min, sec, ms);
    }

    @Override
    public List<ValidationMessage> validate() {
        List<ValidationMessage> list = super.validate();
        check(list, hour >= 0 && hour <= 23, "hour", hour);
        check(list, min >= 0 && min <= 59, "min", min);
        check(list, sec >= 0 && sec <= 59, "sec", sec);
        check(list, ms >= 0 && ms <= 999, "ms", ms);
        return list;
    }

    @Override
    public String toZinc() {
        String s = String.format("%02d:%02d:%02d", hour, min, sec);
        return ms == 0 ? s : s + String.format(".%03d", ms);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof HTime))
            return false;
        HTime t = (HTime) o;
        return t.hour == hour && t.min == min && t.sec == sec && t.ms == ms;
    }

    @Override
    public int hashCode() {
        return ((hour * 60 + min) * 60 + sec) * 1000 + ms;
    }
}
