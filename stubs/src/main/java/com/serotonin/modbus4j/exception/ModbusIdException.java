/* Stand-in for modbus4j's ModbusIdException: an unchecked error for an invalid range, data type or id. */
package com.serotonin.modbus4j.exception;

public class ModbusIdException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ModbusIdException(String message) {
        super(message);
    }
}
