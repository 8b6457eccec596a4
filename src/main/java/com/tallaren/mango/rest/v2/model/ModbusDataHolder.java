package com.tallaren.mango.rest.v2.model;

/**
 * Implemented by classes that have a data field
 *
 */
public interface ModbusDataHolder {

    /**
     * Raw data as signed 16-bit values, as sent or received.
     */
    short [] getData();
    void setData(short[] data);

}
