/* Stand-in for modbus4j's StreamUtils: hex rendering of a register value. */
package com.serotonin.modbus4j.sero.io;

public class StreamUtils {
    /** One register as four upper-case hex digits, e.g. 0x00AB gives "00AB". */
    public static String toHex(short value) {
        return String.format("%04X", value & 0xffff);
    }
}
