/*
 * Adds the TCP port and the framing choice to the shared Modbus publisher settings, and creates
 * the ModbusIpPublisherRT that runs this publisher, passing itself so the runtime can read these
 * settings.
 */
package com.tallaren.modbus.publisher.vo;

import com.serotonin.m2m2.rt.publish.PublisherRT;
import com.tallaren.modbus.publisher.rt.ModbusIpPublisherRT;

/**
 * A Modbus TCP slave on a port of this host; publishers with other slave ids can share the port.
 */
public class ModbusIpPublisherVO extends ModbusPublisherVO {
    private static final long serialVersionUID = 1L;

    /**
     * 502 is the standard Modbus TCP port; the setter accepts any int.
     */
    private int port = 502;
    private boolean encapsulated;

    @Override
    public PublisherRT<ModbusPublishedPointVO> createPublisherRT() {
        return new ModbusIpPublisherRT(this);
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /**
     * @return true for RTU frames over TCP, false for Modbus TCP
     */
    public boolean isEncapsulated() {
        return encapsulated;
    }

    public void setEncapsulated(boolean encapsulated) {
        this.encapsulated = encapsulated;
    }
}
