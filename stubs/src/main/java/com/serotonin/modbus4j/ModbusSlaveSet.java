/* Stand-in for modbus4j's ModbusSlaveSet: a slave that serves several process images, one per slave id. */
package com.serotonin.modbus4j;

import com.serotonin.modbus4j.exception.ModbusInitException;
import com.serotonin.modbus4j.sero.messaging.MessagingExceptionHandler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class ModbusSlaveSet {
    private final Map<Integer, ProcessImage> processImages = new LinkedHashMap<>();
    private MessagingExceptionHandler exceptionHandler;

    /** Serves the image under its slave id, replacing any image with the same id. */
    public synchronized void addProcessImage(ProcessImage processImage) {
        processImages.put(processImage.getSlaveId(), processImage);
    }

    /** Stops serving slave id; returns the image removed, or null. */
    public synchronized ProcessImage removeProcessImage(int slaveId) {
        return processImages.remove(slaveId);
    }

    public synchronized ProcessImage getProcessImage(int slaveId) {
        return processImages.get(slaveId);
    }

    public synchronized List<ProcessImage> getProcessImages() {
        return new ArrayList<>(processImages.values());
    }

    public void setExceptionHandler(MessagingExceptionHandler exceptionHandler) {
        this.exceptionHandler = exceptionHandler;
    }

    /** Passes an error met while serving to the exception handler, if one is set. */
    protected void exceptionOccurred(Exception e) {
        MessagingExceptionHandler handler = exceptionHandler;
        if (handler != null)
            handler.receivedException(e);
    }

    /** Opens the slave and serves until stop() is called; returns then. */
    public abstract void start() throws ModbusInitException;

    public abstract void stop();
}
