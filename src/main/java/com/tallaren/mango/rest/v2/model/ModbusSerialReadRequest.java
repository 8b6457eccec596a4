/*
 * Read request whose configuration type is the serial model; everything else is inherited.
 */
package com.tallaren.mango.rest.v2.model;

public class ModbusSerialReadRequest extends ModbusReadRequest<ModbusSerialConfigurationModel>{}
