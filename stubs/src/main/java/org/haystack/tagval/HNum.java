/* Stand-in for the Project Haystack Java toolkit (org.haystack): a number with an optional unit, Zinc `12.5kW`,
   `42`, `INF`, `-INF`, `NaN`. */
package org.haystack.tagval;

import java.util.List;
import java.util.Objects;

import org.haystack.ValidationMessage;

public final class HNum extends HVal {
    public final double val;
    /** The unit, or null. */
    public final String unit;

    private HNum(double val, String unit) {
        this.val = val;
        this.unit = unit == null || unit.isEmpty() ? null : unit;
    }

    public static HNum make(double val) {
        return new HNum(val, null);
    }

    /**
     * This stub's make takes any unit text, unlike the toolkit, which throws
     * IllegalArgumentException for a unit holding a character isUnitChar rejects; here only
     * validate() reports it.
     */
    public static HNum make(double val, String unit) {
        return new HNum(val, unit);
    }

    /** Unit characters: letters, %, _, /, $ and anything above ASCII. */
    public static boolean isUnitChar(int c) {
        return Character.isLetter(c) || c == '%' || c == '_' || c == '/' || c == '$' || c > 127;
    }

    @Override
    public List<ValidationMessage> validate() {
        List<ValidationMessage> ms = super.validate();
        check(ms, unit == null || unit.chars().allMatch(HNum::isUnitChar), "unit", unit);
        return ms;
    }

    @Override
    public String toZinc() {
        if (Double.isNaN(val))
            return "NaN";
        if (Double.isInfinite(val))
            return val > 0 ? "INF" : "-INF";
        String s = val == Math.rint(val) && Math.abs(val) < 1e15 ? Long.toString((long) val) : Double.toString(val);
        return unit == null ? s : s + unit;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof HNum))
            return false;
        HNum n = (HNum) o;
        return Double.compare(n.val, val) == 0 && Objects.equals(n.unit, unit);
    }

    @Override
    public int hashCode() {
        return Double.hashCode(val) * 31 + Objects.hashCode(unit);
    }
}
