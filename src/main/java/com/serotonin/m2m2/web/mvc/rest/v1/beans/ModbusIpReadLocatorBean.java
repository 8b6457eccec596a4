/*
 * Request body for a Modbus read over IP: it pairs a point locator, which says what to read, with
 * the IP connection settings that say where to read it.
 */
package com.serotonin.m2m2.web.mvc.rest.v1.beans;

public class ModbusIpReadLocatorBean{
    
    private ModbusPointLocatorBean locator;
    private ModbusIpConfigurationBean configuration;
    
    public ModbusPointLocatorBean getLocator() {
        return locator;
    }
    public void setLocator(ModbusPointLocatorBean locator) {
        this.locator = locator;
    }
    public ModbusIpConfigurationBean getConfiguration() {
        return configuration;
    }
    public void setConfiguration(ModbusIpConfigurationBean configuration) {
        this.configuration = configuration;
    }
}
