/*
 * Response holding raw 16-bit register values; setData and getData store and return the same array
 * reference.
 */
package com.tallaren.mango.rest.v2.model;

public class ModbusReadResponse implements ModbusDataHolder{
    private short[] data;

    public ModbusReadResponse() {}

    public ModbusReadResponse(short[] data) {
        this.data = data;
    }

    @Override
    public short [] getData() {
        return data;
    }

    @Override
    public void setData(short []data) {
        this.data = data;
    }
}
