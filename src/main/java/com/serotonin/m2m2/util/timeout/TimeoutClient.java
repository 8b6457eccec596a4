/*
 * Callback that receives the run time of a fired TimeoutTask.
 */
package com.serotonin.m2m2.util.timeout;

/**
 * Told when its TimeoutTask fires.
 */
public interface TimeoutClient {
    void scheduleTimeout(long fireTime);
}
