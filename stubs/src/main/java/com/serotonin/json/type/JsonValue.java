/* Stand-in for the com.serotonin.json library's value tree: base of JsonObject, JsonArray, JsonString,
   JsonNumber, JsonBoolean and JsonNull. Text output is handed to Jackson. */
package com.serotonin.json.type;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public abstract class JsonValue {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * @return the plain Java form: Map, List, String, Number, Boolean or null.
     */
    public abstract Object toNative();

    public JsonObject toJsonObject() {
        return (JsonObject) this;
    }

    public JsonArray toJsonArray() {
        return (JsonArray) this;
    }

    /**
     * @return the value as JSON text.
     */
    @Override
    public String toString() {
        try {
            return MAPPER.writeValueAsString(toNative());
        }
        catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }
}
