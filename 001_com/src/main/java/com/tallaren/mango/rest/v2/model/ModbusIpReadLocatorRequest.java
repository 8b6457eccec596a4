package com.tallaren.mango.rest.v2.model;

/**
 * An IP read that also carries a point locator alongside range, offset and length.
 */
public class ModbusIpReadLocatorRequest extends ModbusIpReadRequest {
   private ModbusPointLocatorModel locator;

   public ModbusPointLocatorModel getLocator() {
    return locator;
}

   public void setLocator(ModbusPointLocatorModel locator) {
    this.locator = locator;
}
}
