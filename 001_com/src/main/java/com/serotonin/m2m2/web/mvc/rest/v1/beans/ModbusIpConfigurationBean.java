package com.serotonin.m2m2.web.mvc.rest.v1.beans;

/**
 * Where and how a Modbus IP master connects. The transport is a ModbusIpDataSourceVO.TransportType name.
 */
public class ModbusIpConfigurationBean {
    private String host;
    private int port = 502;
    private boolean encapsulated;
    private String transport = "TCP";
    private int timeout = 500;
    private int retries = 2;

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

    public String getTransport() {
        return transport;
    }

    public void setTransport(String transport) {
        this.transport = transport;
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
}
