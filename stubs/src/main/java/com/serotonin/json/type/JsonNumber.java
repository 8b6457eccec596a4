/* Stand-in for the com.serotonin.json library's JSON number value. */
package com.serotonin.json.type;

public class JsonNumber extends JsonValue {
    private final Number value;

    public JsonNumber(Number value) {
        this.value = value;
    }

    public Number getValue() {
        return value;
    }

    @Override
    public Number toNative() {
        return value;
    }
}
