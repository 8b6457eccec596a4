/* Stand-in for the Project Haystack Java toolkit (org.haystack): a reference to an entity, an id of
   [a-zA-Z0-9_:-.~] with an optional display text, Zinc `@point:42 "Boiler temp"`. */
package org.haystack.tagval;

import java.util.List;
import java.util.Objects;

import org.haystack.ValidationMessage;

public final class HRef extends HVal {
    public final String val;
    /** Display text, or null. */
    public final String dis;

    /**
     * Neither make checks the id in this stub, unlike the toolkit, which throws
     * IllegalArgumentException for an id with a character isIdChar rejects; here only validate()
     * reports it.
     */
    private HRef(String val, String dis) {
        this.val = val;
        this.dis = dis == null || dis.isEmpty() ? null : dis;
    }

    public static HRef make(String val) {
        return new HRef(val, null);
    }

    public static HRef make(String val, String dis) {
        return new HRef(val, dis);
    }

    public static boolean isIdChar(int c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                || c == '_' || c == ':' || c == '-' || c == '.' || c == '~';
    }

    @Override
    public List<ValidationMessage> validate() {
        List<ValidationMessage> ms = super.validate();
        check(ms, val != null && !val.isEmpty() && val.chars().allMatch(HRef::isIdChar), "val", val);
        return ms;
    }

    @Override
    public String toZinc() {
        return dis == null ? "@" + val : "@" + val + " " + quote(dis, '"');
    }

    /** Equal when the ids are equal; the display text is not part of the identity. */
    @Override
    public boolean equals(Object o) {
        return o instanceof HRef && Objects.equals(((HRef) o).val, val);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(val);
    }

    @Override
    public String toString() {
        return "@" + val;
    }
}
