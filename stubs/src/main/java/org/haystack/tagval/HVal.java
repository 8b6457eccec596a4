/* Stand-in for the Project Haystack Java toolkit (org.haystack): the base of the Haystack scalar values; each writes
   itself in Zinc (toZinc) and reports bad fields (validate) instead of refusing to be made. */
package org.haystack.tagval;

import java.util.ArrayList;
import java.util.List;

import org.haystack.ValidationMessage;

/**
 * Renders scalar values as Zinc text, with toString delegating to toZinc and equality left to
 * subclasses; shared helpers quote string literals and record a validation message for each failed
 * field check.
 */
public abstract class HVal {
    public abstract String toZinc();

    /** Problems with this value's fields; empty when the value is sound. */
    public List<ValidationMessage> validate() {
        return new ArrayList<>();
    }

    /** Adds a message for the field when the check fails: "validate.required" if missing, else "validate.invalidValue". */
    static void check(List<ValidationMessage> ms, boolean ok, String field, Object value) {
        if (!ok)
            ms.add(new ValidationMessage(field, value == null || "".equals(value) ? "validate.required" : "validate.invalidValue"));
    }

    /** Zinc string literal: double quotes with backslash escapes. */
    static String quote(String s, char q) {
        StringBuilder sb = new StringBuilder().append(q);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '\n': sb.append("\\n"); break;
            case '\r': sb.append("\\r"); break;
            case '\t': sb.append("\\t"); break;
            case '\b': sb.append("\\b"); break;
            case '\f': sb.append("\\f"); break;
            case '\\': sb.append("\\\\"); break;
            default:
                if (c == q || (q == '"' && c == '$'))
                    sb.append('\\').append(c);
                else if (c < ' ')
                    sb.append(String.format("\\u%04x", (int) c));
                else
                    sb.append(c);
            }
        }
        return sb.append(q).toString();
    }

    @Override
    public abstract boolean equals(Object o);

    @Override
    public abstract int hashCode();

    @Override
    public String toString() {
        return toZinc();
    }
}
