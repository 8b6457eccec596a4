/*
 * Base for named system registers. Each keeps its last published value with a timestamp and a
 * listener list, while subclasses hold the raw value and supply it through dataValue. A subclass
 * changes its value and calls fireListeners, which limits checks by the deadband, compares the new
 * value with the stored one, and on a real change replaces it and tells every listener the old and
 * new values.
 */
package com.serotonin.m2m2.rt.register;

import com.serotonin.m2m2.rt.dataImage.PointValueTime;
import com.serotonin.m2m2.rt.dataImage.types.DataValue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Abstract class for system registers.
 * 
 * 
 */
abstract public class RegisterEntry {
    private final String id;
    private final String groupKey;
    private final String nameKey;
    private final String engUnit;
    private final long deadband;
    /**
     * Copy-on-write, so listeners can be added or removed while fireListeners iterates;
     * getListeners hands out this live list.
     */
    private final List<SystemRegisterListener> listeners = new CopyOnWriteArrayList<SystemRegisterListener>();
    /**
     * The earliest time the next change check may run; starting at zero lets the first call
     * through.
     */
    private long nextFire;
    private PointValueTime currentValue;

    public RegisterEntry(String id, String groupKey, String nameKey, String engUnit, long deadband,
            DataValue initialValue) {
        this.id = id;
        this.groupKey = groupKey;
        this.nameKey = nameKey;
        this.engUnit = engUnit;
        this.deadband = deadband;
        this.currentValue = new PointValueTime(initialValue, System.currentTimeMillis());
    }

    public void addListener(SystemRegisterListener l) {
        listeners.add(l);
    }

    public void removeListener(SystemRegisterListener l) {
        listeners.remove(l);
    }

    public List<SystemRegisterListener> getListeners() {
        return listeners;
    }

    public String getId() {
        return id;
    }

    public String getGroupKey() {
        return groupKey;
    }

    public String getNameKey() {
        return nameKey;
    }

    public String getEngUnit() {
        return engUnit;
    }

    abstract public int getDataTypeId();

    public PointValueTime getValue() {
        return currentValue;
    }

    /**
     * Returns a data value representing the current state of the register entry
     * @return the current value
     */
    abstract protected DataValue dataValue();

    protected void fireListeners() {
        long now = System.currentTimeMillis();

        // Example with deadband 1000: a call at 5000 checks and moves nextFire to 6000, so a call
        // at 5500 is skipped entirely and its value is published only by a later call at or after
        // 6000.
        if (nextFire <= now) {
            nextFire = now + deadband;

            DataValue newValue = dataValue();
            if (!ObjectUtils.equals(currentValue.getValue(), newValue)) {
                PointValueTime old = currentValue;
                currentValue = new PointValueTime(newValue, now);
                for (SystemRegisterListener l : listeners)
                    l.registerChanged(old, currentValue);
            }
        }
    }
}
