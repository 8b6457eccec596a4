package com.tallaren.mango.rest.v2.model;

/**
 * A serial read that also carries a point locator.
 */
public class ModbusSerialReadLocatorRequest extends ModbusSerialReadRequest {
    private ModbusPointLocatorModel locator;

    public ModbusPointLocatorModel getLocator() {
        return locator;
    }

    public void setLocator(ModbusPointLocatorModel locator) {
        this.locator = locator;
    }
}
