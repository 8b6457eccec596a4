/*
 * Common base for runtime entities. It tracks a RunStatus that starts as IDLE and a FaultList that
 * the fault overloads feed and clearFaults empties, and supplies no-op lifecycle and status hooks
 * for subclasses to override. Only the STARTED status makes isRunning true.
 */
package com.serotonin.m2m2.rt.dataSource;

import com.serotonin.m2m2.i18n.TranslatableException;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.rt.fault.FaultList;

import java.util.List;

public class EntityRT {
    private RunStatus runStatus = RunStatus.IDLE;
    private final FaultList faults = new FaultList();

    public EntityRT() {
    }

    public RunStatus getRunStatus() {
        return runStatus;
    }
    
    public void setRunStatus(RunStatus status) {
        runStatus = status;
    }
    
    //
    // Faults
    //
    public void fault(long time, Exception cause) {
        faults.fault(time, cause);
    }
    public void fault(long time, String translationKey, Object... args) {
        faults.fault(time, translationKey, args);
    }
    public void fault(long time, TranslatableMessage message) {
        faults.fault(time, message);
    }

    public void clearFaults() {
        faults.clearFaults();
    }
    
    public boolean hasFaults() {
        return faults.hasFaults();
    }

    final public List<TranslatableMessage> getFaultMessages() {
        return faults.getFaultMessages();
    }
    
    //
    //
    // Running Status Messages
    //
    public void addStatusMessages(List<TranslatableMessage> messages) {
        // No op default is to have no status messages
    }
    
    /**
     * IDLE or any other status gives false.
     */
    public boolean isRunning() {
        return this.runStatus == RunStatus.STARTED;
    }

    /**
     * By default portId is ignored and the message matches getExceptionMessage.
     */
    protected TranslatableMessage getSerialExceptionMessage(Exception e, String portId) {
        return getExceptionMessage(e);
    }
    
    /**
     * The message carries the exception class name and its message text, which may be null and is
     * passed on unchanged.
     */
    public static TranslatableMessage getExceptionMessage(Exception e) {
        return new TranslatableMessage("event.exception2", e.getClass().getName(), e.getMessage());
    }
    //
    // 
    // Lifecycle
    //
    public void initialize() throws TranslatableException {
        // No op
    }
    
    public void terminate() {
        // No op
    }
    
    public void joinTermination() {
        // no-op
    }
    
    public void beginPolling() {
        // No op
    }
}
