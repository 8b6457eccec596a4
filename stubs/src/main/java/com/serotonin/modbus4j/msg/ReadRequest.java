/* Stand-in for modbus4j's read requests: reads length addresses of one of the four tables (function codes 1 to 4)
   through j2mod. */
package com.serotonin.modbus4j.msg;

import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.facade.AbstractModbusMaster;
import com.ghgande.j2mod.modbus.procimg.InputRegister;
import com.ghgande.j2mod.modbus.util.BitVector;
import com.serotonin.modbus4j.base.ModbusUtils;
import com.serotonin.modbus4j.code.RegisterRange;

public class ReadRequest extends ModbusRequest {
    private final int range;
    private final int length;

    public ReadRequest(int slaveId, int range, int offset, int length) {
        super(slaveId, offset);
        ModbusUtils.validateRegisterRange(range);
        this.range = range;
        this.length = length;
    }

    public int getRange() {
        return range;
    }

    public int getLength() {
        return length;
    }

    @Override
    public ModbusResponse execute(AbstractModbusMaster master) throws ModbusException {
        switch (range) {
        case RegisterRange.COIL_STATUS:
            return bits(master.readCoils(slaveId, offset, length));
        case RegisterRange.INPUT_STATUS:
            return bits(master.readInputDiscretes(slaveId, offset, length));
        case RegisterRange.HOLDING_REGISTER:
            return registers(master.readMultipleRegisters(slaveId, offset, length));
        default:
            return registers(master.readInputRegisters(slaveId, offset, length));
        }
    }

    @Override
    public ModbusResponse createExceptionResponse(int exceptionCode) {
        return new ReadResponse(exceptionCode);
    }

    private ReadResponse bits(BitVector bv) {
        // Gives exactly length bits, where modbus4j's getBooleanData gives eight per returned
        // byte, padded to a multiple of eight.
        boolean[] data = new boolean[length];
        for (int i = 0; i < length && i < bv.size(); i++)
            data[i] = bv.getBit(i);
        return new ReadResponse(data);
    }

    private ReadResponse registers(InputRegister[] regs) {
        short[] data = new short[regs.length];
        for (int i = 0; i < regs.length; i++)
            data[i] = regs[i].toShort();
        return new ReadResponse(data);
    }
}
