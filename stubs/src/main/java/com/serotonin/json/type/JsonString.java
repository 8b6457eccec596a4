/* Stand-in for the com.serotonin.json library's JSON string value. */
package com.serotonin.json.type;

public class JsonString extends JsonValue {
    private final String value;

    public JsonString(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toNative() {
        return value;
    }
}
