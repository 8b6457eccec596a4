/*
 * In-memory Modbus process image for one slave, backed by four fixed-size arrays of coils, inputs,
 * holding registers and input registers sized at construction. The get and write methods throw
 * IllegalDataAddressException for an offset outside the matching array, while the set methods
 * ignore such offsets without error. Inputs and input registers have set methods but no write
 * methods. The exception status is always zero and the report slave id data is null.
 */
package com.tallaren.modbus.publisher;

import com.serotonin.modbus4j.ProcessImage;
import com.serotonin.modbus4j.exception.IllegalDataAddressException;

/**
 * This class implements a very simple in-memory ProcessImage
 */
public class SampleProcessImage implements ProcessImage {
	int slaveId;
    /**
     * An array's length fixes its valid offsets: with numCoils 10, offsets 0 to 9 are accepted and
     * 10 is rejected.
     */
    boolean[] coils;
    boolean[] inputs;
    short[] holdingRegisters;
    short[] inputRegisters;

    /**
     * Arrays start all false or zero; a count of zero gives an array where every offset is out of
     * range, and a negative count makes the allocation throw NegativeArraySizeException.
     */
    public SampleProcessImage(int slaveId, int numCoils, int numInputs, int numHoldingRegisters, int numInputRegisters) {
    	this.slaveId = slaveId;
        coils = new boolean[numCoils];
        inputs = new boolean[numInputs];
        holdingRegisters = new short[numHoldingRegisters];
        inputRegisters = new short[numInputRegisters];
    }

    public int getSlaveId() {
        return slaveId;
    }

    public boolean getCoil(int offset) throws IllegalDataAddressException {
        // Both bounds are checked, so offset -1 and offset coils.length alike throw instead of
        // indexing the array.
        if (offset < 0 || offset >= coils.length)
            throw new IllegalDataAddressException();
        return coils[offset];
    }

    public void setCoil(int offset, boolean value) {
        // Unlike writeCoil, an out-of-range offset here returns silently and leaves the coils
        // unchanged.
        if (offset < 0 || offset >= coils.length)
            return;
        coils[offset] = value;
    }
    
    public void writeCoil(int offset, boolean value) throws IllegalDataAddressException {
        if (offset < 0 || offset >= coils.length)
            throw new IllegalDataAddressException();
        coils[offset] = value;
    }

    public boolean getInput(int offset) throws IllegalDataAddressException {
        if (offset < 0 || offset >= inputs.length)
            throw new IllegalDataAddressException();
        return inputs[offset];
    }

    public void setInput(int offset, boolean value) {
        // Out-of-range offsets are dropped silently, the same way setCoil drops them.
        if (offset < 0 || offset >= inputs.length)
            return;
        inputs[offset] = value;
    }

    public short getHoldingRegister(int offset) throws IllegalDataAddressException {
        if (offset < 0 || offset >= holdingRegisters.length)
            throw new IllegalDataAddressException();
        return holdingRegisters[offset];
    }

    public void setHoldingRegister(int offset, short value) {
        // Unlike writeHoldingRegister, an out-of-range offset here returns silently and changes
        // nothing.
        if (offset < 0 || offset >= holdingRegisters.length)
            return;
        holdingRegisters[offset] = value;
    }
    public void writeHoldingRegister(int offset, short value) throws IllegalDataAddressException {
        // Same bounds as setHoldingRegister, but an out-of-range offset throws instead of being
        // ignored.
        if (offset < 0 || offset >= holdingRegisters.length)
            throw new IllegalDataAddressException();
        holdingRegisters[offset] = value;
    }
    
    public short getInputRegister(int offset) throws IllegalDataAddressException {
        if (offset < 0 || offset >= inputRegisters.length)
            throw new IllegalDataAddressException();
        return inputRegisters[offset];
    }

    public void setInputRegister(int offset, short value) {
        // Input registers can be changed only through this method, and out-of-range offsets are
        // dropped silently.
        if (offset < 0 || offset >= inputRegisters.length)
            return;
        inputRegisters[offset] = value;
    }

    public byte getExceptionStatus() {
        return 0x00;
    }

    public byte[] getReportSlaveIdData() {
        return null;
    }
}
