/* Stand-in for modbus4j's ModbusRequest: one Modbus request to a slave id. Each kind hands itself on to the
   matching call of a connected j2mod master. */
package com.serotonin.modbus4j.msg;

import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.facade.AbstractModbusMaster;

public abstract class ModbusRequest {
    protected final int slaveId;
    protected final int offset;

    protected ModbusRequest(int slaveId, int offset) {
        this.slaveId = slaveId;
        this.offset = offset;
    }

    public int getSlaveId() {
        return slaveId;
    }

    public int getOffset() {
        return offset;
    }

    /** Sends the request through j2mod; an exception answer from the slave arrives as ModbusSlaveException. */
    public abstract ModbusResponse execute(AbstractModbusMaster master) throws ModbusException;

    /** The answer to return when the slave replied with the given Modbus exception code. */
    public ModbusResponse createExceptionResponse(int exceptionCode) {
        return new ModbusResponse(exceptionCode);
    }
}
