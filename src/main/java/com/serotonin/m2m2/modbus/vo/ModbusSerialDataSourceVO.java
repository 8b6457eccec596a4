/*
 * Holds the settings of a Modbus data source on a serial port and builds a ModbusDataSourceRT from
 * them, the same runtime class the IP VO feeds. The DataSourceVO base calls the Impl hooks to list
 * the ten settings for audit messages and to report which changed against an earlier copy. Java
 * serialization writes a version number and then each field in a fixed order, and readObject
 * mirrors that order.
 */
package com.serotonin.m2m2.modbus.vo;

import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.modbus.rt.ModbusDataSourceRT;
import com.serotonin.m2m2.rt.dataSource.DataSourceRT;
import com.serotonin.m2m2.vo.dataSource.DataSourceVO;
import com.serotonin.m2m2.vo.dataSource.DeviceVO;
import com.tallaren.mango.io.serial.SerialPortProxy;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

/**
 * A Modbus data source on a serial port: the port's settings, the framing (RTU or ASCII) and the master's
 * timeout and retries.
 */
public class ModbusSerialDataSourceVO extends DataSourceVO<ModbusSerialDataSourceVO> {
    private static final long serialVersionUID = -1;
    /**
     * Written first in every stream; readObject fills fields only when it reads 1 back.
     */
    private static final int version = 1;

    /**
     * The serial framing used on the line; stored and serialized by constant name.
     */
    public enum EncodingType {
        RTU, ASCII
    }

    /**
     * The port identifier as given; it is not checked here, only shown in the description and
     * audit lists.
     */
    private String commPortId;
    private int baudRate = 9600;
    /**
     * Both flow control settings are plain ints with no range checking in this class, and start at
     * 0.
     */
    private int flowControlIn;
    private int flowControlOut;
    private int dataBits = 8;
    private int stopBits = 1;
    /**
     * Starts at NONE here, while ModbusSerialPortConfiguration's parityValue starts null.
     */
    private SerialPortProxy.Parity parity = SerialPortProxy.Parity.NONE;
    private EncodingType encoding = EncodingType.RTU;
    private int timeout = 500;
    private int retries = 2;

    @Override
    public String getDataSourceType() {
        // Fixed type name for this kind of data source; the IP VO uses MODBUS_IP.
        return "MODBUS_SERIAL";
    }

    @Override
    public TranslatableMessage getConfigurationDescription() {
        // The message gets the port id and then the baud rate as its arguments.
        return new TranslatableMessage("dsEdit.modbus.serial.dsconn", commPortId, baudRate);
    }

    /**
     * A Modbus data source has no devices of its own.
     */
    @Override
    protected DeviceVO createDeviceImpl() {
        return null;
    }

    @Override
    public DataSourceRT createDataSourceRT() {
        // Builds a new runtime around this VO on each call.
        return new ModbusDataSourceRT(this);
    }

    @Override
    protected void addPropertiesImpl(List<TranslatableMessage> list) {
        // One message per field, in the same order as addPropertyChangesImpl and the serialized
        // stream.
        list.add(new TranslatableMessage("common.property", "commPortId", commPortId));
        list.add(new TranslatableMessage("common.property", "baudRate", baudRate));
        list.add(new TranslatableMessage("common.property", "flowControlIn", flowControlIn));
        list.add(new TranslatableMessage("common.property", "flowControlOut", flowControlOut));
        list.add(new TranslatableMessage("common.property", "dataBits", dataBits));
        list.add(new TranslatableMessage("common.property", "stopBits", stopBits));
        list.add(new TranslatableMessage("common.property", "parity", parity));
        list.add(new TranslatableMessage("common.property", "encoding", encoding));
        list.add(new TranslatableMessage("common.property", "timeout", timeout));
        list.add(new TranslatableMessage("common.property", "retries", retries));
    }

    @Override
    protected void addPropertyChangesImpl(List<TranslatableMessage> list, ModbusSerialDataSourceVO from) {
        // Argument order is property name, the earlier copy's value, then this object's value.
        changed(list, "commPortId", from.commPortId, commPortId);
        changed(list, "baudRate", from.baudRate, baudRate);
        changed(list, "flowControlIn", from.flowControlIn, flowControlIn);
        changed(list, "flowControlOut", from.flowControlOut, flowControlOut);
        changed(list, "dataBits", from.dataBits, dataBits);
        changed(list, "stopBits", from.stopBits, stopBits);
        changed(list, "parity", from.parity, parity);
        changed(list, "encoding", from.encoding, encoding);
        changed(list, "timeout", from.timeout, timeout);
        changed(list, "retries", from.retries, retries);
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

    public SerialPortProxy.Parity getParity() {
        return parity;
    }

    public void setParity(SerialPortProxy.Parity parity) {
        this.parity = parity;
    }

    public EncodingType getEncoding() {
        return encoding;
    }

    public void setEncoding(EncodingType encoding) {
        this.encoding = encoding;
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

    //
    // Serialization
    //
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeInt(version);
        // The port id and the two settings after stopBits go through writeObject, which also
        // accepts null; the numbers are written as fixed-size ints.
        out.writeObject(commPortId);
        out.writeInt(baudRate);
        out.writeInt(flowControlIn);
        out.writeInt(flowControlOut);
        out.writeInt(dataBits);
        out.writeInt(stopBits);
        out.writeObject(parity);
        // EncodingType is an enum, serialized by constant name, so renaming one of its constants
        // makes older streams fail to read.
        out.writeObject(encoding);
        out.writeInt(timeout);
        out.writeInt(retries);
    }

    /**
     * Reads must follow writeObject's order and types exactly, since the fields carry no names in
     * the stream.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        int ver = in.readInt();
        // Any other version reads nothing; field initializers do not run on deserialization, so
        // parity and encoding stay null and the ints 0 rather than their declared defaults.
        if (ver == 1) {
            commPortId = (String) in.readObject();
            baudRate = in.readInt();
            flowControlIn = in.readInt();
            flowControlOut = in.readInt();
            dataBits = in.readInt();
            stopBits = in.readInt();
            parity = (SerialPortProxy.Parity) in.readObject();
            encoding = (EncodingType) in.readObject();
            timeout = in.readInt();
            retries = in.readInt();
        }
    }
}
