/* Stand-in for modbus4j's NumericLocator: a number in one, two or four registers, encoded as its DataType says:
   unsigned/signed integers, IEEE floats, BCD (four digits per register) and mod-10k (high register * 10000 + low
   register); SWAPPED types put the registers low word first. Integers are rounded half-up from fractional input. */
package com.serotonin.modbus4j.locator;

import com.serotonin.modbus4j.code.DataType;
import com.serotonin.modbus4j.exception.ModbusIdException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

public class NumericLocator extends BaseLocator<Number> {
    private final int dataType;

    public NumericLocator(int slaveId, int range, int offset, int dataType) {
        super(slaveId, range, offset);
        if (dataType == DataType.BINARY || DataType.getRegisterCount(dataType) == 0)
            throw new ModbusIdException("Not a numeric data type: " + dataType);
        this.dataType = dataType;
    }

    @Override
    public int getDataType() {
        return dataType;
    }

    @Override
    public int getRegisterCount() {
        return DataType.getRegisterCount(dataType);
    }

    @Override
    public Number bytesToValueRealOffset(byte[] data, int offset) {
        int words = getRegisterCount();
        boolean swapped = isSwapped();
        long raw = 0;
        for (int i = 0; i < words; i++) {
            int p = offset + (swapped ? words - 1 - i : i) * 2;
            raw = (raw << 16) | ((data[p] & 0xff) << 8) | (data[p + 1] & 0xff);
        }
        switch (dataType) {
        case DataType.TWO_BYTE_INT_UNSIGNED:
            return (int) raw;
        case DataType.TWO_BYTE_INT_SIGNED:
            return (int) (short) raw;
        case DataType.FOUR_BYTE_INT_UNSIGNED:
        case DataType.FOUR_BYTE_INT_UNSIGNED_SWAPPED:
            return raw;
        case DataType.FOUR_BYTE_INT_SIGNED:
        case DataType.FOUR_BYTE_INT_SIGNED_SWAPPED:
            return (int) raw;
        case DataType.FOUR_BYTE_FLOAT:
        case DataType.FOUR_BYTE_FLOAT_SWAPPED:
            return Float.intBitsToFloat((int) raw);
        // Gives a Long when the raw value fits in a signed long and a BigInteger only above that,
        // where modbus4j gives a BigInteger for this type every time.
        case DataType.EIGHT_BYTE_INT_UNSIGNED:
        case DataType.EIGHT_BYTE_INT_UNSIGNED_SWAPPED:
            if (raw >= 0)
                return raw;
            return new BigInteger(Long.toUnsignedString(raw));
        case DataType.EIGHT_BYTE_INT_SIGNED:
        case DataType.EIGHT_BYTE_INT_SIGNED_SWAPPED:
            return raw;
        case DataType.EIGHT_BYTE_FLOAT:
        case DataType.EIGHT_BYTE_FLOAT_SWAPPED:
            return Double.longBitsToDouble(raw);
        case DataType.TWO_BYTE_BCD:
        case DataType.FOUR_BYTE_BCD:
            int value = 0;
            for (int shift = words * 16 - 4; shift >= 0; shift -= 4)
                value = value * 10 + (int) ((raw >> shift) & 0xf);
            return value;
        default: // FOUR_BYTE_MOD_10K, FOUR_BYTE_MOD_10K_SWAPPED
            return (int) ((raw >>> 16) * 10000 + (raw & 0xffff));
        }
    }

    @Override
    public short[] valueToShorts(Number value) {
        long raw;
        switch (dataType) {
        case DataType.FOUR_BYTE_FLOAT:
        case DataType.FOUR_BYTE_FLOAT_SWAPPED:
            raw = Float.floatToIntBits(value.floatValue()) & 0xffffffffL;
            break;
        case DataType.EIGHT_BYTE_FLOAT:
        case DataType.EIGHT_BYTE_FLOAT_SWAPPED:
            raw = Double.doubleToLongBits(value.doubleValue());
            break;
        case DataType.TWO_BYTE_BCD:
        case DataType.FOUR_BYTE_BCD:
            long digits = Math.abs(toLong(value));
            raw = 0;
            for (int shift = 0; shift < getRegisterCount() * 16; shift += 4) {
                raw |= (digits % 10) << shift;
                digits /= 10;
            }
            break;
        case DataType.FOUR_BYTE_MOD_10K:
        case DataType.FOUR_BYTE_MOD_10K_SWAPPED:
            long l = toLong(value);
            raw = ((l / 10000) << 16) | (l % 10000);
            break;
        default:
            raw = toLong(value);
        }
        int words = getRegisterCount();
        boolean swapped = isSwapped();
        short[] shorts = new short[words];
        for (int i = 0; i < words; i++)
            shorts[swapped ? words - 1 - i : i] = (short) (raw >>> (16 * (words - 1 - i)));
        return shorts;
    }

    private boolean isSwapped() {
        switch (dataType) {
        case DataType.FOUR_BYTE_INT_UNSIGNED_SWAPPED:
        case DataType.FOUR_BYTE_INT_SIGNED_SWAPPED:
        case DataType.FOUR_BYTE_FLOAT_SWAPPED:
        case DataType.EIGHT_BYTE_INT_UNSIGNED_SWAPPED:
        case DataType.EIGHT_BYTE_INT_SIGNED_SWAPPED:
        case DataType.EIGHT_BYTE_FLOAT_SWAPPED:
        case DataType.FOUR_BYTE_MOD_10K_SWAPPED:
            return true;
        default:
            return false;
        }
    }

    /** Whole numbers as they are; fractions rounded half-up (away from zero on ties). */
    private static long toLong(Number value) {
        if (value instanceof Double || value instanceof Float)
            return BigDecimal.valueOf(value.doubleValue()).setScale(0, RoundingMode.HALF_UP).longValue();
        if (value instanceof BigDecimal)
            return ((BigDecimal) value).setScale(0, RoundingMode.HALF_UP).longValue();
        return value.longValue();
    }
}
