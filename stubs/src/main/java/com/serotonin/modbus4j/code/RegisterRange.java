/* Stand-in for modbus4j's RegisterRange: the four Modbus tables, numbered as the callers use them (1..4). */
package com.serotonin.modbus4j.code;

public class RegisterRange {
    public static final int COIL_STATUS = 1;
    public static final int INPUT_STATUS = 2;
    public static final int HOLDING_REGISTER = 3;
    public static final int INPUT_REGISTER = 4;
}
