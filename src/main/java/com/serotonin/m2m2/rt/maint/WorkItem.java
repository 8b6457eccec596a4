/*
 * A unit of work, run once by BackgroundProcessing on its own thread.
 */
package com.serotonin.m2m2.rt.maint;

/**
 * Work handed to the background processing.
 */
public interface WorkItem {
    void execute();
}
