/*
 * Run states, each giving a key such as entity.runStatus.FAULT.
 */
package com.serotonin.m2m2.rt.dataSource;

public enum RunStatus {
    IDLE,
    STARTING,
    STARTED,
    STOPPING,
    STOPPED,
    FAULT,
    DOWN;
    
    public String getKey() {
        return "entity.runStatus." + name();
    }
}
