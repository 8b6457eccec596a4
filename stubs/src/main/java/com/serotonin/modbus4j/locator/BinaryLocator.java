/* Stand-in for modbus4j's BinaryLocator: a coil or input status, or one bit (0 = least significant) of a register. */
package com.serotonin.modbus4j.locator;

import com.serotonin.modbus4j.base.ModbusUtils;
import com.serotonin.modbus4j.code.DataType;

public class BinaryLocator extends BaseLocator<Boolean> {
    private final int bit;

    /** A coil or input status. */
    public BinaryLocator(int slaveId, int range, int offset) {
        super(slaveId, range, offset);
        this.bit = -1;
    }

    /** A bit of a holding or input register. */
    public BinaryLocator(int slaveId, int range, int offset, int bit) {
        super(slaveId, range, offset);
        this.bit = bit;
    }

    /** The register bit, or -1 for a coil or input status. */
    public int getBit() {
        return bit;
    }

    @Override
    public int getDataType() {
        return DataType.BINARY;
    }

    @Override
    public int getRegisterCount() {
        return 1;
    }

    @Override
    public Boolean bytesToValueRealOffset(byte[] data, int offset) {
        // Offset counts bytes and a coil takes a whole byte, unlike modbus4j, which counts
        // registers and packs coils eight per byte.
        if (bit < 0)
            return data[offset] != 0;
        return ((ModbusUtils.toShort(data[offset], data[offset + 1]) >> bit) & 1) == 1;
    }

    /** One register with only this locator's bit set for true (bit 0 for a coil or input status). */
    @Override
    public short[] valueToShorts(Boolean value) {
        return new short[] { value ? (short) (1 << Math.max(bit, 0)) : 0 };
    }
}
