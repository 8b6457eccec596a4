/*
 * Counts the faults of a runtime entity, keyed by message. Every overload ends in the synchronized
 * fault(long, TranslatableMessage), which either adds a new Fault or increments the existing one.
 * getFaultMessages then turns each fault into one summary message.
 */
package com.serotonin.m2m2.rt.fault;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.rt.Fault;
import com.serotonin.m2m2.rt.dataSource.EntityRT;

/**
 * The faults of a runtime entity since they were last cleared; a repeated message counts as one fault.
 */
public class FaultList {
    /**
     * Insertion order is kept, so faults are reported in the order they were first seen.
     */
    private final Map<TranslatableMessage, Fault> faults = new LinkedHashMap<>();

    public void fault(long time, Exception cause) {
        fault(time, EntityRT.getExceptionMessage(cause));
    }

    public void fault(long time, String translationKey, Object... args) {
        fault(time, new TranslatableMessage(translationKey, args));
    }

    public synchronized void fault(long time, TranslatableMessage message) {
        // Example: the same message at times 100 and 200 yields one Fault, whose occurrence count
        // is then incremented with latest time 200.
        Fault f = faults.get(message);
        if (f == null)
            faults.put(message, new Fault(message, time));
        else
            f.incrementOccurances(time);
    }

    public synchronized void clearFaults() {
        faults.clear();
    }

    public synchronized boolean hasFaults() {
        return !faults.isEmpty();
    }

    /**
     * @return one message per fault, with how often and when it happened
     */
    public synchronized List<TranslatableMessage> getFaultMessages() {
        List<TranslatableMessage> result = new ArrayList<>();
        for (Fault f : faults.values())
            result.add(new TranslatableMessage("fault.message", f.getMessage(), f.getOccurances(),
                    new java.util.Date(f.getLatestTime())));
        return result;
    }
}
