/* Stand-in for modbus4j's ProcessImage: the data one slave id serves. A slave calls get* for reads and write*
   for a master's writes; set* are the owner's local updates. Throwing IllegalDataAddressException answers the
   master with exception code 2. */
package com.serotonin.modbus4j;

import com.serotonin.modbus4j.exception.IllegalDataAddressException;

public interface ProcessImage {
    int getSlaveId();

    boolean getCoil(int offset) throws IllegalDataAddressException;

    void setCoil(int offset, boolean value);

    void writeCoil(int offset, boolean value) throws IllegalDataAddressException;

    boolean getInput(int offset) throws IllegalDataAddressException;

    void setInput(int offset, boolean value);

    short getHoldingRegister(int offset) throws IllegalDataAddressException;

    void setHoldingRegister(int offset, short value);

    void writeHoldingRegister(int offset, short value) throws IllegalDataAddressException;

    short getInputRegister(int offset) throws IllegalDataAddressException;

    void setInputRegister(int offset, short value);

    /**
     * This stub's TcpSlave never calls this or getReportSlaveIdData; modbus4j answers function
     * codes 7 and 17 with them.
     */
    byte getExceptionStatus();

    byte[] getReportSlaveIdData();
}
