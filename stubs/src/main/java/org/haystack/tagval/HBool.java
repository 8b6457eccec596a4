/* Stand-in for the Project Haystack Java toolkit (org.haystack): a boolean value, Zinc `T` / `F`. */
package org.haystack.tagval;

public final class HBool extends HVal {
    public static final HBool TRUE = new HBool(true);
    public static final HBool FALSE = new HBool(false);

    public final boolean val;

    private HBool(boolean val) {
        this.val = val;
    }

    public static HBool make(boolean val) {
        return val ? TRUE : FALSE;
    }

    @Override
    public String toZinc() {
        return val ? "T" : "F";
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HBool && ((HBool) o).val == val;
    }

    @Override
    public int hashCode() {
        return Boolean.hashCode(val);
    }

    @Override
    public String toString() {
        return Boolean.toString(val);
    }
}
