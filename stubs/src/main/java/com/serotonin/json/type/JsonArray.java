/* Stand-in for the com.serotonin.json library's JSON array: a mutable, iterable list of JsonValues. */
package com.serotonin.json.type;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class JsonArray extends JsonValue implements Iterable<JsonValue> {
    private final List<JsonValue> list = new ArrayList<>();

    public void add(JsonValue value) {
        list.add(value == null ? JsonNull.INSTANCE : value);
    }

    public JsonValue get(int index) {
        return list.get(index);
    }

    public int size() {
        return list.size();
    }

    @Override
    public Iterator<JsonValue> iterator() {
        return list.iterator();
    }

    @Override
    public List<Object> toNative() {
        List<Object> result = new ArrayList<>(list.size());
        for (JsonValue v : list)
            result.add(v.toNative());
        return result;
    }
}
