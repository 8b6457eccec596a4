/*
 * Holds a message key and arguments that are rendered through Translations only when shown; nested
 * messages are translated first and passed as strings. serialize writes the message as text, and
 * deserialize reads it back with a recursive parser that shares a cursor with its nested calls.
 * Read-back arguments are strings, and a null argument comes back as an empty string. A message
 * therefore equals its round trip only when its plain arguments were non-null strings.
 */
package com.serotonin.m2m2.i18n;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A message key with its arguments, translated when it is shown. Arguments may themselves be
 * TranslatableMessages.
 */
public class TranslatableMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String key;
    private final Object[] args;

    public TranslatableMessage(String key, Object... args) {
        this.key = key;
        // A caller passing an explicit null array gets no arguments rather than a null field,
        // which translate and the other methods would fail on.
        this.args = args == null ? new Object[0] : args;
    }

    public String getKey() {
        return key;
    }

    public Object[] getArgs() {
        return args;
    }

    public String translate(Translations translations) {
        Object[] translated = new Object[args.length];
        for (int i = 0; i < args.length; i++)
            translated[i] = args[i] instanceof TranslatableMessage
                    ? ((TranslatableMessage) args[i]).translate(translations) : args[i];
        return translations.translate(key, translated);
    }

    /**
     * Writes the key and arguments as "key|arg|arg|" with '|' and '\' escaped by '\'. Nested messages
     * are written in braces.
     */
    public String serialize() {
        StringBuilder sb = new StringBuilder();
        serialize(sb);
        return sb.toString();
    }

    private void serialize(StringBuilder sb) {
        escape(sb, key);
        sb.append('|');
        for (Object arg : args) {
            if (arg instanceof TranslatableMessage) {
                sb.append('{');
                ((TranslatableMessage) arg).serialize(sb);
                sb.append('}');
            } else
                escape(sb, arg == null ? "" : arg.toString());
            sb.append('|');
        }
    }

    private static void escape(StringBuilder sb, String s) {
        for (char c : s.toCharArray()) {
            // Braces are escaped as well as '|' and '\', so a plain argument can't be mistaken for
            // the start or end of a nested message.
            if (c == '|' || c == '\\' || c == '{' || c == '}')
                sb.append('\\');
            sb.append(c);
        }
    }

    public static TranslatableMessage deserialize(String s) throws TranslatableMessageParseException {
        if (s == null)
            return null;
        // A one-element array acts as a cursor that nested parse calls advance, so each caller
        // sees where the nested message ended.
        int[] pos = { 0 };
        TranslatableMessage m = parse(s, pos);
        // Text left after the top-level message ends, such as after a stray closing brace, is
        // rejected.
        if (pos[0] != s.length())
            throw new TranslatableMessageParseException("Unexpected text at " + pos[0] + " in " + s);
        return m;
    }

    private static TranslatableMessage parse(String s, int[] pos) throws TranslatableMessageParseException {
        String key = null;
        List<Object> args = new ArrayList<>();
        StringBuilder part = new StringBuilder();
        Object nested = null;
        while (pos[0] < s.length()) {
            char c = s.charAt(pos[0]++);
            if (c == '\\') {
                if (pos[0] >= s.length())
                    throw new TranslatableMessageParseException("Dangling escape in " + s);
                part.append(s.charAt(pos[0]++));
            } else if (c == '{')
                nested = parse(s, pos);
            else if (c == '}') {
                if (key == null)
                    throw new TranslatableMessageParseException("Missing key in " + s);
                return new TranslatableMessage(key, args.toArray());
            } else if (c == '|') {
                // The first '|' ends the key; each later one ends an argument.
                if (key == null)
                    key = part.toString();
                else
                    args.add(nested != null ? nested : part.toString());
                part.setLength(0);
                nested = null;
            } else
                part.append(c);
        }
        // Every part must end with '|': "a|b" leaves "b" unfinished and an empty string has no
        // key, so both throw.
        if (key == null || part.length() > 0)
            throw new TranslatableMessageParseException("Unterminated message in " + s);
        return new TranslatableMessage(key, args.toArray());
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TranslatableMessage))
            return false;
        TranslatableMessage that = (TranslatableMessage) o;
        // Arguments are compared element by element, so nested messages compare by key and
        // arguments too; hashCode combines the same fields.
        return key.equals(that.key) && Arrays.equals(args, that.args);
    }

    @Override
    public int hashCode() {
        return key.hashCode() * 31 + Arrays.hashCode(args);
    }

    @Override
    public String toString() {
        return key + Arrays.toString(args);
    }
}
