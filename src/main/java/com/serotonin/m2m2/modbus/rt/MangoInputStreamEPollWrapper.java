/*
 * Holds the poller object given at construction and returns it unchanged.
 */
package com.serotonin.m2m2.modbus.rt;

/**
 * Hands the program's input stream poller (from InputStreamEPollProvider) to a Modbus master.
 */
public class MangoInputStreamEPollWrapper {
    private final Object ePoll;

    public MangoInputStreamEPollWrapper(Object ePoll) {
        this.ePoll = ePoll;
    }

    public Object getInputStreamEPoll() {
        return ePoll;
    }
}
