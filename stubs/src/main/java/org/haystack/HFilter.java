/* Stand-in for the Project Haystack Java toolkit (org.haystack): a parsed Haystack filter such as
   `point and curStatus == "ok"`, `not fault`, `temp >= 20°C or (x and y)`, `parent->dis == "Boiler"`, tested
   against a dict with include(dict, pather); the pather resolves the refs that `->` paths follow. */
package org.haystack;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BiPredicate;

import org.haystack.io.HZincReader;
import org.haystack.tagval.HBool;
import org.haystack.tagval.HDate;
import org.haystack.tagval.HDateTime;
import org.haystack.tagval.HNum;
import org.haystack.tagval.HRef;
import org.haystack.tagval.HStr;
import org.haystack.tagval.HTime;
import org.haystack.tagval.HUri;
import org.haystack.tagval.HVal;

public final class HFilter {
    /** Finds the dict of the entity that a ref names, or null if there is none. */
    public interface Pather {
        HDict find(String ref);
    }

    private final String text;
    private final BiPredicate<HDict, Pather> test;

    private HFilter(String text, BiPredicate<HDict, Pather> test) {
        this.text = text;
        this.test = test;
    }

    /** Parses the filter; throws IllegalArgumentException on a syntax error. */
    public static HFilter make(String text) {
        return new HFilter(text, new Parser(text).parse());
    }

    public boolean include(HDict dict, Pather pather) {
        return test.test(dict, pather);
    }

    @Override
    public String toString() {
        return text;
    }

    private static HVal resolve(HDict dict, String[] path, Pather pather) {
        HVal val = dict.get(path[0]);
        for (int i = 1; i < path.length; i++) {
            if (!(val instanceof HRef) || pather == null)
                return null;
            HDict next = pather.find(((HRef) val).val);
            if (next == null)
                return null;
            val = next.get(path[i]);
        }
        return val;
    }

    /** Order of two values of the same type (numbers also of the same unit), or null if they can't be ordered. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Integer compare(HVal a, HVal b) {
        if (a == null || a.getClass() != b.getClass())
            return null;
        if (a instanceof HNum && !Objects.equals(((HNum) a).unit, ((HNum) b).unit))
            return null;
        Comparable ka = key(a), kb = key(b);
        return ka == null ? null : ka.compareTo(kb);
    }

    private static Comparable<?> key(HVal v) {
        if (v instanceof HNum)
            return ((HNum) v).val;
        if (v instanceof HStr)
            return ((HStr) v).val;
        if (v instanceof HRef)
            return ((HRef) v).val;
        if (v instanceof HUri)
            return ((HUri) v).val;
        if (v instanceof HBool)
            return ((HBool) v).val;
        if (v instanceof HDate)
            return date((HDate) v);
        if (v instanceof HTime)
            return time((HTime) v);
        if (v instanceof HDateTime) {
            HDateTime dt = (HDateTime) v;
            return LocalDateTime.of(date(dt.date), time(dt.time)).toInstant(ZoneOffset.ofTotalSeconds(dt.tzOffset));
        }
        return null;
    }

    private static LocalDate date(HDate d) {
        return LocalDate.of(d.year, d.month, d.day);
    }

    private static LocalTime time(HTime t) {
        return LocalTime.of(t.hour, t.min, t.sec, t.ms * 1000000);
    }

    /** Recursive descent over: or := and ("or" and)*, and := term ("and" term)*,
        term := "(" or ")" | "not" path | path [op value], path := name ("->" name)*. */
    private static final class Parser extends HZincReader {
        Parser(String text) {
            super(text);
        }

        BiPredicate<HDict, Pather> parse() {
            BiPredicate<HDict, Pather> p = or();
            skipSpace();
            if (peek() >= 0)
                throw error("Unexpected text");
            return p;
        }

        private BiPredicate<HDict, Pather> or() {
            BiPredicate<HDict, Pather> p = and();
            while (keyword("or"))
                p = p.or(and());
            return p;
        }

        private BiPredicate<HDict, Pather> and() {
            BiPredicate<HDict, Pather> p = term();
            while (keyword("and"))
                p = p.and(term());
            return p;
        }

        private BiPredicate<HDict, Pather> term() {
            skipSpace();
            if (peek() == '(') {
                pos++;
                BiPredicate<HDict, Pather> p = or();
                skipSpace();
                expect(')');
                return p;
            }
            if (keyword("not")) {
                String[] path = path();
                return (d, r) -> resolve(d, path, r) == null;
            }
            String[] path = path();
            skipSpace();
            String op = null;
            for (String o : new String[] { "==", "!=", "<=", ">=", "<", ">" })
                if (s.startsWith(o, pos)) {
                    op = o;
                    break;
                }
            if (op == null)
                return (d, r) -> resolve(d, path, r) != null;
            pos += op.length();
            String cmp = op;
            skipSpace();
            HVal val = keyword("true") ? HBool.TRUE : keyword("false") ? HBool.FALSE : readVal();
            if (val == null)
                throw error("Expected value");
            switch (op) {
            case "==": return (d, r) -> val.equals(resolve(d, path, r));
            case "!=": return (d, r) -> {
                HVal v = resolve(d, path, r);
                return v != null && !v.equals(val);
            };
            default:
                return (d, r) -> {
                    Integer c = compare(resolve(d, path, r), val);
                    if (c == null)
                        return false;
                    switch (cmp) {
                    case "<": return c < 0;
                    case "<=": return c <= 0;
                    case ">": return c > 0;
                    default: return c >= 0;
                    }
                };
            }
        }

        private String[] path() {
            skipSpace();
            List<String> names = new ArrayList<>();
            names.add(readName());
            while (s.startsWith("->", pos)) {
                pos += 2;
                names.add(readName());
            }
            return names.toArray(new String[0]);
        }

        /** Consumes the word if it comes next as a whole word. */
        private boolean keyword(String word) {
            skipSpace();
            int end = pos + word.length();
            if (!s.startsWith(word, pos) || (end < s.length() && (Character.isLetterOrDigit(s.charAt(end)) || s.charAt(end) == '_')))
                return false;
            pos = end;
            return true;
        }
    }
}
