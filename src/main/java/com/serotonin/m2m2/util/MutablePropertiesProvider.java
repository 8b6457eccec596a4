/*
 * A Provider through which code obtains the shared MutableProperties.
 */
package com.serotonin.m2m2.util;

import com.serotonin.provider.Provider;

/**
 * Hands out the program's settings.
 */
public interface MutablePropertiesProvider extends Provider {
    MutableProperties getProperties();
}
