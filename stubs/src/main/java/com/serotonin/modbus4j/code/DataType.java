/* Stand-in for modbus4j's DataType: the ids of the value encodings a locator converts (BINARY is 1, CHAR 18 and
   VARCHAR 19 as the callers expect). SWAPPED types keep the bytes of each register big-endian but put the
   registers low word first. */
package com.serotonin.modbus4j.code;

import com.serotonin.modbus4j.exception.ModbusIdException;

public class DataType {
    public static final int BINARY = 1;
    public static final int TWO_BYTE_INT_UNSIGNED = 2;
    public static final int TWO_BYTE_INT_SIGNED = 3;
    public static final int FOUR_BYTE_INT_UNSIGNED = 4;
    public static final int FOUR_BYTE_INT_SIGNED = 5;
    public static final int FOUR_BYTE_INT_UNSIGNED_SWAPPED = 6;
    public static final int FOUR_BYTE_INT_SIGNED_SWAPPED = 7;
    public static final int FOUR_BYTE_FLOAT = 8;
    public static final int FOUR_BYTE_FLOAT_SWAPPED = 9;
    public static final int EIGHT_BYTE_INT_UNSIGNED = 10;
    public static final int EIGHT_BYTE_INT_SIGNED = 11;
    public static final int EIGHT_BYTE_INT_UNSIGNED_SWAPPED = 12;
    public static final int EIGHT_BYTE_INT_SIGNED_SWAPPED = 13;
    public static final int EIGHT_BYTE_FLOAT = 14;
    public static final int EIGHT_BYTE_FLOAT_SWAPPED = 15;
    public static final int TWO_BYTE_BCD = 16;
    public static final int FOUR_BYTE_BCD = 17;
    public static final int CHAR = 18;
    public static final int VARCHAR = 19;
    public static final int FOUR_BYTE_MOD_10K = 20;
    public static final int FOUR_BYTE_MOD_10K_SWAPPED = 21;

    /** Registers one value takes; 0 for CHAR and VARCHAR, whose length the locator gives. */
    public static int getRegisterCount(int dataType) {
        switch (dataType) {
        case BINARY:
        case TWO_BYTE_INT_UNSIGNED:
        case TWO_BYTE_INT_SIGNED:
        case TWO_BYTE_BCD:
            return 1;
        case FOUR_BYTE_INT_UNSIGNED:
        case FOUR_BYTE_INT_SIGNED:
        case FOUR_BYTE_INT_UNSIGNED_SWAPPED:
        case FOUR_BYTE_INT_SIGNED_SWAPPED:
        case FOUR_BYTE_FLOAT:
        case FOUR_BYTE_FLOAT_SWAPPED:
        case FOUR_BYTE_BCD:
        case FOUR_BYTE_MOD_10K:
        case FOUR_BYTE_MOD_10K_SWAPPED:
            return 2;
        case EIGHT_BYTE_INT_UNSIGNED:
        case EIGHT_BYTE_INT_SIGNED:
        case EIGHT_BYTE_INT_UNSIGNED_SWAPPED:
        case EIGHT_BYTE_INT_SIGNED_SWAPPED:
        case EIGHT_BYTE_FLOAT:
        case EIGHT_BYTE_FLOAT_SWAPPED:
            return 4;
        case CHAR:
        case VARCHAR:
            return 0;
        default:
            throw new ModbusIdException("Invalid data type: " + dataType);
        }
    }
}
