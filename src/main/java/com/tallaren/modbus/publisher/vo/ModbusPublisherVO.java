/*
 * Holds the settings every Modbus publisher transport shares, as plain fields, and leaves
 * createPublisherRT to the concrete subclass; ModbusIpPublisherVO adds the TCP details. By default
 * the slave id is 1, strict addressing is off, and I/O logging is off with logSize 1 and logCount
 * 5.
 */
package com.tallaren.modbus.publisher.vo;

import com.serotonin.m2m2.vo.publish.PublisherVO;

/**
 * A publisher that serves its points as a Modbus slave: the slave id it answers to, whether an unmapped address
 * is answered with an exception, and the I/O log settings.
 */
abstract public class ModbusPublisherVO extends PublisherVO<ModbusPublishedPointVO> {
    private static final long serialVersionUID = 1L;

    /**
     * Slave id 1 by default; the setter accepts any int.
     */
    private int slaveId = 1;
    private boolean strictAddressing;
    /**
     * Kept as a raw int with no range check in this class.
     */
    private int publishType;
    private boolean logIO;
    private float logSize = 1;
    private int logCount = 5;

    public int getSlaveId() {
        return slaveId;
    }

    public void setSlaveId(int slaveId) {
        this.slaveId = slaveId;
    }

    public boolean isStrictAddressing() {
        return strictAddressing;
    }

    public void setStrictAddressing(boolean strictAddressing) {
        this.strictAddressing = strictAddressing;
    }

    public int getPublishType() {
        return publishType;
    }

    public void setPublishType(int publishType) {
        this.publishType = publishType;
    }

    public boolean isLogIO() {
        return logIO;
    }

    public void setLogIO(boolean logIO) {
        this.logIO = logIO;
    }

    /**
     * @return the I/O log's file size in MB
     */
    public float getLogSize() {
        return logSize;
    }

    public void setLogSize(float logSize) {
        this.logSize = logSize;
    }

    public int getLogCount() {
        return logCount;
    }

    public void setLogCount(int logCount) {
        this.logCount = logCount;
    }
}
