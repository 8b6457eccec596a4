/*
 * The list fills lazily: getConversions runs addConversions, which registers classes through
 * addConversion, then returns that same list thereafter.
 */
package com.serotonin.m2m2.module;

import java.util.ArrayList;
import java.util.List;

/**
 * Names the classes of a module that DWR converts as beans in remote calls.
 */
abstract public class DwrConversionDefinition extends ModuleElementDefinition {
    private final List<Class<?>> conversions = new ArrayList<>();

    abstract public void addConversions();

    protected void addConversion(Class<?> clazz) {
        conversions.add(clazz);
    }

    public List<Class<?>> getConversions() {
        // Emptiness marks the list as unfilled, so an addConversions that adds nothing runs again
        // on each call.
        if (conversions.isEmpty())
            addConversions();
        return conversions;
    }
}
