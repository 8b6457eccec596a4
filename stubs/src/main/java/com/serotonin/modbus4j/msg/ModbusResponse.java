/* Stand-in for modbus4j's ModbusResponse: a slave's answer, either normal or a Modbus exception code. */
package com.serotonin.modbus4j.msg;

import com.ghgande.j2mod.modbus.ModbusSlaveException;

public class ModbusResponse {
    private final int exceptionCode;

    public ModbusResponse() {
        this(0);
    }

    public ModbusResponse(int exceptionCode) {
        this.exceptionCode = exceptionCode;
    }

    public boolean isException() {
        return exceptionCode != 0;
    }

    public int getExceptionCode() {
        return exceptionCode;
    }

    /** j2mod's text for the exception code, e.g. "Illegal Data Address"; null for a normal answer. */
    public String getExceptionMessage() {
        return isException() ? ModbusSlaveException.getMessage(exceptionCode) : null;
    }
}
