/*
 * Wraps a Properties object and keeps that same instance, so setProperty changes are seen by every
 * holder of it; nothing here writes them back to a file.
 */
package com.serotonin.m2m2.util;

import java.util.Properties;

/**
 * Settings read from MA_HOME/env.properties, with typed getters and defaults; they can be changed at runtime.
 */
public class MutableProperties {
    private final Properties properties;

    public MutableProperties(Properties properties) {
        this.properties = properties;
    }

    public String getString(String key) {
        return properties.getProperty(key);
    }

    public String getString(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        String s = properties.getProperty(key);
        // A missing or blank value gives the default, while text that is not an integer throws
        // NumberFormatException; getString with a default, by contrast, returns an empty value as
        // it is.
        return s == null || s.isBlank() ? defaultValue : Integer.parseInt(s.trim());
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String s = properties.getProperty(key);
        return s == null || s.isBlank() ? defaultValue : Boolean.parseBoolean(s.trim());
    }

    public void setProperty(String key, String value) {
        properties.setProperty(key, value);
    }
}
