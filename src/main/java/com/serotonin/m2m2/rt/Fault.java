/*
 * Counts repeats of one fault message. The constructor records the first occurrence at the given
 * time. Each incrementOccurances call adds one and moves the latest time, while the first time
 * stays fixed.
 */
package com.serotonin.m2m2.rt;

import com.serotonin.m2m2.i18n.TranslatableMessage;

public class Fault {
    private final TranslatableMessage message;
    private final long firstTime;
    private int occurances;
    private long latestTime;

    public Fault(TranslatableMessage message, long time) {
        this.message = message;
        firstTime = time;
        occurances = 1;
        latestTime = time;
    }

    public void incrementOccurances(long time) {
        occurances++;
        latestTime = time;
    }

    public TranslatableMessage getMessage() {
        return message;
    }

    public long getFirstTime() {
        return firstTime;
    }

    public int getOccurances() {
        return occurances;
    }

    public long getLatestTime() {
        return latestTime;
    }
}
