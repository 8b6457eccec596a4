/*
 * Read request plus an array of raw register values to write; validation is inherited, so the data
 * itself is not checked.
 */
package com.tallaren.mango.rest.v2.model;

public abstract class ModbusWriteRequest<CF extends BaseModbusConfigurationModel> extends ModbusReadRequest<CF> implements ModbusDataHolder{
    private short[] data;

    @Override
    public short [] getData() {
        return data;
    }

    @Override
    public void setData(short []data) {
        this.data = data;
    }

}
