/* Stand-in for the Project Haystack Java toolkit (org.haystack): a string value, Zinc `"text"` with backslash
   escapes. */
package org.haystack.tagval;

import java.util.List;
import java.util.Objects;

import org.haystack.ValidationMessage;

public final class HStr extends HVal {
    public final String val;

    private HStr(String val) {
        this.val = val;
    }

    public static HStr make(String val) {
        return new HStr(val);
    }

    @Override
    public List<ValidationMessage> validate() {
        List<ValidationMessage> ms = super.validate();
        check(ms, val != null, "val", val);
        return ms;
    }

    @Override
    public String toZinc() {
        return quote(val, '"');
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HStr && Objects.equals(((HStr) o).val, val);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(val);
    }

    @Override
    public String toString() {
        return val;
    }
}
