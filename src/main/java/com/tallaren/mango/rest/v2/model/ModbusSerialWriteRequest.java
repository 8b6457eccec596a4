/*
 * Write request whose configuration type is the serial model; data and validation are inherited.
 */
package com.tallaren.mango.rest.v2.model;

public class ModbusSerialWriteRequest extends ModbusWriteRequest<ModbusSerialConfigurationModel> {
}
