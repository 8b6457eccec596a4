/*
 * Two stateless string helpers; getOIDParent is purely textual, so it does not check the OID and a
 * trailing dot gives the text before it, e.g. "1.3." gives "1.3".
 */
package com.serotonin.m2m2.snmp.rt;

/**
 * Text helpers for OIDs and MIB texts.
 */
public class SnmpUtils {
    /**
     * @return the OID without its last arc ("1.3.6.1.2.1.1.5.0" gives "1.3.6.1.2.1.1.5"), or "" for a single arc
     */
    public static String getOIDParent(String oid) {
        int dot = oid.lastIndexOf('.');
        return dot < 0 ? "" : oid.substring(0, dot);
    }

    /**
     * @param description a MIB DESCRIPTION string as it stands in the file, with its quotes
     * @return the text without the surrounding quotes, its runs of white space made single spaces
     */
    public static String cleanMibDescription(String description) {
        if (description == null)
            return null;
        String s = description.trim();
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\""))
            s = s.substring(1, s.length() - 1);
        // E.g. "\"Line one\n   line two \"" gives "Line one line two"; a quote at only one end is
        // kept, and null comes back as null.
        return s.replaceAll("\\s+", " ").trim();
    }
}
