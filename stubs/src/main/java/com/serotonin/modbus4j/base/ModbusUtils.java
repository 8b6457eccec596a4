/* Stand-in for modbus4j's ModbusUtils: register packing and range checking. */
package com.serotonin.modbus4j.base;

import com.serotonin.modbus4j.code.RegisterRange;
import com.serotonin.modbus4j.exception.ModbusIdException;

public class ModbusUtils {
    /** One register from its high and low byte. */
    public static short toShort(byte high, byte low) {
        return (short) (((high & 0xff) << 8) | (low & 0xff));
    }

    /** Throws unless range is one of the four RegisterRange tables. */
    public static void validateRegisterRange(int range) {
        if (range < RegisterRange.COIL_STATUS || range > RegisterRange.INPUT_REGISTER)
            throw new ModbusIdException("Invalid register range: " + range);
    }
}
