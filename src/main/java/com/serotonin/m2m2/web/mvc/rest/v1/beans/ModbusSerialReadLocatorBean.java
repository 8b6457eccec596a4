/*
 * Request body for a Modbus read over a serial line. It pairs a point locator, which says what to
 * read, with serial port settings, which say where to read it.
 */
package com.serotonin.m2m2.web.mvc.rest.v1.beans;

public class ModbusSerialReadLocatorBean{
    
    private ModbusPointLocatorBean locator;
    private ModbusSerialConfigurationBean configuration;
    
    public ModbusPointLocatorBean getLocator() {
        return locator;
    }
    public void setLocator(ModbusPointLocatorBean locator) {
        this.locator = locator;
    }
    public ModbusSerialConfigurationBean getConfiguration() {
        return configuration;
    }
    public void setConfiguration(ModbusSerialConfigurationBean configuration) {
        this.configuration = configuration;
    }

}
