/* Stand-in for modbus4j's ModbusInitException: a master could not connect or a slave could not open its port. */
package com.serotonin.modbus4j.exception;

public class ModbusInitException extends Exception {
    private static final long serialVersionUID = 1L;

    public ModbusInitException(String message) {
        super(message);
    }

    public ModbusInitException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
