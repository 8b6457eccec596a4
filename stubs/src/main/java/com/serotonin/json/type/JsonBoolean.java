/* Stand-in for the com.serotonin.json library's JSON boolean value. */
package com.serotonin.json.type;

public class JsonBoolean extends JsonValue {
    private final boolean value;

    public JsonBoolean(boolean value) {
        this.value = value;
    }

    public boolean booleanValue() {
        return value;
    }

    @Override
    public Boolean toNative() {
        return value;
    }
}
