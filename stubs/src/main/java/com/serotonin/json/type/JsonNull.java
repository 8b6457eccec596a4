/* Stand-in for the com.serotonin.json library's JSON null value. */
package com.serotonin.json.type;

public class JsonNull extends JsonValue {
    public static final JsonNull INSTANCE = new JsonNull();

    private JsonNull() {
    }

    @Override
    public Object toNative() {
        return null;
    }
}
