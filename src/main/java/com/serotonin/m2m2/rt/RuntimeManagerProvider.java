/*
 * Gives access to the RuntimeManagerI instance.
 */
package com.serotonin.m2m2.rt;

import com.serotonin.provider.Provider;

public interface RuntimeManagerProvider extends Provider {
    RuntimeManagerI getRuntimeManager();
}
