/*
 * Base of the wrappers that scripts see. Subclasses supply a DataValue, getValue unwraps it to a
 * plain Java object, and getRuntime gives subclasses the time the script runs at.
 */
package com.serotonin.m2m2.rt.script;

import javax.script.ScriptEngine;

import com.serotonin.m2m2.rt.dataImage.types.DataValue;

/**
 * A point or schedule as a script sees it: its value (as a JavaScript number, boolean or string) and, for a
 * point, its time and the means to set it.
 */
abstract public class AbstractWrapper {
    protected final ScriptEngine engine;

    protected AbstractWrapper(ScriptEngine engine) {
        this.engine = engine;
    }

    abstract public DataValue getDataValue();

    public Object getValue() {
        DataValue value = getDataValue();
        return value == null ? null : value.getObjectValue();
    }

    protected long getRuntime() {
        WrapperContext context = (WrapperContext) engine.get(ScriptUtils.CONTEXT_KEY);
        // Without a WrapperContext in the engine, the current time is used.
        return context == null ? com.serotonin.m2m2.Common.now() : context.getRuntime();
    }

    @Override
    public String toString() {
        return String.valueOf(getValue());
    }
}
