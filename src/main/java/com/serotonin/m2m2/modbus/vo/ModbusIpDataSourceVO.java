/*
 * Holds the settings of a Modbus data source that reaches its slave over a network, and builds a
 * ModbusDataSourceRT from them when asked. The DataSourceVO base calls the Impl hooks to list
 * these properties for audit messages and to report which of them changed against an earlier copy.
 * Java serialization writes a version number and then the six fields in a fixed order, which
 * readObject reads back in the same order.
 */
package com.serotonin.m2m2.modbus.vo;

import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.modbus.rt.ModbusDataSourceRT;
import com.serotonin.m2m2.rt.dataSource.DataSourceRT;
import com.serotonin.m2m2.vo.dataSource.DataSourceVO;
import com.serotonin.m2m2.vo.dataSource.DeviceVO;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

/**
 * A Modbus data source over IP: the slave's host and port, the transport and the master's timeout and retries.
 */
public class ModbusIpDataSourceVO extends DataSourceVO<ModbusIpDataSourceVO> {
    private static final long serialVersionUID = -1;
    /**
     * Written first in every stream; readObject fills fields only when it reads this back as 1.
     */
    private static final int version = 1;

    /**
     * TCP opens a connection per request, TCP_KEEP_ALIVE keeps one open, UDP sends datagrams.
     */
    public enum TransportType {
        TCP, TCP_KEEP_ALIVE, UDP
    }

    private TransportType transportType = TransportType.TCP;
    private String host;
    /**
     * 502 is the registered Modbus TCP port.
     */
    private int port = 502;
    private boolean encapsulated;
    private int timeout = 500;
    private int retries = 2;

    @Override
    public String getDataSourceType() {
        // Fixed type name for this kind of data source; the serial VO uses MODBUS_SERIAL.
        return "MODBUS_IP";
    }

    @Override
    public TranslatableMessage getConfigurationDescription() {
        // The message gets host and then port as its two arguments.
        return new TranslatableMessage("dsEdit.modbus.ip.dsconn", host, port);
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
        list.add(new TranslatableMessage("common.property", "transportType", transportType));
        list.add(new TranslatableMessage("common.property", "host", host));
        list.add(new TranslatableMessage("common.property", "port", port));
        list.add(new TranslatableMessage("common.property", "encapsulated", encapsulated));
        list.add(new TranslatableMessage("common.property", "timeout", timeout));
        list.add(new TranslatableMessage("common.property", "retries", retries));
    }

    @Override
    protected void addPropertyChangesImpl(List<TranslatableMessage> list, ModbusIpDataSourceVO from) {
        // Argument order is property name, the earlier copy's value, then this object's current
        // value.
        changed(list, "transportType", from.transportType, transportType);
        changed(list, "host", from.host, host);
        changed(list, "port", from.port, port);
        changed(list, "encapsulated", from.encapsulated, encapsulated);
        changed(list, "timeout", from.timeout, timeout);
        changed(list, "retries", from.retries, retries);
    }

    public TransportType getTransportType() {
        return transportType;
    }

    public void setTransportType(TransportType transportType) {
        this.transportType = transportType;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public boolean isEncapsulated() {
        return encapsulated;
    }

    public void setEncapsulated(boolean encapsulated) {
        this.encapsulated = encapsulated;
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
        // Enums are serialized by constant name, so renaming a TransportType constant makes older
        // streams fail to read.
        out.writeObject(transportType);
        out.writeObject(host);
        out.writeInt(port);
        out.writeBoolean(encapsulated);
        out.writeInt(timeout);
        out.writeInt(retries);
    }

    /**
     * Reads must follow writeObject's order exactly, since the fields are written without names.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        int ver = in.readInt();
        // Any other version number skips all reads; field initializers do not run on
        // deserialization, so transportType and host stay null and the ints 0, not TCP, 502, 500
        // and 2.
        if (ver == 1) {
            transportType = (TransportType) in.readObject();
            host = (String) in.readObject();
            port = in.readInt();
            encapsulated = in.readBoolean();
            timeout = in.readInt();
            retries = in.readInt();
        }
    }
}
