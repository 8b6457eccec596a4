/* Stand-in for the com.serotonin.json library's JSON object: a mutable, ordered map of JsonValues. */
package com.serotonin.json.type;

import java.util.LinkedHashMap;
import java.util.Map;

public class JsonObject extends JsonValue {
    private final Map<String, JsonValue> map = new LinkedHashMap<>();

    public JsonValue get(String name) {
        return map.get(name);
    }

    public void put(String name, JsonValue value) {
        map.put(name, value == null ? JsonNull.INSTANCE : value);
    }

    public boolean containsKey(String name) {
        return map.containsKey(name);
    }

    /**
     * @return the string, the JSON text of a number or boolean, or null if missing or null.
     */
    public String getString(String name) {
        JsonValue v = map.get(name);
        if (v == null || v instanceof JsonNull)
            return null;
        if (v instanceof JsonString)
            return ((JsonString) v).getValue();
        return v.toString();
    }

    public Integer getInt(String name) {
        JsonValue v = map.get(name);
        if (v instanceof JsonNumber)
            return ((JsonNumber) v).getValue().intValue();
        String s = getString(name);
        return s == null ? null : Integer.valueOf(s);
    }

    public Boolean getBoolean(String name) {
        String s = getString(name);
        return s == null ? null : Boolean.valueOf(s);
    }

    public JsonArray getJsonArray(String name) {
        JsonValue v = map.get(name);
        return v instanceof JsonArray ? (JsonArray) v : null;
    }

    @Override
    public Map<String, Object> toNative() {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, JsonValue> e : map.entrySet())
            result.put(e.getKey(), e.getValue().toNative());
        return result;
    }
}
