/* Stand-in for the Project Haystack Java toolkit (org.haystack): collects tags in order (a later add of the same
   name replaces the value; a null value leaves the tag out) and makes an HDict. */
package org.haystack;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.haystack.tagval.HMarker;
import org.haystack.tagval.HStr;
import org.haystack.tagval.HVal;

public class HDictBuilder {
    private final Map<String, HVal> map = new LinkedHashMap<>();

    /** Adds a marker tag. */
    public HDictBuilder add(String name) {
        return add(name, HMarker.VAL);
    }

    public HDictBuilder add(String name, String val) {
        return add(name, val == null ? null : HStr.make(val));
    }

    public HDictBuilder add(String name, HVal val) {
        if (val == null)
            map.remove(name);
        else
            map.put(name, val);
        return this;
    }

    /** Adds every tag of the dict. */
    public HDictBuilder add(HDict dict) {
        for (Iterator<Entry<String, HVal>> it = dict.iterator(); it.hasNext();) {
            Entry<String, HVal> e = it.next();
            add(e.getKey(), e.getValue());
        }
        return this;
    }

    public HDict toDict() {
        return new HDict(map);
    }
}
