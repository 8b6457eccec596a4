/*
 * Keeps system register entries by id, with a separate list recording insertion order for getIds,
 * and parks listeners for ids that have no entry. Listeners added before an entry exists, or still
 * on an entry when it is removed, are handed to the next entry added under that id. Changes to
 * entries and parked listeners happen under a lock on the entries map so the three collections
 * change together, while lookups read the concurrent map without locking.
 */
package com.serotonin.m2m2.rt.register;

import com.serotonin.m2m2.rt.dataImage.PointValueTime;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SystemRegisterImpl implements SystemRegister {
    private final List<String> entryIds = new CopyOnWriteArrayList<String>();
    private final Map<String, RegisterEntry> entries = new ConcurrentHashMap<String, RegisterEntry>();
    /**
     * Parked listeners, keyed by ids that currently have no entry.
     */
    private final Map<String, List<SystemRegisterListener>> listeners = new ConcurrentHashMap<String, List<SystemRegisterListener>>();

    @Override
    public <T extends RegisterEntry> T add(T e) {
        synchronized (entries) {
            // A duplicate id is refused with a RuntimeException, leaving the existing entry and
            // its listeners as they were.
            if (entries.containsKey(e.getId()))
                throw new RuntimeException("System register already contains the id " + e.getId());

            entries.put(e.getId(), e);
            entryIds.add(e.getId());

            // Reassociate the listeners with the entry.
            List<SystemRegisterListener> regListeners = listeners.remove(e.getId());
            // Parked listeners are moved onto the new entry.
            if (regListeners != null) {
                for (SystemRegisterListener l : regListeners)
                    e.addListener(l);
            }
        }
        return e;
    }

    @Override
    public void remove(String id) {
        synchronized (entries) {
            RegisterEntry e = entries.remove(id);
            entryIds.remove(id);

            if (e != null) {
                // Check for any listeners.
                List<SystemRegisterListener> regListeners = e.getListeners();
                if (!regListeners.isEmpty())
                    listeners.put(id, regListeners);
            }
        }
    }

    @Override
    public RegisterEntry get(String id) {
        // ConcurrentHashMap rejects null keys, so a null id returns null here instead of throwing.
        if (id == null)
            return null;
        return entries.get(id);
    }

    @Override
    public PointValueTime getValue(String id) {
        RegisterEntry e = entries.get(id);
        if (e != null)
            return e.getValue();
        return null;
    }

    @Override
    public List<String> getIds() {
        // Returns a copy in insertion order, so callers can't alter the register's own list.
        return new ArrayList<String>(entryIds);
    }

    @Override
    public void addListener(String id, SystemRegisterListener l) {
        synchronized (entries) {
            RegisterEntry e = entries.get(id);
            if (e == null) {
                List<SystemRegisterListener> regListeners = listeners.get(id);
                if (regListeners == null) {
                    regListeners = new ArrayList<SystemRegisterListener>();
                    listeners.put(id, regListeners);
                }
                regListeners.add(l);
            }
            else
                e.addListener(l);
        }
    }

    @Override
    public void removeListener(String id, SystemRegisterListener l) {
        synchronized (entries) {
            RegisterEntry e = entries.get(id);
            if (e == null) {
                List<SystemRegisterListener> regListeners = listeners.get(id);
                if (regListeners != null) {
                    regListeners.remove(l);
                    // Dropping an emptied list keeps the parked map from holding ids with no
                    // listeners.
                    if (regListeners.isEmpty())
                        listeners.remove(id);
                }
            }
            else
                e.removeListener(l);
        }
    }

}
