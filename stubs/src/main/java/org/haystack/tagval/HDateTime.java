/* Stand-in for the Project Haystack Java toolkit (org.haystack): a date and time with its UTC offset (seconds) and
   time zone, Zinc `2024-01-31T13:45:00-05:00 New_York`. */
package org.haystack.tagval;

import java.util.List;
import java.util.Objects;

import org.haystack.HTimeZone;
import org.haystack.ValidationMessage;

public final class HDateTime extends HVal {
    public final HDate date;
    public final HTime time;
    public final HTimeZone tz;
    /** Offset from UTC in seconds, e.g. -18000 for -05:00. */
    public final int tzOffset;

    private HDateTime(HDate date, HTime time, HTimeZone tz, int tzOffset) {
        this.date = date;
        this.time = time;
        this.tz = tz;
        this.tzOffset = tzOffset;
    }

    public static HDateTime make(HDate date, HTime time, HTimeZone tz, int tzOffset) {
        return new HDateTime(date, time, tz, tzOffset);
    }

    @Override
    public List<ValidationMessage> validate() {
        List<ValidationMessage> ms = date.validate();
        ms.addAll(time.validate());
        check(ms, tz != null && tz.java != null, "tz", tz == null ? null : tz.name);
        check(ms, Math.abs(tzOffset) <= 18 * 3600, "tzOffset", tzOffset);
        return ms;
    }

    @Override
    public String toZinc() {
        StringBuilder sb = new StringBuilder(date.toZinc()).append('T').append(time.toZinc());
        if (tzOffset == 0)
            sb.append('Z');
        else {
            int abs = Math.abs(tzOffset);
            sb.append(tzOffset < 0 ? '-' : '+').append(String.format("%02d:%02d", abs / 3600, abs / 60 % 60));
        }
        return sb.append(' ').append(tz.name).toString();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof HDateTime))
            return false;
        HDateTime d = (HDateTime) o;
        return d.date.equals(date) && d.time.equals(time) && d.tzOffset == tzOffset && Objects.equals(d.tz, tz);
    }

    @Override
    public int hashCode() {
        return Objects.hash(date, time, tz, tzOffset);
    }
}
