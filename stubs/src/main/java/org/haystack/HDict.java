/* Stand-in for the Project Haystack Java toolkit (org.haystack): an immutable, ordered map of tag names to values,
   written as a Zinc tag list (e.g. `dis:"Boiler" equip temp:72.5°F`) and read back by HZincReader.readDict(). */
package org.haystack;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.haystack.tagval.HMarker;
import org.haystack.tagval.HRef;
import org.haystack.tagval.HStr;
import org.haystack.tagval.HVal;

public class HDict {
    private final Map<String, HVal> map;

    HDict(Map<String, HVal> map) {
        this.map = Collections.unmodifiableMap(new LinkedHashMap<>(map));
    }

    /** The value of the tag, or null if the dict does not have it. */
    public HVal get(String name) {
        return map.get(name);
    }

    public boolean has(String name) {
        return map.containsKey(name);
    }

    public boolean missing(String name) {
        return !map.containsKey(name);
    }

    public int size() {
        return map.size();
    }

    public Iterator<Entry<String, HVal>> iterator() {
        return map.entrySet().iterator();
    }

    /** The ref value of the tag; throws if the tag is missing or not a ref. */
    public HRef getRef(String name) {
        return (HRef) getChecked(name);
    }

    /** The string value of the tag; throws if the tag is missing or not a string. */
    public String getStr(String name) {
        return ((HStr) getChecked(name)).val;
    }

    private HVal getChecked(String name) {
        HVal val = map.get(name);
        if (val == null)
            throw new IllegalArgumentException("Unknown tag: " + name);
        return val;
    }

    /** Zinc tag list without braces: markers by name alone, other tags as name:value, separated by spaces. */
    public String toZinc() {
        StringBuilder sb = new StringBuilder();
        for (Entry<String, HVal> e : map.entrySet()) {
            if (sb.length() > 0)
                sb.append(' ');
            sb.append(e.getKey());
            if (!(e.getValue() instanceof HMarker))
                sb.append(':').append(e.getValue().toZinc());
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return toZinc();
    }
}
