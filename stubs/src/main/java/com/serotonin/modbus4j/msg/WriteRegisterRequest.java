/* Stand-in for modbus4j's WriteRegisterRequest: writes one holding register (function code 6) through j2mod. */
package com.serotonin.modbus4j.msg;

import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.facade.AbstractModbusMaster;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;

public class WriteRegisterRequest extends ModbusRequest {
    private final int value;

    /** Only the low 16 bits of value are sent. */
    public WriteRegisterRequest(int slaveId, int offset, int value) {
        super(slaveId, offset);
        this.value = value & 0xffff;
    }

    @Override
    public ModbusResponse execute(AbstractModbusMaster master) throws ModbusException {
        master.writeSingleRegister(slaveId, offset, new SimpleRegister(value));
        return new ModbusResponse();
    }
}
