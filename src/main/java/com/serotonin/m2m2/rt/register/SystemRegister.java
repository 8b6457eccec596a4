package com.serotonin.m2m2.rt.register;

import com.serotonin.m2m2.rt.dataImage.PointValueTime;
import com.serotonin.provider.Provider;

import java.util.List;

/**
 * System registers are globally accessible values generated at runtime.
 * 
 * They can be fetched when required, or listened to.
 * 
 * 
 */
public interface SystemRegister extends Provider {

    /**
     * Returns the same entry that was passed in, so callers keep its concrete type.
     */
    public <T extends RegisterEntry> T add(T e);

    public void remove(String id);

    public RegisterEntry get(String id);

    public PointValueTime getValue(String id);

    public List<String> getIds();

    /**
     * A listener may be registered by id before an entry with that id exists.
     */
    public void addListener(String id, SystemRegisterListener l);

    public void removeListener(String id, SystemRegisterListener l);
}
