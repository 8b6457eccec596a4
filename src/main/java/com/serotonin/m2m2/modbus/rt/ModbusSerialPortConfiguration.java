/*
 * Holds one request for a serial port as a plain bean: the port and framing settings that
 * ModbusSerialDataSourceVO also keeps, plus who asks and which permissions may share the port.
 * Values enter through the full constructor or the setters and leave through the getters, with no
 * checking or conversion either way. The no-arg constructor leaves only the field defaults, so
 * ownerName, commPortId, parityValue and accessPermissions start null and both flow controls start
 * at 0.
 */
package com.serotonin.m2m2.modbus.rt;

import com.serotonin.m2m2.modbus.vo.ModbusSerialDataSourceVO;
import com.tallaren.mango.io.serial.SerialPortProxy;

/**
 * The settings of a Modbus master on a serial port, and who asks for it: the owner's name and the permissions
 * that may share the port while the owner holds it.
 */
public class ModbusSerialPortConfiguration {
    /**
     * Fields are protected, so a subclass can read or change them directly without going through
     * the setters.
     */
    protected String ownerName;
    protected String commPortId;
    protected int baudRate = 9600;
    protected int flowControlIn;
    protected int flowControlOut;
    protected int dataBits = 8;
    protected int stopBits = 1;
    /**
     * Starts null on the no-arg path, whereas ModbusSerialDataSourceVO starts its parity at
     * Parity.NONE.
     */
    protected SerialPortProxy.Parity parityValue;
    protected int timeout = 500;
    protected int retries = 2;
    protected ModbusSerialDataSourceVO.EncodingType encoding = ModbusSerialDataSourceVO.EncodingType.RTU;
    /**
     * Kept as one string exactly as given; nothing here parses or checks it.
     */
    protected String accessPermissions;

    public ModbusSerialPortConfiguration() {
    }

    /**
     * Eight parameters are ints, so swapped arguments still compile; note the order parity,
     * timeout, retries, encoding, which differs from ModbusSerialDataSourceVO's field order of
     * parity, encoding, timeout, retries.
     */
    public ModbusSerialPortConfiguration(String ownerName, String commPortId, int baudRate, int flowControlIn,
            int flowControlOut, int dataBits, int stopBits, SerialPortProxy.Parity parity, int timeout, int retries,
            ModbusSerialDataSourceVO.EncodingType encoding, String accessPermissions) {
        this.ownerName = ownerName;
        this.commPortId = commPortId;
        this.baudRate = baudRate;
        this.flowControlIn = flowControlIn;
        this.flowControlOut = flowControlOut;
        this.dataBits = dataBits;
        this.stopBits = stopBits;
        // The parameter is named parity but lands in parityValue, the name the accessors use.
        this.parityValue = parity;
        this.timeout = timeout;
        this.retries = retries;
        this.encoding = encoding;
        this.accessPermissions = accessPermissions;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public String getCommPortId() {
        return commPortId;
    }

    public void setCommPortId(String commPortId) {
        this.commPortId = commPortId;
    }

    public int getBaudRate() {
        return baudRate;
    }

    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
    }

    public int getFlowControlIn() {
        return flowControlIn;
    }

    public void setFlowControlIn(int flowControlIn) {
        this.flowControlIn = flowControlIn;
    }

    public int getFlowControlOut() {
        return flowControlOut;
    }

    public void setFlowControlOut(int flowControlOut) {
        this.flowControlOut = flowControlOut;
    }

    public int getDataBits() {
        return dataBits;
    }

    public void setDataBits(int dataBits) {
        this.dataBits = dataBits;
    }

    public int getStopBits() {
        return stopBits;
    }

    public void setStopBits(int stopBits) {
        this.stopBits = stopBits;
    }

    public SerialPortProxy.Parity getParityValue() {
        return parityValue;
    }

    public void setParityValue(SerialPortProxy.Parity parityValue) {
        this.parityValue = parityValue;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getRetries() {
        return retries;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }

    public ModbusSerialDataSourceVO.EncodingType getEncoding() {
        return encoding;
    }

    public void setEncoding(ModbusSerialDataSourceVO.EncodingType encoding) {
        this.encoding = encoding;
    }

    public String getAccessPermissions() {
        return accessPermissions;
    }

    public void setAccessPermissions(String accessPermissions) {
        this.accessPermissions = accessPermissions;
    }
}
