/* Stand-in for modbus4j's BaseLocator: where one value lives on a slave (slave id, table, offset) and how it is
   converted to and from register words. The conversions are done here; ModbusMaster.getValue/setValue move the
   words through j2mod. */
package com.serotonin.modbus4j.locator;

import com.serotonin.modbus4j.base.ModbusUtils;
import com.serotonin.modbus4j.code.DataType;
import com.serotonin.modbus4j.code.RegisterRange;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public abstract class BaseLocator<T> {
    protected final int slaveId;
    protected final int range;
    protected final int offset;

    protected BaseLocator(int slaveId, int range, int offset) {
        ModbusUtils.validateRegisterRange(range);
        this.slaveId = slaveId;
        this.range = range;
        this.offset = offset;
    }

    /** Strings are read and written as ISO-8859-1 (one byte per character). */
    public static BaseLocator<?> createLocator(int slaveId, int range, int offset, int dataType, int bit,
            int registerCount) {
        return createLocator(slaveId, range, offset, dataType, bit, registerCount, StandardCharsets.ISO_8859_1);
    }

    /**
     * Coil and input status tables always give a BinaryLocator. In the register tables BINARY gives a bit of a
     * register, CHAR and VARCHAR a StringLocator of registerCount registers, any other type a NumericLocator.
     */
    public static BaseLocator<?> createLocator(int slaveId, int range, int offset, int dataType, int bit,
            int registerCount, Charset charset) {
        if (range == RegisterRange.COIL_STATUS || range == RegisterRange.INPUT_STATUS)
            return new BinaryLocator(slaveId, range, offset);
        if (dataType == DataType.BINARY)
            return new BinaryLocator(slaveId, range, offset, bit);
        if (dataType == DataType.CHAR || dataType == DataType.VARCHAR)
            return new StringLocator(slaveId, range, offset, dataType, registerCount, charset);
        return new NumericLocator(slaveId, range, offset, dataType);
    }

    /** A holding register value; a string type made here has no fixed length (it takes the whole string). */
    public static BaseLocator<?> holdingRegister(int slaveId, int offset, int dataType) {
        return createLocator(slaveId, RegisterRange.HOLDING_REGISTER, offset, dataType, 0, 0);
    }

    public static BinaryLocator holdingRegisterBit(int slaveId, int offset, int bit) {
        return new BinaryLocator(slaveId, RegisterRange.HOLDING_REGISTER, offset, bit);
    }

    public int getSlaveId() {
        return slaveId;
    }

    public int getRange() {
        return range;
    }

    public int getOffset() {
        return offset;
    }

    public abstract int getDataType();

    public abstract int getRegisterCount();

    /** The value held in the register bytes (big-endian, two per register) starting at data[offset]. */
    public abstract T bytesToValueRealOffset(byte[] data, int offset);

    /** The register words that hold value. */
    public abstract short[] valueToShorts(T value);
}
