/*
 * An immutable holder: the runtime is fixed by the constructor and afterwards only read through
 * getRuntime.
 */
package com.serotonin.m2m2.rt.script;

/**
 * What a script run shares with its wrappers: the time it runs for.
 */
public class WrapperContext {
    private final long runtime;

    public WrapperContext(long runtime) {
        this.runtime = runtime;
    }

    public long getRuntime() {
        return runtime;
    }
}
