/* Stand-in for modbus4j's WriteCoilRequest: writes one coil (function code 5) through j2mod. */
package com.serotonin.modbus4j.msg;

import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.facade.AbstractModbusMaster;

public class WriteCoilRequest extends ModbusRequest {
    private final boolean value;

    public WriteCoilRequest(int slaveId, int offset, boolean value) {
        super(slaveId, offset);
        this.value = value;
    }

    @Override
    public ModbusResponse execute(AbstractModbusMaster master) throws ModbusException {
        master.writeCoil(slaveId, offset, value);
        // Gives a plain ModbusResponse, where modbus4j gives a WriteCoilResponse.
        return new ModbusResponse();
    }
}
