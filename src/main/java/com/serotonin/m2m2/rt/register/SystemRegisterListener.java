package com.serotonin.m2m2.rt.register;

import com.serotonin.m2m2.rt.dataImage.PointValueTime;

/**
 * Simple listener interface for system registers.
 * 
 * 
 */
public interface SystemRegisterListener {
    /**
     * Called after the entry has switched to newValue. oldValue is the previously published value.
     */
    public void registerChanged(PointValueTime oldValue, PointValueTime newValue);
}
