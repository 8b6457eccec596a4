/* Stand-in for the Project Haystack Java toolkit (org.haystack): a URI value, Zinc `http://host/path` in
   backticks. */
package org.haystack.tagval;

import java.util.List;
import java.util.Objects;

import org.haystack.ValidationMessage;

public final class HUri extends HVal {
    public final String val;

    private HUri(String val) {
        this.val = val;
    }

    public static HUri make(String val) {
        return new HUri(val);
    }

    @Override
    public List<ValidationMessage> validate() {
        List<ValidationMessage> ms = super.validate();
        check(ms, val != null && !val.isEmpty(), "val", val);
        return ms;
    }

    @Override
    public String toZinc() {
        return quote(val, '`');
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HUri && Objects.equals(((HUri) o).val, val);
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
