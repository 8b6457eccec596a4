/* Stand-in for modbus4j's ErrorResponseException: the slave answered a locator read or write with a Modbus exception. */
package com.serotonin.modbus4j.exception;

import com.serotonin.modbus4j.msg.ModbusRequest;
import com.serotonin.modbus4j.msg.ModbusResponse;

public class ErrorResponseException extends Exception {
    private static final long serialVersionUID = 1L;

    private final ModbusRequest originalRequest;
    private final ModbusResponse errorResponse;

    public ErrorResponseException(ModbusRequest originalRequest, ModbusResponse errorResponse) {
        super(errorResponse.getExceptionMessage());
        this.originalRequest = originalRequest;
        this.errorResponse = errorResponse;
    }

    public ModbusRequest getOriginalRequest() {
        return originalRequest;
    }

    public ModbusResponse getErrorResponse() {
        return errorResponse;
    }
}
