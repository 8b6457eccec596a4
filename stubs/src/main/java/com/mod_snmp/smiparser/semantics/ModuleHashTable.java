/*
 * Stand-in for mod_snmp's SMI parser (com.mod_snmp.smiparser): the modules seen so far. jsmiparser resolves imports
 * across one set of files, so SmiGrammar keeps each file's text here (keyed by the module names it defines) and
 * parses the whole set again for every new file.
 */
package com.mod_snmp.smiparser.semantics;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class ModuleHashTable {
    private static final Map<String, byte[]> sources = new LinkedHashMap<>();

    /**
     * Adds a file's text; a file defining a module already held replaces the file that held it.
     */
    public static void put(Collection<String> moduleNames, byte[] text) {
        sources.keySet().removeIf(key -> !Collections.disjoint(Arrays.asList(key.split(",")), moduleNames));
        sources.put(String.join(",", moduleNames), text);
    }

    /**
     * The texts in the order they came, each keyed by its module names joined with commas.
     */
    public static Map<String, byte[]> sources() {
        return sources;
    }

    public static void clear() {
        sources.clear();
    }
}
