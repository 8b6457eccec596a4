/*
 * Wraps a plain string-keyed map and reads its values leniently, converting from whatever type the
 * producer stored.
 */
package com.serotonin.m2m2.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A map of named values, as a page or an import hands them in, with typed getters.
 */
public class MapWrap extends HashMap<String, Object> {
    private static final long serialVersionUID = 1L;

    public MapWrap() {
    }

    public MapWrap(Map<String, ?> m) {
        super(m);
    }

    public String getString(String key) {
        Object o = get(key);
        return o == null ? null : o.toString();
    }

    public int getInt(String key) {
        Object o = get(key);
        if (o instanceof Number)
            return ((Number) o).intValue();
        // A Number is truncated by intValue, so 2.9 gives 2; null or an empty string gives 0, and
        // any other text is trimmed and parsed, so "abc" or "2.5" throws NumberFormatException.
        return o == null || o.toString().isEmpty() ? 0 : Integer.parseInt(o.toString().trim());
    }

    public boolean getBoolean(String key) {
        Object o = get(key);
        return o instanceof Boolean ? (Boolean) o : o != null && Boolean.parseBoolean(o.toString().trim());
    }

    @SuppressWarnings("unchecked")
    public List<MapWrap> getListOfMaps(String key) {
        List<MapWrap> result = new ArrayList<>();
        Object o = get(key);
        if (o instanceof List) {
            // A missing or non-list value gives an empty list; plain maps are copied into new
            // MapWrap objects, while MapWrap elements are returned as they are.
            for (Object e : (List<Object>) o)
                result.add(e instanceof MapWrap ? (MapWrap) e : new MapWrap((Map<String, ?>) e));
        }
        return result;
    }
}
