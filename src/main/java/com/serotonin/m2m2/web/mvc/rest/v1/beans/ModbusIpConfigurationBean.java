/*
 * Holds a Modbus IP connection's settings as a REST body and checks them. validate records every
 * problem it finds and then throws once, so the client sees all invalid fields together.
 */
package com.serotonin.m2m2.web.mvc.rest.v1.beans;

import com.serotonin.m2m2.modbus.vo.ModbusIpDataSourceVO;
import com.tallaren.mango.rest.v2.exception.ValidationFailedRestException;
import com.tallaren.mango.rest.v2.model.RestValidationResult;

import org.apache.commons.lang3.StringUtils;

/**
 * Where and how a Modbus IP master connects. The transport is a ModbusIpDataSourceVO.TransportType name.
 */
public class ModbusIpConfigurationBean {
    private String host;
    /**
     * 502 is the standard Modbus TCP port.
     */
    private int port = 502;
    private boolean encapsulated;
    /**
     * Must match an enum constant name exactly; "tcp" in lower case fails validation.
     */
    private String transport = "TCP";
    private int timeout = 500;
    private int retries = 2;

    /**
     * @throws ValidationFailedRestException (422) for a blank host, a port outside 1..65535 or an unknown transport
     */
    public void validate() throws ValidationFailedRestException {
        RestValidationResult result = new RestValidationResult();
        // Null, empty and whitespace-only hosts all fail.
        if (StringUtils.isBlank(host))
            result.addRequiredError("host");
        if (port < 1 || port > 65535)
            result.addInvalidValueError("port");
        try {
            // valueOf throws IllegalArgumentException for an unknown name and NullPointerException
            // for null; both become the same invalid-value error.
            ModbusIpDataSourceVO.TransportType.valueOf(transport);
        } catch (IllegalArgumentException | NullPointerException e) {
            result.addInvalidValueError("transport");
        }
        // Throws only when an error was recorded; timeout and retries are never checked.
        result.ensureValid();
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
