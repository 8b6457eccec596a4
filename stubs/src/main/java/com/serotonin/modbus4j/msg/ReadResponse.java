/* Stand-in for modbus4j's ReadResponse: the bits or registers a read returned. */
package com.serotonin.modbus4j.msg;

public class ReadResponse extends ModbusResponse {
    private final boolean[] booleanData;
    private final short[] shortData;

    public ReadResponse(int exceptionCode) {
        super(exceptionCode);
        booleanData = null;
        shortData = null;
    }

    public ReadResponse(boolean[] booleanData) {
        this.booleanData = booleanData;
        this.shortData = null;
    }

    public ReadResponse(short[] shortData) {
        this.booleanData = null;
        this.shortData = shortData;
    }

    /** The bits of a coil or input status read, one per address. */
    public boolean[] getBooleanData() {
        return booleanData;
    }

    /** The registers of a holding or input register read, one per address. */
    public short[] getShortData() {
        return shortData;
    }
}
