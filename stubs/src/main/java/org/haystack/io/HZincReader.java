/* Stand-in for the Project Haystack Java toolkit (org.haystack): reads Zinc text. readDict() takes a tag list with
   or without braces (`dis:"Boiler" equip temp:72.5°F` or `{a:1, m}`) holding the scalars HVal.toZinc() writes. */
package org.haystack.io;

import org.haystack.HDict;
import org.haystack.HDictBuilder;
import org.haystack.HTimeZone;
import org.haystack.tagval.HBin;
import org.haystack.tagval.HBool;
import org.haystack.tagval.HCoord;
import org.haystack.tagval.HDate;
import org.haystack.tagval.HDateTime;
import org.haystack.tagval.HMarker;
import org.haystack.tagval.HNum;
import org.haystack.tagval.HRef;
import org.haystack.tagval.HStr;
import org.haystack.tagval.HTime;
import org.haystack.tagval.HUri;
import org.haystack.tagval.HVal;

public class HZincReader {
    protected final String s;
    protected int pos;

    public HZincReader(String s) {
        this.s = s;
    }

    public HDict readDict() {
        HDictBuilder b = new HDictBuilder();
        skipSpace();
        boolean braces = peek() == '{';
        if (braces)
            pos++;
        while (true) {
            while (peek() == ',' || isSpace(peek()))
                pos++;
            if (braces && peek() == '}') {
                pos++;
                break;
            }
            if (peek() < 0) {
                if (braces)
                    throw error("Expected '}'");
                break;
            }
            String name = readName();
            if (peek() == ':') {
                pos++;
                b.add(name, readVal());
            }
            else
                b.add(name);
        }
        skipSpace();
        if (peek() >= 0)
            throw error("Unexpected text after dict");
        return b.toDict();
    }

    /** Reads one scalar value; `N` (null) gives null. */
    protected HVal readVal() {
        int c = peek();
        if (c == '"')
            return HStr.make(readStr('"'));
        if (c == '`')
            return HUri.make(readStr('`'));
        if (c == '@') {
            pos++;
            int start = pos;
            while (HRef.isIdChar(peek()))
                pos++;
            if (pos == start)
                throw error("Expected ref id");
            String id = s.substring(start, pos);
            if (s.startsWith(" \"", pos)) {
                pos++;
                return HRef.make(id, readStr('"'));
            }
            return HRef.make(id);
        }
        if (s.startsWith("-INF", pos)) {
            pos += 4;
            return HNum.make(Double.NEGATIVE_INFINITY);
        }
        if (isDigit(c) || c == '-')
            return readNumOrDate();
        if (c >= 'A' && c <= 'Z') {
            int start = pos;
            while (Character.isLetterOrDigit(peek()))
                pos++;
            String id = s.substring(start, pos);
            switch (id) {
            case "M": return HMarker.VAL;
            case "T": return HBool.TRUE;
            case "F": return HBool.FALSE;
            case "N": return null;
            case "INF": return HNum.make(Double.POSITIVE_INFINITY);
            case "NaN": return HNum.make(Double.NaN);
            case "C":
                expect('(');
                double lat = readDecimal();
                expect(',');
                double lng = readDecimal();
                expect(')');
                return HCoord.make(lat, lng);
            case "Bin":
                expect('(');
                String mime = readStr('"');
                expect(')');
                return HBin.make(mime);
            default:
                pos = start;
                throw error("Unknown value " + id);
            }
        }
        throw error("Unexpected " + (c < 0 ? "end of text" : "'" + (char) c + "'"));
    }

    private HVal readNumOrDate() {
        if (digitsAt(pos, 4) && charAt(pos + 4) == '-' && isDigit(charAt(pos + 5))) {
            HDate date = readDate();
            if (peek() != 'T')
                return date;
            pos++;
            HTime time = readTime();
            int offset = 0;
            if (peek() == 'Z')
                pos++;
            else if (peek() == '+' || peek() == '-') {
                int sign = s.charAt(pos++) == '-' ? -1 : 1;
                int h = readInt(2);
                expect(':');
                offset = sign * (h * 3600 + readInt(2) * 60);
            }
            else
                throw error("Expected time zone offset");
            String tz = null;
            if (peek() == ' ' && charAt(pos + 1) >= 'A' && charAt(pos + 1) <= 'Z') {
                int start = ++pos;
                while (Character.isLetterOrDigit(peek()) || peek() == '_' || peek() == '-' || peek() == '+')
                    pos++;
                tz = s.substring(start, pos);
            }
            else if (offset == 0)
                tz = "UTC";
            else
                throw error("Expected time zone name");
            return HDateTime.make(date, time, HTimeZone.make(tz), offset);
        }
        if (digitsAt(pos, 2) && charAt(pos + 2) == ':')
            return readTime();

        int start = pos;
        if (peek() == '-')
            pos++;
        if (!isDigit(peek()))
            throw error("Expected number");
        while (isDigit(peek()) || peek() == '_')
            pos++;
        if (peek() == '.' && isDigit(charAt(pos + 1))) {
            pos++;
            while (isDigit(peek()) || peek() == '_')
                pos++;
        }
        if ((peek() == 'e' || peek() == 'E') && (isDigit(charAt(pos + 1))
                || ((charAt(pos + 1) == '+' || charAt(pos + 1) == '-') && isDigit(charAt(pos + 2))))) {
            pos += 2;
            while (isDigit(peek()))
                pos++;
        }
        double val = Double.parseDouble(s.substring(start, pos).replace("_", ""));
        int unitStart = pos;
        while (peek() >= 0 && HNum.isUnitChar(peek()))
            pos++;
        return HNum.make(val, pos == unitStart ? null : s.substring(unitStart, pos));
    }

