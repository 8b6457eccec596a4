/* Stand-in for modbus4j's WriteRegistersRequest: writes consecutive holding registers (function code 16) through
   j2mod. */
package com.serotonin.modbus4j.msg;

import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.facade.AbstractModbusMaster;
import com.ghgande.j2mod.modbus.procimg.Register;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;

public class WriteRegistersRequest extends ModbusRequest {
    private final short[] values;

    public WriteRegistersRequest(int slaveId, int offset, short[] values) {
        super(slaveId, offset);
        this.values = values;
    }

    @Override
    public ModbusResponse execute(AbstractModbusMaster master) throws ModbusException {
        Register[] regs = new Register[values.length];
        for (int i = 0; i < values.length; i++)
            regs[i] = new SimpleRegister(values[i] & 0xffff);
        master.writeMultipleRegisters(slaveId, offset, regs);
        // Gives a plain ModbusResponse, where modbus4j gives a WriteRegistersResponse.
        return new ModbusResponse();
    }
}
