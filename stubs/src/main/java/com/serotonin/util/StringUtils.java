/* Stand-in for the maker's com.serotonin.util.StringUtils: macro replacement and duration text. */
package com.serotonin.util;

import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {
    private static final Pattern MACRO = Pattern.compile("\\$\\{([^}]+)\\}");

    /**
     * Replaces each ${name} with the property of that name; unknown names are left as they are.
     */
    public static String replaceMacros(String s, Properties properties) {
        Matcher m = MACRO.matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find())
            m.appendReplacement(sb, Matcher.quoteReplacement(properties.getProperty(m.group(1), m.group())));
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Renders a duration in milliseconds, e.g. "1h 2m 3s" or "250ms".
     */
    public static String durationToString(long duration) {
        if (duration < 1000)
            return duration + "ms";
        long s = duration / 1000;
        StringBuilder sb = new StringBuilder();
        if (s >= 86400)
            sb.append(s / 86400).append("d ");
        if (s >= 3600)
            sb.append(s % 86400 / 3600).append("h ");
        if (s >= 60)
            sb.append(s % 3600 / 60).append("m ");
        sb.append(s % 60).append('s');
        return sb.toString();
    }
}