    private HDate readDate() {
        int year = readInt(4);
        expect('-');
        int month = readInt(2);
        expect('-');
        return HDate.make(year, month, readInt(2));
    }

    private HTime readTime() {
        int hour = readInt(2);
        expect(':');
        int min = readInt(2);
        int sec = 0, ms = 0;
        if (peek() == ':') {
            pos++;
            sec = readInt(2);
            if (peek() == '.') {
                pos++;
                int start = pos;
                while (isDigit(peek()))
                    pos++;
                String frac = (s.substring(start, pos) + "000").substring(0, 3);
                ms = Integer.parseInt(frac);
            }
        }
        return HTime.make(hour, min, sec, ms);
    }

    private double readDecimal() {
        int start = pos;
        if (peek() == '-')
            pos++;
        while (isDigit(peek()) || peek() == '.')
            pos++;
        try {
            return Double.parseDouble(s.substring(start, pos));
        }
        catch (NumberFormatException e) {
            throw error("Expected decimal");
        }
    }

    private int readInt(int digits) {
        if (!digitsAt(pos, digits))
            throw error("Expected " + digits + " digits");
        pos += digits;
        return Integer.parseInt(s.substring(pos - digits, pos));
    }

    /** Reads a quoted string or uri starting at the quote character q. */
    protected String readStr(char q) {
        expect(q);
        StringBuilder sb = new StringBuilder();
        while (true) {
            int c = peek();
            if (c < 0 || c == '\n')
                throw error("Unterminated literal");
            pos++;
            if (c == q)
                return sb.toString();
            if (c != '\\') {
                sb.append((char) c);
                continue;
            }
            c = peek();
            pos++;
            switch (c) {
            case 'n': sb.append('\n'); break;
            case 'r': sb.append('\r'); break;
            case 't': sb.append('\t'); break;
            case 'b': sb.append('\b'); break;
            case 'f': sb.append('\f'); break;
            case 'u':
                if (pos + 4 > s.length())
                    throw error("Bad unicode escape");
                sb.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
                pos += 4;
                break;
            default:
                if (c < 0)
                    throw error("Unterminated literal");
                // \\ \" \` \$ and, in uris, any other escaped character stand for themselves.
                if (q == '`' && c != '`' && c != '\\')
                    sb.append('\\');
                sb.append((char) c);
            }
        }
    }

    /** Reads a tag name: a lower case letter followed by letters, digits and underscores. */
    protected String readName() {
        int start = pos;
        if (!(peek() >= 'a' && peek() <= 'z'))
            throw error("Expected tag name");
        while (Character.isLetterOrDigit(peek()) && peek() < 128 || peek() == '_')
            pos++;
        return s.substring(start, pos);
    }

    protected int peek() {
        return charAt(pos);
    }

    private int charAt(int i) {
        return i < s.length() ? s.charAt(i) : -1;
    }

    protected void expect(char c) {
        if (peek() != c)
            throw error("Expected '" + c + "'");
        pos++;
    }

    protected void skipSpace() {
        while (isSpace(peek()))
            pos++;
    }

    private static boolean isSpace(int c) {
        return c == ' ' || c == '\t' || c == '\n' || c == '\r';
    }

    private static boolean isDigit(int c) {
        return c >= '0' && c <= '9';
    }

    private boolean digitsAt(int i, int n) {
        for (int j = 0; j < n; j++)
            if (!isDigit(charAt(i + j)))
                return false;
        return true;
    }

    protected IllegalArgumentException error(String msg) {
        return new IllegalArgumentException(msg + " at " + pos + " in: " + s);
    }
}
