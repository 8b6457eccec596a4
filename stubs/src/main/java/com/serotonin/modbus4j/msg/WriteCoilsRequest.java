/* Stand-in for modbus4j's WriteCoilsRequest: writes consecutive coils (function code 15) through j2mod. */
package com.serotonin.modbus4j.msg;

import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.facade.AbstractModbusMaster;
import com.ghgande.j2mod.modbus.util.BitVector;

public class WriteCoilsRequest extends ModbusRequest {
    private final boolean[] values;

    public WriteCoilsRequest(int slaveId, int offset, boolean[] values) {
        super(slaveId, offset);
        this.values = values;
    }

    @Override
    public ModbusResponse execute(AbstractModbusMaster master) throws ModbusException {
        BitVector bv = new BitVector(values.length);
        for (int i = 0; i < values.length; i++)
            bv.setBit(i, values[i]);
        master.writeMultipleCoils(slaveId, offset, bv);
        // Gives a plain ModbusResponse, where modbus4j gives a WriteCoilsResponse.
        return new ModbusResponse();
    }
}
