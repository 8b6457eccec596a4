/* Stand-in for modbus4j's ModbusTransportException: a request got no usable answer (timeout, closed connection,
   I/O error); j2mod's ModbusException is kept as the cause. */
package com.serotonin.modbus4j.exception;

public class ModbusTransportException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int slaveId;

    public ModbusTransportException(String message, int slaveId) {
        super(message);
        this.slaveId = slaveId;
    }

    public ModbusTransportException(Throwable cause, int slaveId) {
        super(cause.getMessage(), cause);
        this.slaveId = slaveId;
    }

    public int getSlaveId() {
        return slaveId;
    }
}
